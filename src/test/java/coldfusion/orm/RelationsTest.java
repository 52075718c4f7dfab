/*
 * Tests relationship mappings against one H2 database, rel. ARTIST and PHOTO are created by plain
 * SQL before the application starts with dbcreate update, so the ORM must extend that schema and
 * reuse its OWNERREF foreign key. saveArtist builds a whole graph of related entities in one
 * request, and the tests read it back in later requests, through the ORM or with SQL via rows. The
 * helpers cast to TemplateProxy so that component methods such as addAlbum or hasPhoto can be
 * called by name.
 */
package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.hibernate.CFCObjectProxy;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.VariableScope;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.hibernate.Hibernate;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.collection.AbstractCollectionPersister;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Relationships of artists; ARTIST and PHOTO (foreign key OWNERREF) exist before the start. */
class RelationsTest {
	/**
	 * DB carries DB_CLOSE_DELAY=-1 and rows passes it on, so every connection opens the same
	 * database, which outlives each connection that closes.
	 */
	private static final String DB = "rel;DB_CLOSE_DELAY=-1", URL = "jdbc:h2:mem:" + DB;
	private static ORMService orm;

	@BeforeAll
	static void start() throws Exception {
		orm = StandInHost.start();
		try (Connection c = DriverManager.getConnection(URL, "sa", "")) {
			// Only the keys and the OWNERREF reference exist at first; dbcreate update has to add
			// the mapped columns and tables around them.
			c.createStatement().execute("create table ARTIST(id int primary key)");
			c.createStatement().execute("create table PHOTO(id int primary key, OWNERREF int references ARTIST(id))");
		}
		StandInHost.addDatasource("rel", URL, "sa", "");
		StandInHost.startApplication("rel", new File("src/test/resources/relations"),
				Map.of("ormenabled", true, "datasource", "rel", "ormsettings", Map.of("dbcreate", "update")));
	}

	static <T> T request(Callable<T> body) {
		return StandInHost.request("rel", body);
	}

	static TemplateProxy entity(String name, Object... values) {
		return (TemplateProxy) orm.entityNew(name, struct(values));
	}

	/**
	 * For getters that return a single entity; the result is cast to a component.
	 */
	static TemplateProxy get(Object cfc, String getter) {
		return (TemplateProxy) ((TemplateProxy) cfc).call(getter);
	}

	static TemplateProxy at(Object cfc, String getter, int i) {
		// Element i of a getter that returns a list.
		return (TemplateProxy) ((List<?>) ((TemplateProxy) cfc).call(getter)).get(i);
	}

	static TemplateProxy artist(Object id) {
		return (TemplateProxy) orm.entityLoadByPK("Artist", id);
	}

	static String names(Object cfcs, String getter) {
		// Each element's getter value, joined by commas, for example AnnB,AnnA.
		StringBuilder sb = new StringBuilder();
		for (Object o : (List<?>) cfcs)
			sb.append(sb.length() == 0 ? "" : ",").append(((TemplateProxy) o).call(getter));
		return sb.toString();
	}

	/** Runs sql with the parameter id; a query's rows as "a,b;c,d;". */
	static String rows(String sql, Object id) throws Exception {
		return MappingTest.rows(DB, sql, id);
	}

	/** Artist n: albums nA (50 pages, tag n, cover) and nB (150 pages), photo n in slot 2, bio, award n. */
	static Object saveArtist(String n) {
		// Both sides of each relation are set, such as setArtist with addAlbum and setOwner with
		// addPhoto. Only a, tag and award are saved explicitly, so the albums, photo, bio and
		// cover reach the database through the relations.
		return request(() -> {
			TemplateProxy a = entity("Artist", "name", n), x = entity("Album", "title", n + "A", "pages", 50);
			TemplateProxy tag = entity("Tag", "name", n), photo = entity("Photo", "caption", n), bio = entity("Bio", "text", "born");
			TemplateProxy award = entity("Award", "name", n);
			for (TemplateProxy album : List.of(x, entity("Album", "title", n + "B", "pages", 150)))
				a.call("addAlbum", album.call("setArtist", a));
			x.call("addTag", tag.call("setCreator", a));
			x.call("setCover", entity("Cover", "colour", "red"));
			// Photos form a struct keyed by slot; the key "2" ends up in the SLOT column.
			a.call("addPhoto", "2", photo.call("setOwner", a));
			a.call("setBio", bio.call("setArtist", a));
			award.call("setWinner", a);
			for (Object o : List.of(a, tag, award))
				orm.entitySave(o, false);
			return a.call("getId");
		});
	}

