/*
 * Drives the entity functions of the ORM service against the single application "entities" on an
 * in-memory H2 database. Setup registers init-style functions for three components, starts the
 * application, and seeds one publisher, the books Alpha (100 pages), beta (200) and Gamma (300),
 * and two editions keyed by isbn and num. Every test runs its work through request, and titles and
 * title read results back by calling getTitle on the returned proxies. Data added by one test can
 * be seen by the others because they share the database.
 */
package coldfusion.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.hibernate.CriteriaBuilder.PropertyNotFoundException;
import coldfusion.orm.hibernate.HibernatePersistenceManager;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyWrapper;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The entity functions and the host's calls, on books of one publisher and editions. */
class EntityFunctionsTest {
	/**
	 * Also used for a direct JDBC connection in saveUpdateMergeReloadAndDelete, which changes a
	 * row without going through the ORM.
	 */
	private static final String URL = "jdbc:h2:mem:entities;DB_CLOSE_DELAY=-1";
	private static ORMService orm;

	@BeforeAll
	static void startWithThreeBooks() throws Exception {
		orm = StandInHost.start();
		StandInHost.addDatasource("entities", URL, "sa", "");
		// Each function sets a default value; entityNewSetsPropertiesAfterItsInitMethod shows that
		// each runs when no properties are passed and is overridden when they are.
		StandInHost.registerFunction("model.Book", "setup", UDFMethod.of("setup", (self, a) -> self.call("setTitle", "untitled")));
		StandInHost.registerFunction("model.Publisher", "start", UDFMethod.of("start", (self, a) -> self.call("setName", "anon")));
		StandInHost.registerFunction("model.Edition", "init", UDFMethod.of("init", (self, a) -> self.call("setNote", "first")));
		StandInHost.startApplication("entities", new File("src/test/resources/entities"),
				Map.of("ormenabled", true, "datasource", "entities", "ormsettings", Map.of("dbcreate", "dropcreate")));
		request(() -> {
			Object publisher = orm.entityNew("Publisher", Map.of("name", "Acme"));
			orm.entitySave(publisher, false);
			// "beta" is lower case on purpose, so the sort tests show the difference between
			// case-sensitive and ignorecase ordering.
			for (Object[] b : new Object[][] { { "Alpha", 100 }, { "beta", 200 }, { "Gamma", 300 } })
				orm.entitySave(((TemplateProxy) orm.entityNew("Book", Map.of("title", b[0], "pages", b[1]))).call("setPublisher", publisher), false);
			orm.entitySave(orm.entityNew("Edition", Map.of("isbn", "X1", "num", 1)), false);
			// X2 has its note set to null, replacing the init default "first"; the null-filter
			// lookup later finds it by that null.
			orm.entitySave(((TemplateProxy) orm.entityNew("Edition", Map.of("isbn", "X2", "num", 1))).call("setNote", null), false);
			return null;
		});
	}

	private static <T> T request(Callable<T> body) {
		return StandInHost.request("entities", body);
	}

	private static String titles(Object books) {
		StringBuilder sb = new StringBuilder();
		for (Object b : (List<?>) books)
			sb.append(sb.length() == 0 ? "" : ",").append(((TemplateProxy) b).call("getTitle"));
		return sb.toString();
	}

	private static Object title(Object book) {
		return ((TemplateProxy) book).call("getTitle");
	}

	@Test
	void entityNewSetsPropertiesAfterItsInitMethod() {
		request(() -> {
			assertEquals("T", title(orm.entityNew("Book", Map.of("title", "T"))));
			assertEquals("untitled", title(orm.entityNew("Book")));
			assertEquals("anon", ((TemplateProxy) orm.entityNew("Publisher")).call("getName"));
			assertEquals("first", ((TemplateProxy) orm.entityNew("Edition")).call("getNote"));
			// With true as the third argument the unknown "colour" key is ignored; with false, as
			// on the next line, it throws.
			assertEquals("T", title(orm.entityNew("Book", Map.of("title", "T", "colour", "red"), true)));
			assertThrows(RuntimeException.class, () -> orm.entityNew("Book", Map.of("colour", "red"), false));
			assertThrows(HibernatePersistenceManager.EntityNotFoundException.class, () -> orm.entityNew("Nope"));
			return null;
		});
	}

