/*
 * Tests how ORMService opens, flushes, clears and closes Hibernate sessions across requests,
 * threads and transactions. Results are read back through separate plain JDBC connections, which
 * show only what the ORM has flushed and committed. The four applications are started once in
 * startApplications and shared by all tests. request lets a test body return nothing and throw
 * checked exceptions, and owners reads one block of ten ids in id order.
 */
package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.ORMUtils.ORMNotConfiguredException;
import coldfusion.orm.hibernate.HibernatePersistenceManager.DistributedTransactionNotSupportedException;
import coldfusion.orm.hibernate.HibernateSessionException;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TransactionEventListener;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;
import coldfusion.tagext.sql.TransactionTag;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Sessions and the request and transaction lifecycle: Account on the datasource sessions (Entry on
 * sessions_b); the same model with autoManageSession=false (sessions_m) and flushAtRequestEnd=false
 * (sessions_f); sessions_off has no ORM. Each test uses its own ids, ten from its first.
 */
class SessionsTest {
	static ORMService orm;

	/**
	 * Unlike Runnable, run may throw checked exceptions such as the SQLException from owners.
	 */
	interface Body {
		void run() throws Exception;
	}

	/**
	 * Adapts a void body to StandInHost.request, which takes a body that returns a value.
	 */
	static void request(String app, Body body) {
		StandInHost.request(app, () -> {
			body.run();
			return null;
		});
	}

	/**
	 * Builds an Account that is not saved yet.
	 */
	static Object account(int id, String owner) {
		return orm.entityNew("Account", struct("id", id, "owner", owner));
	}

	static List<String> owners(Connection c, String table, int from) throws SQLException {
		List<String> owners = new ArrayList<>();
		// Reads ids from..from+9; from 20 reads 20 to 29. The table name is joined into the SQL
		// and only fixed names are passed.
		try (PreparedStatement ps = c.prepareStatement("select owner from " + table + " where id between ? and ? order by id")) {
			ps.setInt(1, from);
			ps.setInt(2, from + 9);
			for (ResultSet rs = ps.executeQuery(); rs.next();)
				owners.add(rs.getString(1));
		}
		return owners;
	}