	@Test
	void relationsSavedInOneRequestLoadInTheNext() {
		Object id = saveArtist("Ann");
		request(() -> {
			TemplateProxy ann = artist(id);
			// The albums come back as AnnB, AnnA, the reverse of the order they were added in.
			assertEquals("AnnB,AnnA", names(ann.call("getAlbums"), "getTitle"));
			assertEquals("Ann", get(at(ann, "getAlbums", 1), "getArtist").call("getName"));
			return null;
		});
	}

	@Test
	void columnsComeFromTheAttributeTheOppositeSideTheDatabaseOrAreGenerated() throws Exception {
		Object id = saveArtist("Bo");
		// OWNERREF and ARTISTID both hold the artist's id, and SLOT holds the struct key 2.
		assertEquals(id + "," + id + ",2;", rows("select OWNERREF, ARTISTID, SLOT from PHOTO where OWNERREF = ?", id));
		// Only BoA has a tag, through the ALBUM_TAG link table; BoB shows up through the left join
		// with a null creator.
		assertEquals("BoA,Bo;BoB,null;", rows("select a.title, t.CREATOR from ALBUM a left join ALBUM_TAG l on l.ALBUMID = a.id"
				+ " left join TAG t on t.id = l.TAGID where a.artist_id = ? order by 1", id));
		// ARTIST_AWARD links artist and award through columns named Artist_ID and Award_id.
		assertEquals("Bo;", rows("select w.name from ARTIST_AWARD l join AWARD w on w.id = l.Award_id where l.Artist_ID = ?", id));
		request(() -> {
			TemplateProxy bo = artist(id);
			// Index 1 of the albums is BoA, since they come as BoB, BoA; BoA is the album that has
			// the cover.
			TemplateProxy tag = at(bo, "getTags", 0), award = at(bo, "getAwards", 0), cover = get(at(bo, "getAlbums", 1), "getCover");
			assertEquals("Bo", get(tag, "getCreator").call("getName"));
			assertEquals("BoA", names(tag.call("getAlbums"), "getTitle"));
			assertEquals("Bo", get(award, "getWinner").call("getName"));
			assertEquals("red BoA", cover.call("getColour") + " " + get(cover, "getAlbum").call("getTitle"));
			assertEquals("born Bo", get(bo, "getBio").call("getText") + " " + get(get(bo, "getBio"), "getArtist").call("getName"));
			return null;
		});
	}

	@Test
	void collectionKindsAndOptions() throws Exception {
		Object id = saveArtist("Cy");
		request(() -> {
			TemplateProxy cy = artist(id);
			VariableScope v = cy.getVariableScope();
			// Just after the load, albums and photos are still uninitialized, while bigAlbums is
			// already loaded.
			assertEquals("false false true", Hibernate.isInitialized(v.get("albums")) + " "
					+ Hibernate.isInitialized(v.get("photos")) + " " + Hibernate.isInitialized(v.get("bigAlbums")));
			// bigAlbums holds only the album with 150 pages.
			assertEquals("CyB", names(v.get("bigAlbums"), "getTitle"));
			// Loaded photos are keyed by the integer 2, although the key was given as the string
			// "2".
			assertEquals("Cy", ((TemplateProxy) ((Map<?, ?>) cy.call("getPhotos")).get(2)).call("getCaption"));
			var m = ((SessionFactoryImplementor) orm.getSessionFactory()).getMetamodel();
			var albums = (AbstractCollectionPersister) m.collectionPersister("Artist.albums");
			var big = (AbstractCollectionPersister) m.collectionPersister("Artist.bigAlbums");
			// albums loads in batches of 5 and is extra lazy; bigAlbums is inverse and not
			// mutable.
			assertEquals("5 true true false", albums.getBatchSize() + " " + albums.isExtraLazy() + " " + big.isInverse() + " " + big.isMutable());
			// Removing CyA, at index 1, from the collection deletes its row, as the query after
			// this request shows.
			cy.call("removeAlbum", at(cy, "getAlbums", 1));
			return null;
		});
		assertEquals("CyB;", rows("select title from ALBUM where artist_id = ?", id));
		Object dee = request(() -> {
			TemplateProxy a = entity("Artist", "name", "Dee");
			a.call("addAlbum", entity("Album", "title", "DeeA").call("setArtist", a));
			orm.entitySave(a, false);
			return a.call("getId");
		});
		// Deleting the artist row with SQL also removes its album, so ALBUM's foreign key cascades
		// the delete in the database.
		rows("delete from ARTIST where id = ?", dee);
		assertEquals("", rows("select title from ALBUM where artist_id = ?", dee));
	}

