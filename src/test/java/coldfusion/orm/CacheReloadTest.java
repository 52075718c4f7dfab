/*
 * Exercises the ORM service through StandInHost: each test starts an application on its own
 * in-memory H2 datasource, runs bodies inside host requests, and then checks Hibernate statistics,
 * EhCache managers, generated files or log output. The start helper builds the ormsettings, seed
 * writes two artists with one work each, and queries measures each body by taking the difference
 * of the session factory's prepared-statement count around it. Each application is stopped inside
 * its own test. The plug-in test also starts an OSGi framework and re-registers the provider's
 * request listener afterwards.
 */
package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.activator.Activator;
import coldfusion.orm.hibernate.HibernateConfiguration.DatasourceNotFoundException;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.RequestEventListener;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

import org.apache.felix.framework.Felix;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.hibernate.SessionFactory;
import org.hibernate.cache.spi.access.CachedDomainDataAccess;
import org.hibernate.metamodel.spi.MetamodelImplementor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The second-level cache, ORMReload, the SQL log and the plug-in and application stops: Artist
 * (works) and Work under cache/model, and Song written by the tests. Each cache-enabled application
 * is stopped in its own test, since EhCache's singleton manager is shared while one is running.
 */
class CacheReloadTest {
	/**
	 * Set once by startHost and used by every helper and test; the session factory is fetched from
	 * it again inside each request rather than kept.
	 */
	static ORMService orm;
	/**
	 * Shared model tree for the cache tests; the tests that rewrite Song.cfc use a TempDir
	 * instead, so this tree is only read.
	 */
	static final File ROOT = new File("target/test-classes/cache");

	/**
	 * Lets test bodies throw checked exceptions; request and queries wrap each Body in the
	 * callable that StandInHost.request expects.
	 */
	interface Body {
		void run() throws Exception;
	}

	@BeforeAll
	static void startHost() throws Exception {
		orm = StandInHost.start();
	}

	/** Starts app on a datasource of its name, ORM over model/ (dropcreate, statistics) with settings. */
	static void start(String app, File root, Object... settings) {
		// The datasource is the lower-cased application name, so "crGen" uses "crgen", which is
		// why the generated cache is named _ORM_crGen_crgen.
		String ds = app.toLowerCase();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows seeded
		// in one request are still there in the next.
		StandInHost.addDatasource(ds, "jdbc:h2:mem:" + ds + ";DB_CLOSE_DELAY=-1", "sa", "");
		Map<String, Object> orms = struct(settings);
		// putIfAbsent lets a caller override dbcreate, as the reload test does with "update",
		// while cfclocation and statistics are always forced; queries depends on statistics being
		// on to read prepare counts.
		orms.putIfAbsent("dbcreate", "dropcreate");
		orms.put("cfclocation", "model");
		orms.put("hibernate.generate_statistics", "true");
		StandInHost.startApplication(app, root, struct("ormenabled", true, "datasource", ds, "ormsettings", orms));
	}

	static void request(String app, Body body) {
		StandInHost.request(app, () -> {
			body.run();
			return null;
		});
	}

	/** The statements the application's session factory prepared for each body, each run in its own request. */
	static List<Long> queries(String app, Body... bodies) {
		List<Long> counts = new ArrayList<>();
		for (Body body : bodies)
			counts.add(StandInHost.request(app, () -> {
				// The count is read in the same request as the body, so the result is after minus
				// before: a load served wholly from the second-level cache gives 0, and one that
				// must read one row gives 1.
				long before = ((SessionFactory) orm.getSessionFactory()).getStatistics().getPrepareStatementCount();
				body.run();
				return ((SessionFactory) orm.getSessionFactory()).getStatistics().getPrepareStatementCount() - before;
			}));
		return counts;
	}

