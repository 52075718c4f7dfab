/*
 * Checks that component and property attributes reach the generated mapping and the H2 schema:
 * columns, identifiers, embedded components, value collections, keyword names, inheritance and
 * naming strategies. Most tests share the application map, started once over a copy of the mapping
 * fixtures with savemapping on, so mapping can read the saved .hbmxml files; the naming test
 * starts more applications through app. Entities are saved through the ORM inside requests and
 * then checked in three ways: SQL over a fresh JDBC connection via rows, the text of the saved
 * mapping, and Hibernate's persisters.
 */
package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Component and property attributes and the inheritance forms reach the generated mapping and the database. */
class MappingTest {
	/**
	 * One row per column in table order: name, type, length or precision, scale, nullable, default
	 * and identity, for example ID,INTEGER,32,0,NO,null,YES.
	 */
	private static final String COLUMNS = "select COLUMN_NAME, DATA_TYPE, coalesce(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION), NUMERIC_SCALE,"
			+ " IS_NULLABLE, COLUMN_DEFAULT, IS_IDENTITY from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME = ? order by ORDINAL_POSITION";
	private static ORMService orm;
	/**
	 * The copied fixture root; savemapping writes each entity's .hbmxml under its model folder.
	 */
	private static Path root;

	/** Copies the fixtures to a temporary root (savemapping writes there) and starts "map" over its model folder. */
	@BeforeAll
	static void start() throws Exception {
		orm = StandInHost.start();
		// A copy, so that savemapping writes under target and not into src/test/resources.
		root = MappingStartTest.copy("mapping").toPath();
		app("map", "model", struct("savemapping", true));
	}