	@Test
	void manyToOneIsALazyProxyOfItsTarget() {
		Object id = saveArtist("Di");
		// Loaded in its own request, so the artist is detached in the next one.
		TemplateProxy detached = request(() -> artist(id));
		request(() -> {
			TemplateProxy album = (TemplateProxy) orm.entityLoad("Album", struct("title", "DiA"), true);
			// getArtist returns an uninitialized CFCObjectProxy that already knows its entity and
			// component name; hasArtist answers true without loading it.
			CFCObjectProxy artist = (CFCObjectProxy) album.call("getArtist");
			assertEquals("Artist model.Artist true false", artist.getEntityName() + " " + artist.getName() + " "
					+ album.call("hasArtist") + " " + Hibernate.isInitialized(artist));
			assertEquals("Di", artist.call("getName"));
			// Calling a getter loads the proxy, and its target is the component itself, not a
			// further proxy.
			assertTrue(Hibernate.isInitialized(artist) && !(artist.getTarget() instanceof CFCObjectProxy));
			// The detached Artist with the same id counts as the album's artist, while a new
			// unsaved Artist does not.
			assertEquals("true false", album.call("hasArtist", detached) + " " + album.call("hasArtist", entity("Artist")));
			return null;
		});
	}

	@Test
	void implicitAddRemoveHasMethods() {
		Object[] ids = request(() -> {
			TemplateProxy ed = entity("Artist", "name", "Ed"), x = entity("Album", "title", "EdA"), y = entity("Album", "title", "EdB");
			// Saved before any album is added, so hasAlbum without an argument starts out false.
			orm.entitySave(ed, false);
			assertEquals(false, ed.call("hasAlbum"));
			for (TemplateProxy album : List.of(x, y)) {
				ed.call("addAlbum", album.call("setArtist", ed));
				orm.entitySave(album, false);
			}
			// String concatenation evaluates left to right, so removeAlbum runs after the two
			// hasAlbum calls and the last call sees x removed.
			assertEquals("true true true false", ed.call("hasAlbum") + " " + ed.call("hasAlbum", x) + " "
					+ ed.call("removeAlbum", x) + " " + ed.call("hasAlbum", x));
			// A struct key may be a string or a number: photo 3, added as "3", is found with 3,
			// and photo 4, added as 4, is removed with "4".
			ed.call("addPhoto", "3", entity("Photo", "caption", "three"));
			ed.call("addPhoto", 4, entity("Photo", "caption", "four"));
			assertEquals("true true false", ed.call("hasPhoto", 3) + " " + ed.call("removePhoto", "4") + " " + ed.call("hasPhoto", 4));
			TemplateProxy bio = entity("Bio", "text", "b");
			assertEquals(false, ed.call("hasBio"));
			ed.call("setBio", bio.call("setArtist", ed));
			assertEquals("true true", ed.call("hasBio") + " " + ed.call("hasBio", bio));
			// ApplicationException is expected for a call with no object, an object of the wrong
			// entity, a struct add with only a key, and a remove with no key.
			assertThrows(ApplicationException.class, () -> ed.call("addAlbum"));
			assertThrows(ApplicationException.class, () -> ed.call("addAlbum", entity("Tag")));
			assertThrows(ApplicationException.class, () -> ed.call("addPhoto", 5));
			assertThrows(ApplicationException.class, () -> ed.call("removePhoto"));
			return new Object[] { ed.call("getId"), y.call("getId") };
		});
		request(() -> {
			TemplateProxy ed = artist(ids[0]);
			Object albums = ed.getVariableScope().get("albums"), photos = ed.getVariableScope().get("photos");
			// In a new request the has methods answer for stored albums and photos, and the next
			// line checks that neither collection was initialized to do so.
			assertEquals("true true true false", ed.call("hasAlbum") + " " + ed.call("hasAlbum", orm.entityLoadByPK("Album", ids[1]))
					+ " " + ed.call("hasPhoto", "3") + " " + ed.call("hasPhoto", 4));
			assertFalse(Hibernate.isInitialized(albums) || Hibernate.isInitialized(photos));
			return null;
		});
	}

	@Test
	void floatStructKeysMatchTheLoadedKeys() {
		Object id = request(() -> {
			TemplateProxy flo = entity("Artist", "name", "Flo");
			// The key is the string "1.5". After a reload the number 1.5 must find and remove it,
			// so the loaded keys match it as a number.
			flo.call("addPrint", "1.5", entity("Photo", "caption", "print"));
			orm.entitySave(flo, false);
			return flo.call("getId");
		});
		request(() -> {
			TemplateProxy flo = artist(id);
			assertEquals("true true false", flo.call("hasPrint", 1.5) + " " + flo.call("removePrint", "1.5") + " " + flo.call("hasPrint", 1.5));
			return null;
		});
	}
}
