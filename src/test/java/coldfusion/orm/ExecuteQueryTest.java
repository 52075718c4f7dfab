/*
 * Runs the many forms of ORMExecuteQuery against the application "execquery", seeded with items 1
 * to 5. Its struct helper builds the case-insensitive maps used here for settings, named
 * parameters and options, and CacheReloadTest imports it as well. The tests cover positional and
 * numbered binding, named and list binding, the unique flag and query options, row counts from
 * updates and deletes with transaction rollback, and the errors for wrong parameters, bad HQL and
 * a timeout.
 */
package coldfusion.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.hibernate.HibernatePersistenceManager.InvalidQueryParamException;
import coldfusion.orm.hibernate.HibernatePersistenceManager.QueryExecuteException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;
import coldfusion.util.CaseInsensitiveMap;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.hibernate.QueryException;
import org.hibernate.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ORMExecuteQuery on the items 1..5 (name nI, qty I*10). */
class ExecuteQueryTest {
	static ORMService orm;

	/**
	 * Takes key/value pairs in order; keys must be Strings, and an odd number of arguments makes
	 * the read of the last value throw.
	 */
	static Map<String, Object> struct(Object... keysAndValues) {
		// Case-insensitive keys let "ITEMNAME" bind :itemName and make "maxResults" and similar
		// option names match in any case.
		Map<String, Object> m = new CaseInsensitiveMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	static <T> T request(Callable<T> body) {
		return StandInHost.request("execquery", body);
	}

	static List<Object> names(Object items) {
		List<Object> names = new ArrayList<>();
		for (Object item : (List<?>) items)
			names.add(((TemplateProxy) item).call("getName"));
		return names;
	}

	@BeforeAll
	static void startApplication() throws Exception {
		orm = StandInHost.start();
		StandInHost.addDatasource("execquery", "jdbc:h2:mem:execquery;DB_CLOSE_DELAY=-1", "sa", "");
		StandInHost.startApplication("execquery", new File("src/test/resources/execquery"),
				struct("ormenabled", true, "datasource", "execquery", "ormsettings", struct("dbcreate", "dropcreate")));
		StandInHost.request("execquery", () -> {
			for (int i = 1; i <= 5; i++)
				orm.entitySave(orm.entityNew("Item", struct("id", i, "name", "n" + i, "qty", i * 10)), false);
		});
	}

	@Test
	void runsHql() {
		assertEquals(List.of("n1", "n2", "n3", "n4", "n5"), request(() -> names(orm.executeQuery("from Item where id < 10 order by id"))));
	}

	@Test
	void bindsParameters() {
		// Plain ? marks are bound in list order: qty > 20 and name <> n5 leaves n3 and n4.
		assertEquals(List.of("n3", "n4"), request(() -> names(orm.executeQuery("from Item where qty > ? and name <> ? order by id", List.of(20, "n5")))));
		// Numbered marks bind by index, so ?1 is 20 and ?2 is "n4", whatever order they appear in.
		assertEquals(List.of("n4"), request(() -> names(orm.executeQuery("from Item where name = ?2 and qty > ?1", List.of(20, "n4")))));
		assertEquals(List.of("n2"), request(() -> names(orm.executeQuery("from Item where name = :itemName", struct("ITEMNAME", "n2")))));
		// A list binds the in-list, and the strings "1" and "3" match the numeric ids.
		assertEquals(List.of("n1", "n3"), request(() -> names(orm.executeQuery("from Item where id in (:ids) order by id", struct("ids", List.of("1", "3"))))));
	}

	@Test
	void appliesUniqueAndOptions() {
		assertEquals("n2", request(() -> ((TemplateProxy) orm.executeQuery("from Item where id = 2", "yes")).call("getName")));
		// A scalar select with unique "yes" returns the bare value 20, and the string "2" is
		// accepted for the id.
		assertEquals(20, request(() -> orm.executeQuery("select qty from Item where id = ?", List.of("2"), "yes")));
		assertEquals(List.of("n2", "n3"), request(() -> names(orm.executeQuery("from Item where id < ? order by id", List.of(10),
				struct("maxResults", 2, "offset", 1)))));
		assertEquals(10, request(() -> orm.executeQuery("select min(qty) from Item", true, struct("datasource", "execquery"))));
		assertEquals(List.of(true, "n1"), request(() -> {
			List<?> items = (List<?>) orm.executeQuery("from Item where id = 1", null, false,
					struct("readonly", true, "cacheable", true, "cachename", "items"));
			// The readonly option makes the session report the loaded item as read-only.
			return List.of(((Session) orm.getSession()).isReadOnly(items.get(0)), names(items).get(0));
		}));
		// 5^11 rows take seconds: the one-second timeout cancels the statement
		QueryExecuteException timedOut = assertThrows(QueryExecuteException.class, () -> request(() -> orm.executeQuery(
				"select count(*) from Item a, Item b, Item c, Item d, Item e, Item f, Item g, Item h, Item i, Item j, Item k where a.id < 10",
				null, false, struct("timeout", 1))));
		// The timeout reaches JDBC: the wrapper's cause is the driver's SQLException.
		assertTrue(timedOut.getCause() instanceof SQLException, String.valueOf(timedOut.getCause()));
	}

	@Test
	void updatesAndDeletesReturnTheRowCount() {
		request(() -> {
			for (int i = 11; i <= 13; i++)
				orm.entitySave(orm.entityNew("Item", struct("id", i, "name", "u" + i, "qty", 0)), false);
			return null;
		});
		// Items 12 and 13 have id > 11, so the update reports 2.
		assertEquals(2, request(() -> orm.executeQuery("update Item set qty = 1 where id > ?", List.of(11))));
		assertEquals(1, request(() -> StandInHost.transaction(null, () -> orm.executeQuery("update Item set qty = 2 where id = :id", struct("id", 11)))));
		// The exception rolls back the transaction, so the "qty = 3" update never takes effect, as
		// the next assertion shows: 2, 1 and 1 remain.
		assertThrows(IllegalStateException.class, () -> request(() -> StandInHost.transaction(null, () -> {
			orm.executeQuery("update Item set qty = 3 where id > 10");
			throw new IllegalStateException("rolled back");
		})));
		assertEquals(List.of(2, 1, 1), request(() -> orm.executeQuery("select qty from Item where id > 10 order by id")));
		// The delete removes items 11 to 13 and returns 3; the count afterwards is a Long 0.
		assertEquals(3, request(() -> orm.executeQuery("delete from Item where id > 10")));
		assertEquals(0L, request(() -> orm.executeQuery("select count(*) from Item where id > 10", true)));
	}

	@Test
	void reportsWrongParametersAndBadHql() {
		// Two values for one ? mark, or a ?2 mark with only one value, are both rejected as
		// invalid parameters.
		assertThrows(InvalidQueryParamException.class, () -> request(() -> orm.executeQuery("from Item where id = ?", Arrays.asList(1, 2))));
		assertThrows(InvalidQueryParamException.class, () -> request(() -> orm.executeQuery("from Item where id = ?1 and qty = ?2", List.of(1))));
		QueryExecuteException e = assertThrows(QueryExecuteException.class, () -> request(() -> orm.executeQuery("from Item where where")));
		// Bad HQL is wrapped in QueryExecuteException with Hibernate's QueryException as its
		// cause.
		assertTrue(e.getCause() instanceof QueryException, String.valueOf(e.getCause()));
	}
}
