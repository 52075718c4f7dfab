/*
 * Runs one ORM application end to end: the host starts, an in-memory H2 datasource is registered,
 * and an ORM-enabled application starts over the firstpath folder with dbCreate set to dropcreate.
 * One request builds a Person from a struct and saves it. A second request loads every Person,
 * which works only if the first request's save reached the database.
 */
package coldfusion.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Plug-in and application start, save in one request, load in the next. */
class FirstPathTest {

	@Test
	void savesInOneRequestAndLoadsInTheNext() throws Exception {
		ORMService orm = StandInHost.start();
		assertTrue(orm instanceof ORMServiceImpl);
		StandInHost.addDatasource("firstpath", "jdbc:h2:mem:firstpath;DB_CLOSE_DELAY=-1", "sa", "");
		Map<String, Object> ormSettings = new HashMap<>();
		ormSettings.put("dbCreate", "dropcreate");
		Map<String, Object> settings = new HashMap<>();
		settings.put("ormenabled", true);
		settings.put("datasource", "firstpath");
		settings.put("ormsettings", ormSettings);
		StandInHost.startApplication("firstpath", new File("src/test/resources/firstpath"), settings);

		StandInHost.request("firstpath", () -> {
			Map<String, Object> values = new HashMap<>();
			values.put("name", "Ada");
			values.put("age", "36");
			orm.entitySave(orm.entityNew("Person", values), false);
		});
		List<?> people = StandInHost.request("firstpath", () -> orm.entityLoad("Person"));

		assertEquals(1, people.size());
		TemplateProxy ada = (TemplateProxy) people.get(0);
		assertEquals("Ada", ada.call("getName"));
		// The age went in as the string "36" and comes back as the integer 36, so it is converted
		// between save and load.
		assertEquals(36, ada.call("getAge"));
		StandInHost.stopApplication("firstpath");
	}
}