	/** Starts application name on a new H2 database of that name over a fixture folder. */
	static void app(String name, String folder, Map<String, Object> settings) {
		// putAll runs after the caller's keys, so every application made here uses dropcreate and
		// the given folder as cfclocation, whatever the caller passed for those two keys.
		settings.putAll(struct("dbcreate", "dropcreate", "cfclocation", folder));
		// The database takes the application's name, so each application has a schema of its own.
		StandInHost.addDatasource(name, "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
		StandInHost.startApplication(name, root.toFile(), struct("ormenabled", true, "datasource", name, "ormsettings", settings));
	}

	static <T> T request(Callable<T> body) {
		return StandInHost.request("map", body);
	}

	/**
	 * Builds the entity from alternating name/value pairs through struct, saves it and returns it,
	 * so the caller can read its generated id.
	 */
	static TemplateProxy save(String entity, Object... values) {
		TemplateProxy e = (TemplateProxy) orm.entityNew(entity, struct(values));
		orm.entitySave(e, false);
		return e;
	}

	static Object get(Object cfc, String getter) {
		return ((TemplateProxy) cfc).call(getter);
	}

	/**
	 * The first entity that entityLoad returns; an empty result throws IndexOutOfBoundsException.
	 */
	static Object load(String entity) {
		return ((List<?>) orm.entityLoad(entity)).get(0);
	}

	/** Runs sql with parameters on database db; a query's rows as "a,b;c,d;". */
	static String rows(String db, String sql, Object... params) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The in-memory database is found by its name alone; it is still open because it was
		// created with DB_CLOSE_DELAY=-1.
		try (Connection c = DriverManager.getConnection("jdbc:h2:mem:" + db, "sa", ""); PreparedStatement ps = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			// Columns are joined by commas and every row, the last one included, ends with a
			// semicolon. Nulls print as null, and a statement with no result set gives an empty
			// string.
			for (ResultSet rs = ps.execute() ? ps.getResultSet() : null; rs != null && rs.next(); sb.append(';'))
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "," : "").append(rs.getObject(i));
		}
		return sb.toString();
	}

	/**
	 * Reads the mapping that savemapping wrote for the component in the copied model folder.
	 */
	static String mapping(String cfc) throws Exception {
		return Files.readString(root.resolve("model/" + cfc + ".hbmxml"));
	}

	/**
	 * The persister exposes mapping options that SQL cannot see, such as dynamic insert or the
	 * where fragment.
	 */
	static AbstractEntityPersister persister(String entity) {
		return (AbstractEntityPersister) ((SessionFactoryImplementor) orm.getSessionFactory()).getMetamodel().entityPersister(entity);
	}

	@Test
	void j3GeneratedMappingAndTableHoldTheProperties() throws Exception {
		// The label goes to GADGETS.LABEL_TEXT and extra to the GADGET_EXTRA table, joined on
		// GADGETID as the query below checks.
		Object id = request(() -> get(save("Gadget", "label", "lamp", "extra", "more"), "getId"));
		assertTrue(mapping("Gadget").contains("<column length=\"30\" name=\"LABEL_TEXT\" not-null=\"true\" unique=\"true\"/>"));
		assertEquals("lamp,more;", rows("map", "select g.LABEL_TEXT, x.EXTRA from GADGETS g join GADGET_EXTRA x on x.GADGETID = g.id where g.id = ?", id));
		assertEquals("lamp more", request(() -> {
			Object g = orm.entityLoadByPK("Gadget", id);
			return get(g, "getLabel") + " " + get(g, "getExtra");
		}));
	}

	@Test
	void idsTakeTheirGeneratorsAndKeys() throws Exception {
		// One save per kind of identifier. owner serves as the foreign key target of IdForeign and
		// as part of CompRel's key.
		Object[] ids = request(() -> {
			TemplateProxy owner = save("IdNative", "id", 0, "name", "o");
			return new Object[] { get(owner, "getId"), get(save("IdAssigned", "id", "a1"), "getId"), get(save("IdSeq"), "getId"),
					get(save("IdSeqParams"), "getId"), get(save("IdSelect", "code", "s"), "getId"), get(save("IdIdentity"), "getId"),
					get(save("IdForeign", "owner", owner), "getId"), get(save("IdPromoted", "id", "p1", "name", "p"), "getId"),
					save("CompKey", "a", 1, "b", "x", "name", "k") != null, get(save("CompRel", "owner", owner, "pos", 2, "name", "r"), "getPos") };
		});
		// In order: native 1, assigned a1, IdSeq 1, IdSeqParams 50, select 1, identity 1, foreign
		// 1 (the owner's id) and promoted p1. CompKey only reports that it was saved, and CompRel
		// returns its key part pos, 2.
		assertEquals("1 a1 1 50 1 1 1 p1 true 2", String.join(" ", Stream.of(ids).map(String::valueOf).toList()));
		// Both sequences are created in the database.
		assertEquals("MAP_SEQ;MAP_SEQ2;", rows("map", "select SEQUENCE_NAME from INFORMATION_SCHEMA.SEQUENCES order by 1"));
		// For IDSELECT the key is an identity column (the last field is YES), while CODE is a
		// plain nullable column.
		assertEquals("ID,INTEGER,32,0,NO,null,YES;CODE,CHARACTER VARYING,255,null,YES,null,NO;", rows("map", COLUMNS, "IDSELECT"));
		// limit 1 keeps the first column only: the promoted id is a varchar(8) key and not an
		// identity.
		assertEquals("ID,CHARACTER VARYING,8,null,NO,null,NO;", rows("map", COLUMNS + " limit 1", "IDPROMOTED"));
		assertEquals("2,1,r;", rows("map", "select POS, OWNERID, NAME from COMPREL"));
		// CompRel's key columns POS and OWNERID come first and are not null; the KEYA and KEYB
		// columns follow and are nullable.
		assertEquals("POS,INTEGER,32,0,NO,null,NO;OWNERID,INTEGER,32,0,NO,null,NO;NAME,CHARACTER VARYING,255,null,YES,null,NO;"
				+ "KEYA,INTEGER,32,0,YES,null,NO;KEYB,CHARACTER VARYING,5,null,YES,null,NO;", rows("map", COLUMNS, "COMPREL"));
		// CompKey is loaded by a struct of both key parts and IdForeign by its owner's id, 1. Both
		// IdForeign and CompRel lead back to the owner named o.
		assertEquals("k p o o", request(() -> get(orm.entityLoadByPK("CompKey", struct("a", 1, "b", "x")), "getName") + " "
				+ get(orm.entityLoadByPK("IdPromoted", "p1"), "getName") + " " + get(get(orm.entityLoadByPK("IdForeign", 1), "getOwner"), "getName")
				+ " " + get(get(load("CompRel"), "getOwner"), "getName")));
	}

	@Test
	void columnAttributesShapeTheTableAndTheWrites() throws Exception {
		Object id = request(() -> {
			// One Gadget with each column attribute exercised; qty, made and ok check the double,
			// date and boolean types.
			TemplateProxy g = save("Gadget", "label", "desk", "price", "12.5", "first", "f", "second", "s", "note", "n", "frozen", "ice",
					"body", "text", "qty", 2.5, "made", Date.valueOf("2020-01-02"), "ok", true, "size", 3);
			// After the flush the entity reports status new, the STATUS column's default, although
			// the save never set it.
			orm.flushSession();
			assertEquals("new", get(g, "getStatus"));
			return get(g, "getId");
		});
		// Expected columns in order. PRICE is numeric(10,2), NOTE is length 12 and MEMO length 7,
		// BODY is a large varchar, and WIDTH and HEIGHT come from the embedded Parts. first,
		// second and size stay lower case.
		assertEquals("ID,INTEGER,32,0,NO,null,NO;VER,INTEGER,32,0,NO,null,NO;LABEL_TEXT,CHARACTER VARYING,30,null,NO,null,NO;"
				+ "PRICE,NUMERIC,10,2,YES,null,NO;first,CHARACTER VARYING,255,null,YES,null,NO;second,CHARACTER VARYING,255,null,YES,null,NO;"
				+ "CODE,CHARACTER VARYING,255,null,YES,null,NO;STATUS,CHARACTER VARYING,255,null,YES,'new',NO;NOTE,CHARACTER VARYING,12,null,YES,null,NO;"
				+ "MEMO,CHARACTER VARYING,7,null,YES,null,NO;FROZEN,CHARACTER VARYING,255,null,YES,null,NO;BODY,CHARACTER VARYING,1000000000,null,YES,null,NO;"
				+ "QTY,DOUBLE PRECISION,53,null,YES,null,NO;MADE,DATE,null,null,YES,null,NO;OK,BOOLEAN,null,null,YES,null,NO;size,INTEGER,32,0,YES,null,NO;"
				+ "WIDTH,INTEGER,32,0,YES,null,NO;HEIGHT,INTEGER,32,0,YES,null,NO;", rows("map", COLUMNS, "GADGETS"));
		// Indexes other than the key: CODE has a plain index, LABEL_TEXT and WIDTH each have a
		// unique one, and first and second share one unique key whose name starts with UK_PAIR.
		assertEquals("CODE,INDEX,false;LABEL_TEXT,UNIQUE INDEX,false;WIDTH,UNIQUE INDEX,false;first,UNIQUE INDEX,true;second,UNIQUE INDEX,true;", rows("map",
				"select c.COLUMN_NAME, i.INDEX_TYPE_NAME, i.INDEX_NAME like 'UK_PAIR%' from INFORMATION_SCHEMA.INDEXES i join INFORMATION_SCHEMA.INDEX_COLUMNS c"
						+ " on c.INDEX_NAME = i.INDEX_NAME where i.TABLE_NAME = ? and i.INDEX_TYPE_NAME <> 'PRIMARY KEY' order by 1", "GADGETS"));
		assertTrue(mapping("Gadget").contains("<property lazy=\"true\" name=\"body\" type=\"text\">"));
		// LabelLen is 4, the length of desk; price reads 12.50 at scale 2; Ver is 0 before any
		// change.
		assertEquals("4 new 12.50 2.5 2020-01-02 true 3 text 0", request(() -> {
			TemplateProxy g = (TemplateProxy) orm.entityLoadByPK("Gadget", id);
			g.call("setFrozen", "melted");
			g.call("setNote", "n2");
			return String.join(" ", Stream.of("LabelLen", "Status", "Price", "Qty", "Made", "Ok", "Size", "Body", "Ver").map(p -> String.valueOf(get(g, "get" + p))).toList());
		}));
		// After the request NOTE holds n2 and the version has risen to 1, but FROZEN still holds
		// ice, so that property is left out of updates.
		assertEquals("ice,n2,1;", rows("map", "select FROZEN, NOTE, VER from GADGETS where id = ?", id));
	}

	@Test
	void embeddedComponentAndValueCollectionsAreStored() throws Exception {
		Object id = request(() -> {
			TemplateProxy parts = StandInHost.newInstance("model.Parts");
			parts.call("setWidth", 4);
			// tags is a list and props a map, each stored in its own table keyed by GADGETID;
			// Parts fills the WIDTH and HEIGHT columns of GADGETS.
			return get(save("Gadget", "label", "box", "parts", parts, "tags", new ArrayList<>(List.of("a", "b")), "props", new HashMap<>(Map.of("k", "v"))), "getId");
		});
		// The join gives one row per tag, each repeating the single prop k=v; HEIGHT stays null
		// because only the width was set.
		assertEquals("4,null,a,k,v;4,null,b,k,v;", rows("map", "select g.WIDTH, g.HEIGHT, t.TAG, p.K, p.V from GADGETS g join GADGET_TAG t on t.GADGETID = g.id"
				+ " join GADGET_PROP p on p.GADGETID = g.id where g.id = ? order by t.TAG", id));
		assertEquals("4 [a, b] {k=v}", request(() -> {
			Object g = orm.entityLoadByPK("Gadget", id);
			return get(get(g, "getParts"), "getWidth") + " " + get(g, "getTags") + " " + get(g, "getProps");
		}));
	}

	@Test
	void componentAttributesAndKeywordNamesReachTheEntity() throws Exception {
		// Two Things that differ in active, and an Order whose entity name and property desc are
		// SQL keywords.
		request(() -> List.of(save("Thing", "name", "on", "active", 1), save("Thing", "name", "off", "active", 0), save("Order", "desc", "first order")));
		// Only one Thing loads although both rows are in WIDGETS, since the where fragment checked
		// below keeps active = 1.
		assertEquals("1 first order", request(() -> ((List<?>) orm.entityLoad("Thing")).size() + " " + get(load("Order"), "getDesc")));
		assertEquals("off,0;on,1;", rows("map", "select NAME, ACTIVE from WIDGETS order by 1"));
		// The Order table lives under catalog MAP and schema PUBLIC with a quoted name, and desc
		// is a quoted column.
		assertEquals("first order;", rows("map", "select \"desc\" from MAP.PUBLIC.\"Order\""));
		// For Thing, in order: table, dynamic insert, dynamic update, select-before-update, lock
		// style DIRTY, not lazy, rowid, batch loadable and the where fragment for alias x. Then
		// comes Order's table, and Order is not mutable.
		assertEquals("PUBLIC.WIDGETS true true true DIRTY false true true  and ( x.active = 1)  MAP.PUBLIC.\"Order\" false", request(() -> {
			AbstractEntityPersister p = persister("Thing");
			var m = p.getEntityMetamodel();
			return p.getTableName() + " " + m.isDynamicInsert() + " " + m.isDynamicUpdate() + " " + m.isSelectBeforeUpdate() + " " + m.getOptimisticLockStyle()
					+ " " + m.isLazy() + " " + p.hasRowId() + " " + p.isBatchLoadable() + " " + p.filterFragment("x", Map.of()) + " "
					+ persister("Order").getTableName() + " " + persister("Order").isMutable();
		}));
	}

	@Test
	void j11LoadingTheParentGivesSubclassInstances() throws Exception {
		request(() -> List.of(save("Car", "wheels", 4, "seats", 5), save("Bike", "wheels", 2, "gears", 21), save("Dog", "name", "rex", "created", 7, "breed", "pug")));
		// Vehicle is loaded with an empty filter and sorted by wheels; each element is the
		// subclass component and answers its own getters, seats for a Car and gears otherwise.
		assertEquals("model.Bike 2 21,model.Car 4 5,model.Dog rex 7 pug", request(() -> {
			List<String> found = new ArrayList<>();
			for (Object v : (List<?>) orm.entityLoad("Vehicle", struct(), "wheels", null))
				found.add(((TemplateProxy) v).getName() + " " + get(v, "getWheels") + " " + get(v, v instanceof TemplateProxy t && t.getName().endsWith("Car") ? "getSeats" : "getGears"));
			// The Animal parent yields a Dog, carrying the parent's name and created as well as
			// its own breed.
			Object d = load("Animal");
			found.add(((TemplateProxy) d).getName() + " " + get(d, "getName") + " " + get(d, "getCreated") + " " + get(d, "getBreed"));
			return String.join(",", found);
		}));
	}

	@Test
	void inheritanceFormsUseTheirTables() throws Exception {
		request(() -> List.of(save("Car", "wheels", 3, "seats", 1), save("Bike", "wheels", 1, "gears", 1), save("Dog", "name", "lu", "breed", "cur")));
		// Car and Bike share VEHICLE with a KIND discriminator and Car's seats in it, while Bike's
		// gears live in BIKE, joined on VEHICLEID.
		assertEquals("car,3,1;bike,1,null;", rows("map", "select KIND, WHEELS, SEATS from VEHICLE where WHEELS in (1, 3) order by id"));
		assertEquals("1;", rows("map", "select b.GEARS from BIKE b join VEHICLE v on v.id = b.VEHICLEID where v.WHEELS = 1"));
		// DOG joins ANIMAL on ANIMALID; BORN has a value although this save set none.
		assertEquals("cur,true;", rows("map", "select d.BREED, a.BORN is not null from DOG d join ANIMAL a on a.id = d.ANIMALID where a.NAME = ?", "lu"));
	}

	@Test
	void namingStrategiesNameTablesAndColumns() throws Exception {
		// Registers getTableName and getColumnName on naming.Namer, each returning X_ followed by
		// its first argument.
		for (String f : List.of("getTableName", "getColumnName"))
			StandInHost.registerFunction("naming.Namer", f, UDFMethod.of(f, (self, a) -> "X_" + a[0]));
		String tables = "select TABLE_NAME, COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = ? order by ORDINAL_POSITION";
		String found = "";
		for (String strategy : List.of("default", "smart", "naming.Namer")) {
			// The databases are map7, map5 and map12, from the lengths of the strategy names, so
			// each strategy gets a fresh schema.
			String db = "map" + strategy.length();
			app(db, "naming", struct("namingStrategy", strategy));
			StandInHost.request(db, () -> save("LineItem", "unitPrice", 3));
			found += rows(db, tables, "PUBLIC") + StandInHost.request(db, () -> get(load("LineItem"), "getUnitPrice")) + " ";
		}
		// default gives LINEITEM and UNITPRICE, smart splits at the case changes with underscores,
		// and the component yields X_LINEITEM and X_UNITPRICE; every strategy loads the price 3
		// back.
		assertEquals("LINEITEM,LINEID;LINEITEM,UNITPRICE;3 LINE_ITEM,LINE_ID;LINE_ITEM,UNIT_PRICE;3 X_LINEITEM,X_LINEID;X_LINEITEM,X_UNITPRICE;3 ", found);
	}
}
