package coldfusion.orm;

import static coldfusion.orm.ExecuteQueryTest.struct;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import coldfusion.runtime.TemplateProxy;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.File;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

/**
 * A request whose only ORM call is ORMGetSession still has its session flushed and
 * closed at its end. Runs in a JVM of its own (the pom's first-session execution), as the
 * listener for request ends is static.
 */
class FirstSessionTest {

	@Test
	void firstRequestWithOnlyTheSessionIsFlushedAndClosed() throws Exception {
		ORMService orm = StandInHost.start();
		StandInHost.addDatasource("firstsession", "jdbc:h2:mem:firstsession;DB_CLOSE_DELAY=-1", "sa", "");
		StandInHost.startApplication("firstsession", new File("src/test/resources/firstpath"),
				struct("ormenabled", true, "datasource", "firstsession", "ormsettings", struct("dbcreate", "dropcreate")));

		Session session = StandInHost.request("firstsession", () -> {
			TemplateProxy ada = StandInHost.newInstance("model.Person");
			ada.call("setName", "Ada");
			Session s = (Session) orm.getSession();
			s.save("Person", ada);
			return s;
		});

		assertFalse(session.isOpen());
		assertEquals("Ada;", MappingTest.rows("firstsession", "select name from PERSON"));
		StandInHost.stopApplication("firstsession");
	}
}