	/** Artists 1 and 2 named Ada and Bea, each with one work. */
	static void seed(String app) {
		request(app, () -> {
			// Ids are assigned explicitly, so loadArtist and the eviction calls can refer to
			// artists 1 and 2 directly.
			for (int id = 1; id <= 2; id++) {
				TemplateProxy work = (TemplateProxy) orm.entityNew("Work", struct("id", id, "title", "W" + id));
				TemplateProxy artist = (TemplateProxy) orm.entityNew("Artist", struct("id", id, "name", id == 1 ? "Ada" : "Bea"));
				orm.entitySave(work, false);
				artist.call("addWorks", work);
				orm.entitySave(artist, false);
			}
		});
	}

	static Body loadArtist(int id) {
		// Asserting on getWorks makes the body touch both the Artist entity and its works
		// collection, so either cache region can cost a statement when it misses.
		return () -> assertEquals(1, ((List<?>) ((TemplateProxy) orm.entityLoadByPK("Artist", id)).call("getWorks")).size());
	}

	@Test
	void j16LoadsACachedEntityInANewRequestWithoutQuerying() {
		start("crCache", ROOT, "secondaryCacheEnabled", true);
		try {
			seed("crCache");
			// The first run warms the cache and its counts are ignored; the second run, in a new
			// request, must prepare no statement at all.
			queries("crCache", loadArtist(1));
			assertEquals(List.of(0L), queries("crCache", loadArtist(1)));
		} finally {
			// Stopping in finally means a failed assertion still shuts the application and its
			// cache manager.
			StandInHost.stopApplication("crCache");
		}
	}

	@Test
	void evictsEntitiesCollectionsAndQueries() {
		String app = "crEvict";
		start(app, ROOT, "secondaryCacheEnabled", true);
		try {
			seed(app);
			Body a1 = loadArtist(1), a2 = loadArtist(2);
			// This warm-up fills both the entity and collection regions; each later pair of counts
			// reads as (artist 1, artist 2).
			queries(app, a1, a2);
			// Evicting only artist 2 makes a2 read its row again (1) while a1 stays cached (0);
			// artist 2's works collection is still cached, so it adds nothing.
			request(app, () -> orm.evictEntity("Artist", 2));
			assertEquals(List.of(0L, 1L), queries(app, a1, a2));
			request(app, () -> orm.evictEntity("Artist"));
			assertEquals(List.of(1L, 1L), queries(app, a1, a2));
			// The previous round cached both artists again, so dropping only artist 1's works
			// collection gives (1, 0).
			request(app, () -> orm.evictCollection("Artist", "works", 1));
			assertEquals(List.of(1L, 0L), queries(app, a1, a2));
			request(app, () -> orm.evictCollection("Artist", "works"));
			assertEquals(List.of(1L, 1L), queries(app, a1, a2));

			// Three cacheable queries in three query-cache regions: the default region, the region
			// "crq", and the region "crl" used through entityLoad.
			Body q = () -> orm.executeQuery("from Artist where name = ?", List.of("Ada"), false, struct("cacheable", true));
			Body named = () -> orm.executeQuery("from Artist where name = ?", List.of("Bea"), false,
					struct("cacheable", true, "cachename", "crq"));
			Body load = () -> assertEquals(1, ((List<?>) orm.entityLoad("Artist", struct("name", "Ada"), "name",
					struct("cacheable", true, "cachename", "crl"))).size());
			queries(app, q, named, load);
			assertEquals(List.of(0L, 0L, 0L), queries(app, q, named, load));
			// evictQueries with no name clears only the default region, so only q runs again: (1,
			// 0, 0).
			request(app, orm::evictQueries);
			assertEquals(List.of(1L, 0L, 0L), queries(app, q, named, load));
			request(app, () -> orm.evictQueries("crq"));
			assertEquals(List.of(0L, 1L, 0L), queries(app, q, named, load));
			// The second argument is this application's datasource name, the lower-cased app name;
			// only the "crl" region is cleared, so only load costs a statement.
			request(app, () -> orm.evictQueries("crl", "crevict"));
			assertEquals(List.of(0L, 0L, 1L), queries(app, q, named, load));
		} finally {
			StandInHost.stopApplication(app);
		}
	}

