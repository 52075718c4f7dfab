/*
 * Checks what an ORM application does as it starts. The mapping can be generated and saved beside
 * the component, hand-written, listed in an ormconfig file, or read from existing tables; the
 * tests also cover how dbcreate and sqlscript treat an existing schema and which exception each
 * bad setting or component raises. start records the settings and runs an empty first request to
 * trigger the start, so a start error comes back as that request's exception. db registers an H2
 * datasource and opens a direct JDBC connection to the same database, which rows and columns use
 * to prepare or inspect tables apart from the ORM.
 */
package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.hibernate.HibernateConfiguration.CFCLocationNotFoundException;
import coldfusion.orm.hibernate.HibernateConfiguration.ConfigNotFoundException;
import coldfusion.orm.hibernate.HibernateConfiguration.DatasourceNotFoundException;
import coldfusion.orm.hibernate.HibernateConfiguration.DatasourceUndefinedException;
import coldfusion.orm.hibernate.HibernateConfiguration.DuplicateEntityNameException;
import coldfusion.orm.hibernate.HibernateConfiguration.ScriptImportException;
import coldfusion.orm.mapping.CFPropertyBinder;
import coldfusion.orm.mapping.CFPropertyBinder.AttributeValidationException;
import coldfusion.orm.mapping.CFPropertyBinder.PropertyAttributeMissingException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;
import coldfusion.util.RB;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Where the mapping comes from at ORM start, dbcreate and sqlscript, and the start and validation errors. */
class MappingStartTest {
	/**
	 * Set once in startHost and shared by all tests; each test reaches it from inside requests of
	 * the applications it starts.
	 */
	static ORMService orm;

	@BeforeAll
	static void startHost() throws Exception {
		orm = StandInHost.start();
	}

	/** A copy of the fixture folder (under src/test/resources), so that saved mappings stay out of the sources. */
	static File copy(String folder) throws Exception {
		// The temporary directory is created under target with the prefix ms, so each call gets a
		// new empty root.
		Path from = Path.of("src/test/resources", folder), to = Files.createTempDirectory(Path.of("target"), "ms");
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk visits a directory before its contents, so copying a directory first
			// creates the empty folder its files go into. The source root maps to the new temp
			// directory itself, still empty at that point, which REPLACE_EXISTING lets the copy
			// replace.
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		return to.toFile();
	}