	static List<String> owners(String db, String table, int from) throws SQLException {
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db, "sa", "")) {
			return owners(c, table, from);
		}
	}

	static List<String> owners(String db, int from) throws SQLException {
		return owners(db, "ACCOUNT", from);
	}

	@BeforeAll
	static void startApplications() throws Exception {
		orm = StandInHost.start();
		for (String ds : List.of("sessions", "sessions_b", "sessions_m", "sessions_f"))
			StandInHost.addDatasource(ds, "jdbc:h2:mem:" + ds + ";DB_CLOSE_DELAY=-1", "sa", "");
		File root = new File("src/test/resources/sessions");
		// Two cfclocation folders; sessions_off below has an empty struct, so it has no ORM.
		StandInHost.startApplication("sessions", root, struct("ormenabled", true, "datasource", "sessions",
				"ormsettings", struct("cfclocation", List.of("model", "other"), "dbcreate", "dropcreate")));
		StandInHost.startApplication("sessions_m", root, struct("ormenabled", true, "datasource", "sessions_m",
				"ormsettings", struct("cfclocation", "model", "dbcreate", "dropcreate", "autoManageSession", false)));
		StandInHost.startApplication("sessions_f", root, struct("ormenabled", true, "datasource", "sessions_f",
				"ormsettings", struct("cfclocation", "model", "dbcreate", "dropcreate", "flushAtRequestEnd", "no")));
		StandInHost.startApplication("sessions_off", root, struct());
	}

	@Test
	void j13GetsAndFlushesTheRequestSession() {
		request("sessions", () -> {
			Session s = (Session) orm.getSession();
			// Asking by the default datasource's name gives the same request session.
			assertSame(s, orm.getSession("sessions"));
			assertSame(s.getSessionFactory(), orm.getSessionFactory());
			orm.entitySave(account(1, "a"), false);
			// Saved but not flushed, so another connection sees nothing yet.
			assertEquals(List.of(), owners("sessions", 1));
			orm.flushSession();
			assertEquals(List.of("a"), owners("sessions", 1));
		});
	}

	@Test
	void flushesClearsAndClosesSessions() throws Exception {
		request("sessions", () -> {
			Session a = (Session) orm.getSession(), b = (Session) orm.getSession("sessions_b");
			orm.entitySave(account(10, "b"), false);
			orm.entitySave(orm.entityNew("Entry", struct("id", 10, "owner", "e")), false);
			// Flushes the sessions_b session too, writing the Entry there.
			orm.flushAllSessions();
			assertEquals(List.of("e"), owners("sessions_b", "ENTRY", 10));
			orm.entitySave(account(11, "c"), false);
			orm.flushSession(a);
			// Ids 10 and 11 are in the table, read in id order.
			assertEquals(List.of("b", "c"), owners("sessions", 10));
			((TemplateProxy) orm.entityLoad("Account", 10, true)).call("setOwner", "lost");
			// Clearing drops the unflushed "lost" change, so the flush after it and request end
			// write nothing, as the check after the request shows.
			orm.clearSession();
			orm.flushSession();
			orm.closeSession();
			orm.closeSession("sessions_b");
			assertFalse(a.isOpen() || b.isOpen());
			// After a close, getSession opens a new session, which the assertNotSame checks below
			// confirm.
			Session a2 = (Session) orm.getSession();
			orm.closeSession(a2);
			Session a3 = (Session) orm.getSession();
			orm.closeAllSessions();
			assertFalse(a2.isOpen() || a3.isOpen());
			assertNotSame(a, a2);
			assertNotSame(a2, a3);
			assertNotSame(a3, orm.getSession());
		});
		assertEquals(List.of("b", "c"), owners("sessions", 10));
		request("sessions_off", () -> {
			// An application without ORM gets ORMNotConfiguredException from session calls.
			assertThrows(ORMNotConfiguredException.class, () -> orm.getSession());
			assertThrows(ORMNotConfiguredException.class, () -> orm.clearSession());
			assertThrows(ORMNotConfiguredException.class, () -> orm.getSessionFactory());
		});
	}

	@Test
	void j14RequestEndAndCommitWriteChanges() throws Exception {
		Session s = StandInHost.request("sessions", () -> {
			orm.entitySave(account(20, "request"), false);
			return (Session) orm.getSession();
		});
		// The request session is closed at request end, and its unflushed save of id 20 was
		// written then.
		assertFalse(s.isOpen());
		request("sessions", () -> {
			StandInHost.transaction(null, () -> orm.entitySave(account(21, "commit"), false));
			assertEquals(List.of("request", "commit"), owners("sessions", 20));
		});
	}

	@Test
	void requestEndsAnErrorAnAbortAThreadAndTheSettings() throws Exception {
		Session[] threadSession = new Session[1];
		// A request that fails leaves id 30 unwritten, while an abort still writes id 31, as the
		// owners check below shows.
		assertThrows(IllegalStateException.class, () -> request("sessions", () -> {
			orm.entitySave(account(30, "error"), false);
			throw new IllegalStateException();
		}));
		assertThrows(AbortException.class, () -> request("sessions", () -> {
			orm.entitySave(account(31, "abort"), false);
			throw new AbortException();
		}));
		request("sessions", () -> {
			// The thread gets its own session, and the join waits until its save has been written
			// and that session closed.
			StandInHost.thread(() -> {
				orm.entitySave(account(32, "thread"), false);
				threadSession[0] = (Session) orm.getSession();
			}).join();
			assertEquals(List.of("abort", "thread"), owners("sessions", 30));
		});
		assertFalse(threadSession[0].isOpen());
		request("sessions_m", () -> orm.entitySave(account(30, "manual"), false));
		request("sessions_f", () -> orm.entitySave(account(30, "no flush"), false));
		// With autoManageSession false or flushAtRequestEnd "no", request end writes nothing; id
		// 30 is used again because these are other databases.
		assertEquals(List.of(), owners("sessions_m", 30));
		assertEquals(List.of(), owners("sessions_f", 30));
	}

	@Test
	void transactionsFlushIntoTheirConnectionAndClearOnRollback() throws Exception {
		request("sessions", () -> {
			// The rolled-back save of id 47 never reaches the table, as the later lists show.
			assertThrows(IllegalStateException.class, () -> StandInHost.transaction(null, () -> {
				orm.entitySave(account(47, "rolled back"), false);
				throw new IllegalStateException();
			}));
			Session s = (Session) orm.getSession();
			orm.entitySave(account(40, "before begin"), false);
			// id 40 is already visible on another connection before the rollback, so it was
			// written before this transaction began.
			TransactionTag tx = TransactionTag.begin(null, "sessions");
			Object undone = account(41, "commit");
			orm.entitySave(undone, false);
			// as TransactionTag.commit does before its JDBC commit
			for (TransactionEventListener l : EventListeners.getTransactionEventListeners())
				l.onCommit();
			// After the commit listeners run, both rows are flushed into the transaction's
			// connection, but another connection still sees only id 40.
			assertEquals(List.of("before begin", "commit"), owners(tx.getConnection(), "ACCOUNT", 40));
			assertEquals(List.of("before begin"), owners("sessions", 40));
			tx.rollback();
			tx.end();
			assertEquals(List.of("before begin"), owners("sessions", 40));
			// The rollback removes id 41 from the table and clears the entity from the session.
			assertFalse(s.contains("Account", undone));

			tx = TransactionTag.begin(null, "sessions");
			orm.entitySave(account(42, "savepoint"), false);
			tx.setSavepoint("one");
			orm.entitySave(account(43, "undone"), false);
			// Rolling back to savepoint one drops id 43 and keeps id 42 for the commit.
			tx.rollback("one");
			tx.commit();
			tx.end();
			// Account is not on sessions_b, so this transaction does not write id 44; it stays
			// pending and is written by the transaction on sessions below.
			StandInHost.transaction("sessions_b", () -> orm.entitySave(account(44, "not named"), false));
			assertEquals(List.of("before begin", "savepoint"), owners("sessions", 40));
			StandInHost.transaction("sessions", () -> orm.entitySave(account(45, "named"), false));
			assertEquals(List.of("before begin", "savepoint", "not named", "named"), owners("sessions", 40));
		});
		request("sessions_m", () -> {
			Object kept = account(46, "manual");
			assertThrows(IllegalStateException.class, () -> StandInHost.transaction(null, () -> {
				orm.entitySave(kept, false);
				throw new IllegalStateException();
			}));
			// With autoManageSession false, a rollback leaves the saved entity in the session.
			assertTrue(((Session) orm.getSession()).contains("Account", kept));
		});
	}

	@Test
	void refusesTwoDirtyDatasourcesAndDiscardsAFailedSession() throws Exception {
		request("sessions", () -> {
			Session s = (Session) orm.getSession();
			// Saving without an id fails, and the session is closed and replaced by a new one.
			assertThrows(HibernateSessionException.class, () -> orm.entitySave(orm.entityNew("Account", struct("owner", "no id")), false));
			assertFalse(s.isOpen());
			assertNotSame(s, orm.getSession());
		});
		// Dirty entities on two datasources in one transaction are refused, and nothing is written
		// for id 60.
		assertThrows(DistributedTransactionNotSupportedException.class, () -> request("sessions", () -> StandInHost.transaction(null, () -> {
			orm.entitySave(account(60, "a"), false);
			orm.entitySave(orm.entityNew("Entry", struct("id", 60, "owner", "b")), false);
		})));
		assertEquals(List.of(), owners("sessions", 60));
	}
}