	@Test
	void configuresTheCacheFromTheTemplateOrTheApplicationFileAndShutsItAtStop() throws Exception {
		// The file name joins _ORM_, the application name and its datasource; it is deleted first
		// so the later read proves that this start wrote it.
		File generated = new File(ROOT, "ehcache-config_ORM_crGen_crgen.xml");
		generated.delete();
		start("crGen", ROOT, "secondaryCacheEnabled", true);
		// A one-element array lets the lambda pass the session factory out of the request, so it
		// can still be checked after the application stops.
		SessionFactory[] sf = new SessionFactory[1];
		request("crGen", () -> {
			sf[0] = (SessionFactory) orm.getSessionFactory();
			MetamodelImplementor mm = (MetamodelImplementor) sf[0].getMetamodel();
			Function<CachedDomainDataAccess, String> access = a -> a.getClass().getSimpleName() + " " + a.getRegion().getName();
			// Each persister's access type and region come from the cache/model mappings: Artist
			// is read-write in the region "artists", Work is read-only in "Work", and the works
			// collection is nonstrict read-write in "works".
			assertEquals(List.of("EntityReadWriteAccess artists", "EntityReadOnlyAccess Work", "CollectionNonStrictReadWriteAccess works"),
					Stream.of(mm.entityPersister("Artist").getCacheAccessStrategy(), mm.entityPersister("Work").getCacheAccessStrategy(),
							mm.collectionPersister("Artist.works").getCacheAccessStrategy()).map(access).toList());
		});
		assertTrue(Files.readString(generated.toPath()).contains("name=\"_ORM_crGen_crgen\""));
		CacheManager manager = CacheManager.getCacheManager("_ORM_crGen_crgen");
		assertEquals(Status.STATUS_ALIVE, manager.getStatus());
		// Stopping the application must both close the session factory and shut down the cache
		// manager it created.
		StandInHost.stopApplication("crGen");
		assertTrue(sf[0].isClosed());
		assertEquals(Status.STATUS_SHUTDOWN, manager.getStatus());

		// With cacheConfig set, the application's own file is used: its manager "crAppCache"
		// limits "artists" to 7 heap entries, and no config file is generated.
		start("crConf", ROOT, "secondaryCacheEnabled", true, "cacheConfig", "ehcache-app.xml");
		try {
			request("crConf", orm::getSessionFactory);
			assertEquals(7, CacheManager.getCacheManager("crAppCache").getCache("artists").getCacheConfiguration().getMaxEntriesLocalHeap());
			assertFalse(new File(ROOT, "ehcache-config_ORM_crConf_crconf.xml").exists());
		} finally {
			StandInHost.stopApplication("crConf");
		}

		start("crBad", ROOT, "secondaryCacheEnabled", true, "cacheProvider", "no.such.RegionFactory");
		try {
			// The unknown provider class fails only when the session factory is first built,
			// inside the request.
			RuntimeException e = assertThrows(RuntimeException.class, () -> request("crBad", orm::getSessionFactory));
			String messages = "";
			// The messages of the whole cause chain are joined, because the resolution failure may
			// be wrapped several levels deep.
			for (Throwable t = e; t != null; t = t.getCause())
				messages += t.getMessage();
			assertTrue(messages.contains("Unable to resolve name [no.such.RegionFactory]"), messages);
		} finally {
			StandInHost.stopApplication("crBad");
		}
	}

	static void song(File root, String extra) throws Exception {
		File f = new File(root, "model/Song.cfc");
		f.getParentFile().mkdirs();
		// lastModified is 0 when the file does not exist yet, so only a rewrite gets the time bump
		// below.
		long stamp = f.lastModified();
		Files.writeString(f.toPath(), "component persistent=\"true\" table=\"CR_SONG\" {\n"
				+ "\tproperty name=\"id\" fieldtype=\"id\" ormtype=\"integer\" generator=\"assigned\";\n"
				+ "\tproperty name=\"title\";\n" + extra + "}\n");
		// Moving the time 2 seconds past the old stamp makes a rewrite show as newer even where
		// the file system keeps coarse timestamps.
		if (stamp > 0)
			f.setLastModified(stamp + 2000);
	}

