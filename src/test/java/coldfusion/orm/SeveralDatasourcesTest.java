/*
 * Tests one application whose entities are spread over two H2 datasources, with dbcreate, schema,
 * catalog, dialect and sqlscript each given per datasource name. The application's datasource is a
 * struct that adds a login. startApplication first creates the user and schema with plain SQL,
 * then registers both datasources and starts the application. The tests check where rows land with
 * rows, which runs any SQL on its own connection and collects the first column.
 */
package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.hibernate.HibernateConfiguration.DatasourceNotFoundException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.hibernate.Session;
import org.hibernate.dialect.H2Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Several datasources: Book on the datasource sds_a (the default, as APPUSER), Note on sds_b (schema S2). */
class SeveralDatasourcesTest {
	static ORMService orm;

	/** The dialect set for sds_b only. */
	public static class NoteDialect extends H2Dialect {
	}

	static <T> T request(Callable<T> body) {
		return StandInHost.request("severalds", body);
	}

	static List<String> rows(String datasource, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + datasource + ";DB_CLOSE_DELAY=-1", "sa", "");
				Statement st = c.createStatement()) {
			// execute returns false for statements without a result set, such as the setup DDL; rs
			// is then null, the loop never runs, and the list is empty.
			for (ResultSet rs = st.execute(sql) ? st.getResultSet() : null; rs != null && rs.next();)
				rows.add(rs.getString(1));
		}
		return rows;
	}

	@BeforeAll
	static void startApplication() throws Exception {
		orm = StandInHost.start();
		// The user the application logs in as on sds_a must exist before the application starts.
		rows("sds_a", "create user if not exists APPUSER password 'pw' admin");
		rows("sds_b", "create schema if not exists S2");
		StandInHost.addDatasource("sds_a", "jdbc:h2:mem:sds_a;DB_CLOSE_DELAY=-1", "sa", "");
		StandInHost.addDatasource("sds_b", "jdbc:h2:mem:sds_b;DB_CLOSE_DELAY=-1", "sa", "");
		// The settings structs are keyed by datasource name; the sql scripts add the "from script"
		// rows checked below.
		StandInHost.startApplication("severalds", new File("src/test/resources/severalds"), struct("ormenabled", true,
				"datasource", struct("name", "sds_a", "username", "APPUSER", "password", "pw"),
				"ormsettings", struct("cfclocation", "model", "dbcreate", struct("sds_a", "dropcreate", "sds_b", "create"),
						"schema", struct("sds_b", "S2"), "catalog", struct("sds_b", "SDS_B"),
						"dialect", struct("sds_a", H2Dialect.class.getName(), "sds_b", NoteDialect.class.getName()),
						"sqlscript", struct("sds_a", "books.sql", "sds_b", "notes.sql"))));
	}

	@Test
	void savesAndLoadsEachEntityOnItsDatasource() throws Exception {
		request(() -> {
			orm.entitySave(orm.entityNew("Book", struct("id", 1, "title", "B1")), false);
			orm.entitySave(orm.entityNew("Note", struct("id", 1, "text", "N1")), false);
			return null;
		});
		assertEquals(List.of("B1", "N1"), request(() -> List.of(((TemplateProxy) orm.entityLoad("Book", 1, true)).call("getTitle"),
				((TemplateProxy) orm.entityLoad("Note", 1, true)).call("getText"))));
		// The script row comes first in descending id order, so its id is greater than 1.
		assertEquals(List.of("from script", "B1"), rows("sds_a", "select title from BOOK order by id desc"));
		assertEquals(List.of("from script", "N1"), rows("sds_b", "select text from S2.NOTE order by id desc"));
		// NOTE is mapped only to sds_b, so sds_a has no such table.
		assertEquals(List.of(), rows("sds_a", "select table_name from information_schema.tables where table_name = 'NOTE'"));
	}

	@Test
	void appliesPerDatasourceSettingsAndTheApplicationLogin() {
		// Book's table is unqualified, while Note's is catalog.schema.table; sds_a connects as
		// APPUSER from the application's struct, and sds_b as SA from its datasource.
		assertEquals(List.of(H2Dialect.class, NoteDialect.class, "BOOK", "SDS_B.S2.NOTE", "APPUSER", "SA"), request(() -> {
			SessionFactoryImplementor a = (SessionFactoryImplementor) orm.getSessionFactory();
			SessionFactoryImplementor b = (SessionFactoryImplementor) orm.getSessionFactory("sds_b");
			return List.of(a.getJdbcServices().getDialect().getClass(), b.getJdbcServices().getDialect().getClass(),
					((AbstractEntityPersister) a.getMetamodel().entityPersister("Book")).getTableName(),
					((AbstractEntityPersister) b.getMetamodel().entityPersister("Note")).getTableName(),
					((Session) orm.getSession()).doReturningWork(c -> c.getMetaData().getUserName()),
					((Session) orm.getSession("sds_b")).doReturningWork(c -> c.getMetaData().getUserName()));
		}));
	}

	@Test
	void routesQueriesAndSessionCallsByDatasourceName() {
		StandInHost.request("severalds", () -> orm.entitySave(orm.entityNew("Note", struct("id", 2, "text", "N2")), false));
		// The datasource option sends the HQL to sds_b; N2 sorts before the script row, so the
		// script row's id is greater than 2.
		assertEquals(List.of("N2", "from script"), request(() -> orm.executeQuery("select text from Note where id > 1 order by id", null, false,
				struct("datasource", "sds_b"))));
		assertEquals(List.of(true, false, false, "N2x"), request(() -> {
			Session b = (Session) orm.getSession("sds_b");
			assertNotSame(orm.getSession(), b);
			TemplateProxy note = (TemplateProxy) orm.entityLoad("Note", 2, true);
			note.call("setText", "N2x");
			// Flushing by name writes N2x to S2.NOTE, and clearing then detaches the note from
			// session b.
			orm.flushSession("sds_b");
			boolean held = b.contains("Note", note);
			orm.clearSession("sds_b");
			boolean heldAfterClear = b.contains("Note", note);
			orm.closeSession("sds_b");
			return List.of(held, heldAfterClear, b.isOpen(), rows("sds_b", "select text from S2.NOTE where id = 2").get(0));
		}));
	}

	@Test
	void refusesAMappedDatasourceTheServerDoesNotKnow() {
		StandInHost.startApplication("unknownds", new File("src/test/resources/unknownds"),
				struct("ormenabled", true, "datasource", "sds_a", "ormsettings", struct("dbcreate", "dropcreate")));
		try {
			// The error comes when a request starts, not from startApplication; e.datasource names
			// the unknown datasource.
			DatasourceNotFoundException e = assertThrows(DatasourceNotFoundException.class, () -> StandInHost.request("unknownds", () -> null));
			assertEquals("sds_nowhere", e.datasource);
		} finally {
			// Stopped in finally, so a failed check does not leave the application running.
			StandInHost.stopApplication("unknownds");
		}
	}
}
