/*
 * Tests the ORM search functions in ORMUtils, which forward to whatever search service is
 * registered with ServiceFactory. Before each test a fresh InMemoryORMSearchService subclass is
 * registered that also writes each lifecycle callback it receives into notes. After each test it
 * is unregistered and all three applications are stopped, so every test starts its applications
 * again with dropcreate on databases that live for the whole class. start builds the ormsettings,
 * saveBooks fills an application with two Books and one Memo, and the search calls are then made
 * inside requests.
 */
package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.names;
import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import coldfusion.runtime.TemplateProxy;
import coldfusion.server.InMemoryORMSearchService;
import coldfusion.server.ORMService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StandInHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** ORM search forwarded to the host's search service, registered for each test only. */
class SearchTest {
	/**
	 * Set once in startHost and shared by every test; only the applications are restarted between
	 * tests.
	 */
	static ORMService orm;
	/**
	 * JUnit makes a new test instance per test method by default, so this list starts empty in
	 * each test.
	 */
	final List<String> notes = new ArrayList<>();
	InMemoryORMSearchService search;

	@BeforeAll
	static void startHost() throws Exception {
		orm = StandInHost.start();
		// DB_CLOSE_DELAY=-1 keeps each H2 in-memory database open until the JVM ends, not just
		// while a connection is open.
		for (String ds : List.of("srch", "srchauto", "srchoff"))
			StandInHost.addDatasource(ds, "jdbc:h2:mem:" + ds + ";DB_CLOSE_DELAY=-1", "sa", "");
	}

	@BeforeEach
	void registerSearchService() {
		// These overrides do not call the inherited methods; they only record the callback's name
		// in notes.
		search = new InMemoryORMSearchService() {
			public void onFlush() { notes.add("flush"); }
			public void onCommit() { notes.add("commit"); }
			public void onRollBack() { notes.add("rollback"); }
			public void onPageRequestEnd(Throwable error) { notes.add("pageEnd"); }
			public void onRequestEnd() { notes.add("requestEnd"); }
		};
		// Registered before the test body calls start, so the applications started in the test see
		// this service.
		ServiceFactory.setOrmSearchService(search);
	}

	@AfterEach
	void unregisterSearchService() {
		ServiceFactory.setOrmSearchService(null);
		// All three applications are stopped whichever ones the test started.
		for (String app : List.of("srch", "srchauto", "srchoff"))
			StandInHost.stopApplication(app);
	}

	/** Starts app on its own datasource with the components of search/folder and the given ormsettings. */
	static void start(String app, String folder, Object... ormsettings) {
		Map<String, Object> settings = struct(ormsettings);
		// putAll runs after the caller's pairs, so dbcreate and cfclocation win over any same
		// keys; start("srch", "model", "searchEnabled", true) gives searchEnabled=true,
		// dbcreate=dropcreate, cfclocation=model.
		settings.putAll(struct("dbcreate", "dropcreate", "cfclocation", folder));
		// The datasource has the same name as the application.
		StandInHost.startApplication(app, new File("src/test/resources/search"), struct("ormenabled", true, "datasource", app, "ormsettings", settings));
	}

	static void saveBooks(String app) {
		StandInHost.request(app, () -> {
			orm.entitySave(orm.entityNew("Book", struct("id", 1, "name", "Dune", "author", "Herbert")), false);
			orm.entitySave(orm.entityNew("Book", struct("id", 2, "name", "Emma", "author", "Austen")), false);
			orm.entitySave(orm.entityNew("Memo", struct("id", 1, "text", "buy Dune")), false);
		});
	}

	@Test
	void indexesAndSearchesEntities() {
		start("srch", "model", "searchEnabled", true);
		saveBooks("srch");
		// Saving alone indexes nothing here, so the first search is empty; after ORMIndex only
		// Book "Dune" matches, because the Memo "buy Dune" is of another entity.
		assertEquals(List.of(List.of(), List.of("Dune")), StandInHost.request("srch", () -> {
			Object before = ORMUtils.ORMSearch("dune", "Book");
			ORMUtils.ORMIndex();
			return List.of(names(before), names(ORMUtils.ORMSearch("dune", "Book")));
		}));
	}