	/** Saves song 1, adds a formula property to Song.cfc, runs between, and reads the new property. */
	static Object changeSong(String app, File root, Body between) throws Exception {
		// The row is saved before Song changes; the formula upper(title) then reads "la" back as
		// "LA".
		request(app, () -> orm.entitySave(orm.entityNew("Song", struct("id", 1, "title", "la")), false));
		song(root, "\tproperty name=\"shout\" formula=\"upper(title)\";\n");
		// between is what should make the new property visible: an explicit reload, or nothing
		// when autorebuild has to notice the change.
		request(app, between);
		// getShout exists only if the rewritten component was mapped again, so the result is "LA"
		// only after a successful rebuild.
		return StandInHost.request(app, () -> ((TemplateProxy) orm.entityLoadByPK("Song", 1)).call("getShout"));
	}

	@Test
	void j17OrmReloadMapsAChangedComponentAnew(@TempDir File root) throws Exception {
		song(root, "");
		start("crReload", root, "dbcreate", "update");
		assertEquals("LA", changeSong("crReload", root, orm::reloadORM));
		StandInHost.stopApplication("crReload");
	}

	@Test
	void autorebuildMapsAChangedComponentAtTheNextRequest(@TempDir File root) throws Exception {
		song(root, "");
		start("crAuto", root, "autorebuild", true);
		// The empty body means no reload is asked for; autorebuild must pick up the changed file
		// by itself at the next request.
		assertEquals("LA", changeSong("crAuto", root, () -> {
		}));
		StandInHost.stopApplication("crAuto");
	}

	@Test
	void j18LogsTheSqlToTheOrmLog() {
		StringWriter log = new StringWriter();
		// The pattern "%m%n" writes just each message, and the assertion looks for the logger name
		// inside that text.
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getLogger("orm").addAppender(appender);
		start("crSql", ROOT, "logSQL", true);
		try {
			request("crSql", () -> orm.entityLoad("Artist"));
		} finally {
			Logger.getLogger("orm").removeAppender(appender);
			// A null level makes the logger inherit its parent's level again, undoing any level
			// that logSQL set.
			Logger.getLogger("org.hibernate.SQL").setLevel(null);
			StandInHost.stopApplication("crSql");
		}
		// (?s) lets .* run across line breaks, so the logger name, a select and the CR_ARTIST
		// table may sit on different lines.
		assertTrue(log.toString().matches("(?s).*org\\.hibernate\\.SQL.*select.*CR_ARTIST.*"), log.toString());
	}

	@Test
	void retriesAFailedStartAndStopsThePlugin(@TempDir File storage) throws Exception {
		// The ormsettings datasource "crlate" is not registered yet, so the first request fails;
		// after it is added, the next request must retry the start and succeed.
		start("crRetry", ROOT, "datasource", "crlate");
		assertThrows(DatasourceNotFoundException.class, () -> request("crRetry", () -> {
		}));
		StandInHost.addDatasource("crlate", "jdbc:h2:mem:crlate;DB_CLOSE_DELAY=-1", "sa", "");
		request("crRetry", () -> assertNotNull(orm.getSessionFactory()));
		StandInHost.stopApplication("crRetry");

		// A Felix framework with its storage in the TempDir, used only to give the activator a
		// real BundleContext.
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, storage.getPath()));
		felix.start();
		// The provider is kept before the stop so finally can register it again after the
		// activator removes it, leaving it in place for any later request.
		RequestEventListener provider = (RequestEventListener) ORMProvider.getDefault();
		try {
			BundleContext ctx = felix.getBundleContext();
			Activator activator = new Activator();
			activator.start(ctx);
			assertNotNull(ctx.getServiceReference(ORMService.class.getName()));
			activator.stop(ctx);
			assertNull(ctx.getServiceReference(ORMService.class.getName()));
			assertFalse(EventListeners.getRequestEventListeners().contains(provider));
		} finally {
			EventListeners.addRequestEventListener(provider);
			felix.stop();
		}
	}
}