	/**
	 * Registers the datasource with the host and returns a separate connection to the same named
	 * in-memory database; DB_CLOSE_DELAY=-1 keeps that database alive when no connection is open,
	 * so the ORM and the test see the same tables.
	 */
	static Connection db(String name) throws Exception {
		StandInHost.addDatasource(name, "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
		return DriverManager.getConnection("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
	}

	/**
	 * Binds values to the ? placeholders in order, starting at index 1, and returns the first
	 * column of each row as a string.
	 */
	static List<String> rows(Connection c, String sql, Object... values) throws Exception {
		List<String> rows = new ArrayList<>();
		try (PreparedStatement st = c.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				st.setObject(i + 1, values[i]);
			// For DDL, inserts and deletes, execute returns false, rs stays null and the list
			// comes back empty, so one helper both prepares schemas and reads them.
			for (ResultSet rs = st.execute() ? st.getResultSet() : null; rs != null && rs.next();)
				rows.add(rs.getString(1));
		}
		return rows;
	}

	/** Starts the application in its first request; returns the start error or null. */
	static RuntimeException start(String app, File root, String datasource, Map<String, Object> ormsettings) {
		// startApplication only records the settings; the ORM start happens in the first request,
		// so a configuration error is thrown from it and returned here instead of failing the
		// test.
		StandInHost.startApplication(app, root, struct("ormenabled", true, "datasource", datasource, "ormsettings", ormsettings));
		try {
			StandInHost.request(app, () -> null);
			return null;
		} catch (RuntimeException e) {
			return e;
		}
	}

	static List<String> columns(Connection c) throws Exception {
		// Every column of the PUBLIC schema as TABLE.COLUMN, sorted, for example HAND_GIFT.LBL, so
		// a whole schema compares as one list.
		return rows(c, "select table_name || '.' || column_name from information_schema.columns where table_schema = ? order by 1", "PUBLIC");
	}

	@Test
	void savesTheGeneratedMappingBesideTheComponent() throws Exception {
		// Works on a copy, because savemapping writes Toy.hbmxml into the model folder.
		File root = copy("mapstart/gen");
		Connection c = db("ms_save");
		assertNull(start("ms_save", root, "ms_save", struct("cfclocation", "model", "dbcreate", "dropcreate", "savemapping", true)));
		String saved = Files.readString(root.toPath().resolve("model/Toy.hbmxml"));
		// The saved file must be a full mapping document, with the Hibernate 3.0 DTD identifier
		// and the name column at length 30; on failure the whole file is shown.
		assertTrue(saved.contains("-//Hibernate/Hibernate Mapping DTD 3.0//EN") && saved.contains("<column length=\"30\" name=\"name\"/>"), saved);
		// Saving a Toy and reading its row over JDBC shows that the table built by dropcreate
		// matches the mapping that was saved.
		StandInHost.request("ms_save", () -> orm.entitySave(orm.entityNew("Toy", struct("id", "t1", "name", "kite")), false));
		assertEquals(List.of("kite"), rows(c, "select name from TOY"));
	}

	@Test
	void usesHandWrittenMappingsAndTheOrmconfigFile() throws Exception {
		// Used straight from the sources, since neither application here sets savemapping.
		File root = new File("src/test/resources/mapstart/hand");
		Connection scanned = db("ms_hand"), listed = db("ms_conf");
		// ms_hand scans the model folder for mapping files, while ms_conf starts the same folder
		// with hib.cfg.xml and autogenmap off, so only what that file lists is mapped.
		assertNull(start("ms_hand", root, "ms_hand", struct("cfclocation", "model", "dbcreate", "dropcreate")));
		assertNull(start("ms_conf", root, "ms_conf", struct("cfclocation", "model", "dbcreate", "dropcreate", "ormconfig", "hib.cfg.xml",
				"autogenmap", false)));
		for (String app : List.of("ms_hand", "ms_conf"))
			StandInHost.request(app, () -> {
				TemplateProxy wrap = StandInHost.newInstance("model.Wrap");
				wrap.call("setPaper", "red");
				// The Wrap instance is stored in the gift's own table as HAND_GIFT.PAPER, as the
				// columns and the concat query below show.
				orm.entitySave(orm.entityNew("Gift", struct("id", 1, "label", "bow", "wrap", wrap)), false);
			});
		List<String> giftColumns = List.of("HAND_GIFT.ID", "HAND_GIFT.LBL", "HAND_GIFT.PAPER", "HAND_GIFT.TAG_TEXT");
		// Only the scanned application also maps the OTHER table. The label property is stored in
		// LBL, a column name that comes from the hand-written mapping.
		assertEquals(Stream.concat(giftColumns.stream(), Stream.of("OTHER.ID")).toList(), columns(scanned));
		assertEquals(giftColumns, columns(listed));
		assertEquals(List.of("bow red"), rows(listed, "select concat_ws(' ', LBL, PAPER) from HAND_GIFT"));
		assertEquals("red", StandInHost.request("ms_hand", () -> ((TemplateProxy) ((TemplateProxy) orm.entityLoadByPK("Gift", 1)).call("getWrap")).call("getPaper")));
		// A setting from the ormconfig file reaches the session factory, which must report a JDBC
		// batch size of 7.
		assertEquals(7, StandInHost.request("ms_conf",
				() -> ((SessionFactoryImplementor) orm.getSessionFactory()).getSessionFactoryOptions().getJdbcBatchSize()));
	}

	@Test
	void takesTypesKeysAndPropertiesFromTheDatabase() throws Exception {
		Connection c = db("ms_db");
		// The tables exist before the start and dbcreate is none, so the mapping must fit this
		// schema as it stands, including the OWNER_REF foreign key to OWNERS.
		rows(c, "create table OWNERS (OID int primary key, FULLNAME varchar(40))");
		rows(c, "create table PETS (PETID bigint primary key, NAME varchar(30), WEIGHT decimal(5,2), OWNER_REF int references OWNERS(OID))");
		rows(c, "insert into OWNERS values (?, ?)", 1, "Ann");
		assertNull(start("ms_db", new File("src/test/resources/mapstart/db"), "ms_db", struct("cfclocation", "model", "dbcreate", "none")));
		StandInHost.request("ms_db", () -> {
			// petId is a Long and weight a BigDecimal, to match the BIGINT key and the
			// decimal(5,2) column.
			TemplateProxy pet = (TemplateProxy) orm.entityNew("Pet", struct("petId", 7L, "name", "Rex", "weight", new BigDecimal("12.5")));
			// entityLoad with an id and true yields a single Owner, 1, which becomes the pet's
			// owner.
			pet.call("setOwner", orm.entityLoad("Owner", 1, true));
			orm.entitySave(pet, false);
		});
		// The weight 12.5 is stored as 12.50 because the column has scale 2.
		assertEquals(List.of("7 Rex 12.50 1"), rows(c, "select concat_ws(' ', PETID, NAME, WEIGHT, OWNER_REF) from PETS"));
		// The result is cast to one Object[] row: the key comes back as a Long, the weight as a
		// decimal, and the column name FULLNAME serves as the property name.
		assertEquals(List.of(7L, new BigDecimal("12.50"), "Ann"), StandInHost.request("ms_db", () -> List.of((Object[]) orm.executeQuery(
				"select p.petId, p.weight, o.FULLNAME from Pet p join p.owner o", null, true, null))));
	}

	@Test
	void componentWithoutPropertiesAnswersTheAccessorsOfThoseFromTheDatabase() throws Exception {
		Connection c = db("ms_gizmo");
		// GIZMO and its row exist before the start. With useDBForMapping, a component that
		// declares no properties takes LABEL and PRICE from the table.
		rows(c, "create table GIZMO (GID integer primary key, LABEL varchar(20), PRICE decimal(6,2))");
		rows(c, "insert into GIZMO values (?, ?, ?)", 10, "knob", new BigDecimal("2.50"));
		assertNull(start("ms_gizmo", new File("src/test/resources/mapstart/dbonly"), "ms_gizmo",
				struct("cfclocation", "model", "dbcreate", "none", "useDBForMapping", true)));
		StandInHost.request("ms_gizmo", () -> {
			assertEquals("knob", ((TemplateProxy) orm.entityLoadByPK("Gizmo", 10)).call("getLabel"));
			TemplateProxy dial = StandInHost.newInstance("model.Gizmo");
			// setGid, setLabel and setPrice are answered although the component declares none of
			// them; they follow the table's columns.
			dial.call("setGid", 11);
			dial.call("setLabel", "dial");
			dial.call("setPrice", new BigDecimal("4.25"));
			orm.entitySave(dial, false);
		});
		assertEquals(List.of("dial 4.25"), rows(c, "select concat_ws(' ', LABEL, PRICE) from GIZMO where GID = ?", 11));
	}

	@Test
	void appliesDbcreateAndRunsTheScriptAfterACreate() throws Exception {
		File root = new File("src/test/resources/mapstart/gen");
		Connection c = db("ms_dbc");
		// TOY starts with only an ID column and the row t1, while the model also maps a name.
		// useDBForMapping is off, so the mapping comes from the component and each dbcreate option
		// shows in the columns.
		rows(c, "create table TOY (ID varchar(10) primary key)");
		rows(c, "insert into TOY values (?)", "t1");
		Map<String, Object> settings = struct("cfclocation", "model", "sqlscript", "seed.sql", "useDBForMapping", false);
		List<Object> seen = new ArrayList<>();
		// The options run in this order against one database, each on what the previous one left:
		// none changes nothing, update adds TOY.NAME and keeps t1, and dropcreate rebuilds the
		// table so that only row 100 is left. The script is set each time, but it shows its effect
		// only after dropcreate.
		for (String option : List.of("none", "update", "dropcreate")) {
			settings.put("dbcreate", option);
			assertNull(start("ms_" + option, root, "ms_dbc", settings));
			// Each application is stopped before the next one starts, so the session check below
			// sees only what stayed open.
			StandInHost.stopApplication("ms_" + option);
			seen.add(columns(c) + " " + rows(c, "select id from TOY order by id"));
		}
		assertEquals(List.of("[TOY.ID] [t1]", "[TOY.ID, TOY.NAME] [t1]", "[TOY.ID, TOY.NAME] [100]"), seen);
		// Only this test's own JDBC connection may remain, so each stopped application must have
		// closed every connection it opened to the database.
		assertEquals(List.of("1"), rows(c, "select count(*) from information_schema.sessions"), "only this test's connection is left open");
		Connection fresh = db("ms_dbc2");
		// A new database with create and bad.sql. Its fourth line names a column nome that TOY
		// lacks, so the start fails with the file, the line number and the statement, leading
		// space included.
		settings.putAll(struct("dbcreate", "create", "sqlscript", "bad.sql"));
		ScriptImportException e = (ScriptImportException) start("ms_create", root, "ms_dbc2", settings);
		assertEquals(List.of("bad.sql", 4, " insert into TOY (id, nome) values (101, 'x')"), List.of(e.file, e.lineNo, e.sql));
		// Lines before the failing one stay applied: the seeded row is in TOY although the start
		// failed.
		assertEquals(List.of("seeded"), rows(fresh, "select name from TOY"));
	}

	@Test
	void refusesToStartWithoutItsDatasourceLocationConfigOrTableOrWithTwoEqualEntityNames() throws Exception {
		File err = new File("src/test/resources/mapstart/err");
		db("ms_err");
		// With no datasource given, the start reports that none is defined.
		assertTrue(start("ms_undef", err, null, struct("cfclocation", "dup")) instanceof DatasourceUndefinedException);
		// A datasource name that was never registered is reported by that name.
		assertEquals("ms_nowhere", ((DatasourceNotFoundException) start("ms_unknown", err, "ms_nowhere", struct())).datasource);
		// The cfclocation is resolved against the application root and reported as an absolute
		// path.
		assertEquals(new File(err, "nothere").getAbsolutePath(),
				((CFCLocationNotFoundException) start("ms_loc", err, "ms_err", struct("cfclocation", "nothere"))).path);
		// A missing ormconfig file is reported with its name as given.
		assertEquals("none.xml", ((ConfigNotFoundException) start("ms_conf0", err, "ms_err", struct("ormconfig", "none.xml"))).file);
		DuplicateEntityNameException dup = (DuplicateEntityNameException) start("ms_dup", err, "ms_err",
				struct("cfclocation", "dup", "dbcreate", "dropcreate"));
		// Components dup.A and dup.B both declare the entity name Same. Which one is cfc1 is not
		// fixed, so the pair is compared as a set.
		assertEquals(List.of("Same", Set.of("dup.A", "dup.B")), List.of(dup.entityName, Set.of(dup.cfc1, dup.cfc2)));
		// With dbcreate none, the table GHOST declared by notable.Bad must already exist; it does
		// not, and the message names both the table and the component.
		assertEquals("Table GHOST of component notable.Bad was not found in the database.",
				start("ms_notable", err, "ms_err", struct("cfclocation", "notable", "dbcreate", "none")).getMessage());
		// skipCFCWithError lets the start go past a faulty component: Good is mapped, Bad is left
		// out, and getCFCName returns null for Bad.
		assertNull(start("ms_skip", err, "ms_err", struct("cfclocation", "skip", "dbcreate", "dropcreate", "skipCFCWithError", true)));
		assertEquals(Arrays.asList("skip.Good", null),
				StandInHost.request("ms_skip", () -> Arrays.asList(orm.getCFCName("Good"), orm.getCFCName("Bad"))));
	}

	@Test
	void reportsInvalidAndMissingAttributesOfAComponent() throws Exception {
		File err = new File("src/test/resources/mapstart/err");
		db("ms_err");
		// folder, message key and its arguments before the component; without a key: the missing attribute and its property
		String[][] cases = { { "fieldtype", "invalidFieldType", "bogus", "x" }, { "cascade", "invalidCascade", "explode", "t" },
				{ "fetch", "invalidFetch", "sometimes", "t" }, { "lazy", "invalidLazy", "maybe", "t" }, { "cacheuse", "invalidCacheUse", "forever" },
				{ "relcacheuse", "invalidCacheUseRelation", "forever", "t" }, { "colcacheuse", "invalidCacheUseRelation", "forever", "t" },
				{ "optimisticlock", "invalidOptimisticLock", "sometimes" },
				{ "generated", "invalidGenerated", "sometimes", "x" }, { "notpersistent", "targetNotPersistent", "shared.Plain", "t" },
				{ "cfc", null, "cfc", "t" }, { "linktable", null, "linkTable", "t" }, { "structkeycolumn", null, "structKeyColumn", "t" },
				{ "sequence", null, "sequence", "id" }, { "fkcolumn", null, "fkcolumn", "t" }, { "elementcolumn", null, "elementColumn", "t" } };
		// Each case starts its own application over the folder named by the case, against the
		// shared ms_err database; the error must name the component folder.Bad.
		for (String[] c : cases) {
			RuntimeException e = start("ms_" + c[0], err, "ms_err", struct("cfclocation", c[0], "dbcreate", "dropcreate"));
			// The expected arguments are the case's values after the key, followed by the
			// component name, for example bogus, x, fieldtype.Bad.
			List<String> args = new ArrayList<>(Arrays.asList(c).subList(2, c.length));
			args.add(c[0] + ".Bad");
			// A null key marks a missing attribute, checked through the exception's attribute,
			// property and component fields, for example cfc, t, cfc.Bad. Otherwise the expected
			// message is built from CFPropertyBinder's resource bundle with the same arguments, so
			// the test follows the bundle's text.
			if (c[1] == null) {
				PropertyAttributeMissingException missing = (PropertyAttributeMissingException) e;
				assertEquals(args, List.of(missing.attributeName, missing.propertyName, missing.cfcName));
			} else
				assertEquals(RB.getString(CFPropertyBinder.class, c[1], args.toArray()), ((AttributeValidationException) e).getMessage(),
						c[0]);
		}
	}
}