	@Test
	void saveUpdateMergeReloadAndDelete() throws Exception {
		// The id is generated, so it is returned from this request and used by the later ones.
		Object id = request(() -> {
			Object book = orm.entityNew("Book", Map.of("title", "Delta", "pages", 5));
			orm.entitySave(book, false);
			return ((TemplateProxy) book).call("getId");
		});
		request(() -> {
			orm.entitySave(((TemplateProxy) orm.entityLoadByPK("Book", id)).call("setPages", 6), false);
			return null;
		});
		// A book returned out of a request is detached; it is changed to 7 outside any request,
		// and entityMerge returns a different instance that carries the change.
		TemplateProxy detached = request(() -> (TemplateProxy) orm.entityLoadByPK("Book", id));
		assertEquals(6, detached.call("getPages"));
		detached.call("setPages", 7);
		assertNotSame(detached, request(() -> orm.entityMerge(detached)));
		request(() -> {
			TemplateProxy book = (TemplateProxy) orm.entityLoadByPK("Book", id);
			assertEquals(7, book.call("getPages"));
			// Changing pages to 9 over plain JDBC bypasses the session, so only entityReload can
			// bring the value back into book.
			try (Connection c = DriverManager.getConnection(URL, "sa", "");
					PreparedStatement st = c.prepareStatement("update BOOK set pages = 9 where id = ?")) {
				st.setObject(1, id);
				st.executeUpdate();
			}
			orm.entityReload(book);
			assertEquals(9, book.call("getPages"));
			assertThrows(HibernatePersistenceManager.TransientObjectReloadException.class,
					() -> orm.entityReload(orm.entityNew("Book")));
			orm.entityDelete(book);
			// Saved with the flag true; the next request finds it by its composite key, with num
			// given as the string "1", and gets the init default note.
			orm.entitySave(orm.entityNew("Edition", Map.of("isbn", "F", "num", 1)), true);
			return null;
		});
		request(() -> {
			// The delete from the previous request has taken effect, so loading by key now gives
			// null.
			assertNull(orm.entityLoadByPK("Book", id));
			assertEquals("first", ((TemplateProxy) orm.entityLoadByPK("Edition", Map.of("isbn", "F", "num", "1"))).call("getNote"));
			return null;
		});
	}

	@Test
	void entityLoadAllByIdByFilterSortedAndPaged() {
		request(() -> {
			assertEquals("Alpha,beta,Gamma", titles(orm.entityLoad("Book")));
			// The filter value is the string "200" and still matches the integer pages column.
			assertEquals("beta", titles(orm.entityLoad("Book", Map.of("pages", "200"))));
			// A case-sensitive descending sort puts lower-case "beta" before "Gamma" and "Alpha";
			// id only breaks ties.
			assertEquals("beta,Gamma,Alpha", titles(orm.entityLoad("Book", Map.of(), "title desc, id")));
			// With ignorecase the order is Gamma, beta, Alpha, and maxResults 2 keeps the first
			// two.
			assertEquals("Gamma,beta", titles(orm.entityLoad("Book", Map.of(), "title desc",
					Map.of("ignorecase", true, "maxResults", 2, "timeout", 5, "cacheable", true))));
			// Ordered by id, offset 1 skips Alpha and maxResults 1 stops after beta.
			assertEquals("beta", titles(orm.entityLoad("Book", Map.of(), "id", Map.of("maxResults", 1, "offset", 1))));
			return null;
		});
	}

	@Test
	void idsAndUniqueFlagsShapeTheResult() {
		request(() -> {
			// Without a unique flag, an id as a number, a string or a map still gives a list of
			// one.
			assertEquals("Alpha", titles(orm.entityLoad("Book", 1)));
			assertEquals("beta", titles(orm.entityLoad("Book", "2")));
			assertEquals("Gamma", titles(orm.entityLoad("Book", Map.of("id", 3))));
			// A unique flag of true or "yes" returns the entity itself, and the lower-case name
			// "book" still resolves; "no" gives a list again.
			assertEquals("Alpha", title(orm.entityLoad("Book", 1, true)));
			assertEquals("Alpha", title(orm.entityLoad("book", "1", "yes")));
			assertEquals("Alpha", titles(orm.entityLoad("Book", 1, "no")));
			assertEquals("beta", title(orm.entityLoad("Book", Map.of("title", "beta"), "true", null)));
			assertEquals("beta", titles(orm.entityLoad("Book", Map.of("title", "beta"), false)));
			// A HashMap is used because Map.of rejects null values; filtering on a null note
			// matches only X2.
			Map<String, Object> noNote = new HashMap<>();
			noNote.put("note", null);
			assertEquals("X2", ((TemplateProxy) orm.entityLoad("Edition", noNote, true)).call("getIsbn"));
			assertEquals("first", ((TemplateProxy) orm.entityLoad("Edition", Map.of("isbn", "X1", "num", "1"), true)).call("getNote"));
			return null;
		});
	}