	@Test
	void forwardsIndexSearchAndPurgeCalls() {
		start("srch", "model", "searchEnabled", "yes");
		saveBooks("srch");
		StandInHost.request("srch", () -> {
			// getSearchManager hands back the registered service object itself.
			assertSame(search, orm.getSearchManager());
			ORMUtils.ORMIndex("Book");
			// Only Book was indexed, so even "*" finds no Memo.
			assertEquals(List.of(), ORMUtils.ORMSearch("*", "Memo"));
			// Searching only author for "n": "Herbert" has no n and "Austen" does, so only Emma.
			assertEquals(List.of("Emma"), names(ORMUtils.ORMSearch("n", "Book", "author")));
			assertEquals(List.of("Dune", "Emma"), names(ORMUtils.ORMSearch("e", "Book", List.of("name", "author"), struct("maxResults", 5))));
			// ORMSearchOffline returns structs of the selected fields: "her" matches the author
			// Herbert, but only name is returned.
			assertEquals(List.of(struct("name", "Dune")), ORMUtils.ORMSearchOffline("her", "Book", "name"));
			// The fourth argument limits the search to name: "m" matches Emma, and her author is
			// returned.
			assertEquals(List.of(struct("author", "Austen")), ORMUtils.ORMSearchOffline("m", "Book", "author", "name"));
			assertEquals(List.of(struct("id", "2", "name", "Emma", "author", "Austen")),
					ORMUtils.ORMSearchOffline("emma", "Book", null, null, struct("maxResults", 5)));
			ORMUtils.ORMIndex(orm.entityLoad("Memo", 1, true));
			// ORMSearch returns entity proxies, so the Memo's text is read by calling its getter.
			assertEquals("buy Dune", ((TemplateProxy) ((List<?>) ORMUtils.ORMSearch("dune", "Memo")).get(0)).call("getText"));
			ORMUtils.ORMIndexPurge("Book");
			// Purging Book leaves the one indexed Memo.
			assertEquals(List.of(List.of(), 1), List.of(ORMUtils.ORMSearch("*", "Book"), ((List<?>) ORMUtils.ORMSearch("*", "Memo")).size()));
			ORMUtils.ORMIndex();
			ORMUtils.ORMIndexPurge();
			assertEquals(List.of(List.of(), List.of()), List.of(ORMUtils.ORMSearch("*", "Book"), ORMUtils.ORMSearch("*", "Memo")));
		});
	}

	@Test
	void autoIndexesAfterFlushOnlyWhenSearchIsEnabled() {
		start("srchoff", "model", "searchEnabled", false, "autoIndex", true);
		// srchauto takes its components from the folder auto, where Tag is saved below.
		start("srchauto", "auto", "searchEnabled", true, "autoIndex", true);
		saveBooks("srchoff");
		// With searchEnabled false, even an explicit ORMIndex leaves search empty.
		assertEquals(List.of(), StandInHost.request("srchoff", () -> {
			ORMUtils.ORMIndex();
			return ORMUtils.ORMSearch("*", "Book");
		}));
		// With autoIndex, the Tag is not found before flushSession and is found after it: 0 then
		// 1.
		assertEquals(List.of(0, 1), StandInHost.request("srchauto", () -> {
			orm.entitySave(orm.entityNew("Tag", struct("id", 1, "label", "red")), false);
			int before = ((List<?>) ORMUtils.ORMSearch("red", "Tag")).size();
			orm.flushSession();
			return List.of(before, ((List<?>) ORMUtils.ORMSearch("red", "Tag")).size());
		}));
	}

	@Test
	void notifiesFlushCommitRollbackAndRequestEnd() {
		start("srch", "model", "searchEnabled", true);
		StandInHost.request("srch", () -> {
			orm.flushSession();
			StandInHost.transaction(null, () -> orm.entitySave(orm.entityNew("Memo", struct("id", 5, "text", "t")), false));
			try {
				StandInHost.transaction(null, () -> { throw new IllegalStateException(); });
			} catch (IllegalStateException expected) {
			}
		});
		// Exact equality means the commit gave no extra flush note, and request end sends pageEnd
		// before requestEnd.
		assertEquals(List.of("flush", "commit", "rollback", "pageEnd", "requestEnd"), notes);
	}

	@Test
	void withoutSearchServiceFunctionsReturnNull() {
		// Overrides the registration made in registerSearchService, before the application starts.
		ServiceFactory.setOrmSearchService(null);
		start("srch", "model", "searchEnabled", true, "autoIndex", true);
		saveBooks("srch");
		StandInHost.request("srch", () -> {
			ORMUtils.ORMIndex();
			ORMUtils.ORMIndex("Book");
			ORMUtils.ORMIndexPurge("Book");
			ORMUtils.ORMIndexPurge();
			assertNull(orm.getSearchManager());
			// Without a service, index and purge calls pass without throwing, and the search
			// functions return null.
			assertNull(ORMUtils.ORMSearch("dune", "Book", "name", struct()));
			assertNull(ORMUtils.ORMSearchOffline("dune", "Book", "name", "name", struct()));
		});
	}
}