	@Test
	void entityLoadErrors() {
		request(() -> {
			assertThrows(EntityMappingNotFoundException.class, () -> orm.entityLoad("Nope"));
			assertThrows(PropertyNotFoundException.class, () -> orm.entityLoad("Book", Map.of("colour", "x")));
			assertThrows(PropertyNotFoundException.class, () -> orm.entityLoad("Book", Map.of(), "colour"));
			// Edition has a composite key, so a single value is not a key; a Book key map naming a
			// non-key property fails, and so does an Edition map with an unknown part.
			assertThrows(HibernatePersistenceManager.InvalidPKObjectException.class, () -> orm.entityLoadByPK("Edition", 5));
			assertThrows(HibernatePersistenceManager.InvalidPKObjectException.class,
					() -> orm.entityLoadByPK("Book", Map.of("title", "x")));
			assertThrows(HibernatePersistenceManager.InvalidPKObjectException.class,
					() -> orm.entityLoadByPK("Edition", Map.of("isbn", "X1", "colour", 1)));
			return null;
		});
	}

	@Test
	void entityLoadByExampleOptions() {
		request(() -> {
			TemplateProxy example = (TemplateProxy) orm.entityNew("Book", Map.of("title", "beta"));
			// Status is set to null; the default match ignores it, but the "all" mode needs a book
			// whose status is null, and none exists, so the result is empty.
			example.call("setStatus", null);
			assertEquals("beta", titles(orm.entityLoadByExample(example)));
			assertEquals("beta", title(orm.entityLoadByExample(example, true)));
			assertEquals(List.of(), orm.entityLoadByExample(example, false, "all"));
			example.call("setStatus", "draft");
			example.call("setPages", 200);
			// With status "draft" and pages 200 added, every property of the example matches beta.
			assertEquals("beta", titles(orm.entityLoadByExample(example, false, "all")));
			example.call("setTitle", null);
			example.call("setPages", 0);
			// excludeNullZero drops the null title and the zero pages, leaving only status
			// "draft", which all three books share.
			assertEquals("Alpha,beta,Gamma", titles(orm.entityLoadByExample(example, false, "excludeNullZero")));
			return null;
		});
	}

	@Test
	void entityToQueryHasColumnsThenKey() {
		request(() -> {
			List<?> books = (List<?>) orm.entityLoad("Book", Map.of(), "id");
			// Property columns come first and the key column last; the second line is Alpha's
			// values.
			assertEquals("title | pages | status | id\nAlpha | 100 | draft | 1", orm.entityToQuery(books.get(0)).toString());
			// One header line plus one row per book: 4 lines minus 1 gives 3.
			assertEquals(3, orm.entityToQuery(books, "Book").toString().split("\n").length - 1);
			assertThrows(EntityQueryTable.InvalidEntityException.class, () -> orm.entityToQuery("x"));
			return null;
		});
	}

	@Test
	void hostCallsOnPersistentInstances() throws Exception {
		TemplateProxy first = request(() -> {
			assertEquals("model.Book", orm.getCFCName("Book"));
			TemplateProxy book = (TemplateProxy) orm.entityLoad("Book", 2, true);
			// Two loads of the same key in one request compare as cfcEquals.
			assertTrue(orm.cfcEquals(book, orm.entityLoadByPK("Book", 2)));
			Object publisher = book.call("getPublisher");
			// The lazily loaded publisher is a proxy; getTargetCFCObjectProxy gives the underlying
			// component, named model.Publisher.
			assertTrue(orm.isInstanceOfCFCObjectProxy(publisher));
			assertEquals("model.Publisher", ((TemplateProxy) orm.getTargetCFCObjectProxy(publisher)).getName());
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// A serialization round trip yields a TemplateProxyWrapper that still reports itself
			// as persistent.
			new ObjectOutputStream(bytes).writeObject(book);
			Object read = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
			assertTrue(((TemplateProxyWrapper) read).isPersistent());
			return book;
		});
		TemplateProxy second = request(() -> (TemplateProxy) orm.entityLoadByPK("Book", 2));
		assertTrue(orm.isInstanceOfPersistentTemplateProxy(second));
		// Instances from two requests are equal under equals and hashCode, yet cfcEquals reports
		// them as different.
		assertEquals(first, second);
		assertEquals(first.hashCode(), second.hashCode());
		assertFalse(orm.cfcEquals(first, second));
		// The identifier is a map from key property name to value.
		assertEquals(Map.of("id", 2), ((PersistentTemplateProxy) second).getIdentifier());
		assertEquals("draft", second.call("getStatus"));
		assertEquals(5, orm.getTypedValue("5", Integer.class));
		assertEquals(List.of(1L, 2L), orm.getTypedList(List.of("1", "2"), Long.class));
	}
}
