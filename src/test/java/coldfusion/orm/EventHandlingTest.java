/*
 * Checks the ORM event callbacks by recording each call in the shared log list. Setup registers,
 * for eight entity events, a function on model.Note and a function on the EventLog handler, plus
 * the flush callbacks on EventLog, then starts three applications on the same events folder: one
 * with EventLog as eventHandler, one with only eventHandling on, and one with neither. Tests drain
 * the log with take before and after an action and compare the calls in order. The log is static
 * and shared by all tests, so each test drains it before it reads results.
 */
package coldfusion.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coldfusion.orm.hibernate.HibernateEventHandler.InstantiationException;
import coldfusion.orm.hibernate.HibernateEventHandler.InvalidInterceptorException;
import coldfusion.orm.hibernate.HibernateSessionException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Event handling: model.Note's event functions and the handler EventLog append to a log. Note's preInsert
 * sets state "new" (and throws for the title "boom"), preUpdate sets "edited", preDelete vetoes
 * the title "keep".
 */
class EventHandlingTest {
	/**
	 * A plain static list; take copies and clears it between steps.
	 */
	static final List<String> log = new ArrayList<>();
	static ORMService orm;

	@BeforeAll
	static void start() throws Exception {
		orm = StandInHost.start();
		for (String e : new String[] { "preInsert", "postInsert", "preUpdate", "postUpdate", "preDelete", "postDelete", "preLoad", "postLoad" }) {
			StandInHost.registerFunction("model.Note", e, UDFMethod.of(e, (self, a) -> {
				// A Note function logs the TITLE entry of its argument map when it gets one, as it
				// does in preUpdate; the upper-case key is what that map is read with.
				log.add("note." + e + (a.length > 0 ? " " + ((Map<?, ?>) a[0]).get("TITLE") : ""));
				Object title = self.call("getTitle");
				if (e.equals("preInsert") && "boom".equals(title))
					throw new IllegalStateException("no boom");
				// Only preInsert and preUpdate set state, to "new" and "edited"; the preDelete
				// function changes nothing.
				if (e.startsWith("pre") && !e.equals("preDelete"))
					self.call("setState", e.equals("preInsert") ? "new" : "edited");
				// The return value is true only for preDelete on the title "keep", which vetoes
				// that delete.
				return e.equals("preDelete") && "keep".equals(title);
			}));
			// Handler functions log the "title" entry of their second argument when they get two
			// arguments, for example in preUpdate.
			StandInHost.registerFunction("EventLog", e, UDFMethod.of(e, (self, a) -> log("app." + e + (a.length > 1 ? " " + ((Map<?, ?>) a[1]).get("title") : ""))));
		}
		for (String e : new String[] { "preFlush", "postFlush" })
			StandInHost.registerFunction("EventLog", e, UDFMethod.of(e, (self, a) -> log("app." + e + " " + ((List<?>) a[0]).size())));
		app("events", Map.of("eventHandler", "EventLog"));
		app("eventsown", Map.of("eventHandling", true));
		app("eventsoff", Map.of());
	}

	static Object log(String event) {
		log.add(event);
		return null;
	}

	static void app(String name, Map<String, Object> settings) {
		// The settings are copied into a HashMap because Map.of maps are immutable and dbcreate
		// has to be added.
		Map<String, Object> ormSettings = new HashMap<>(settings);
		ormSettings.put("dbcreate", "dropcreate");
		StandInHost.addDatasource(name, "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "");
		StandInHost.startApplication(name, new File("src/test/resources/events"),
				Map.of("ormenabled", true, "datasource", name, "ormsettings", ormSettings));
	}

	/** Saves a note with title in its own request; returns its id. */
	static Object save(String app, String title) {
		return StandInHost.request(app, () -> {
			TemplateProxy note = (TemplateProxy) orm.entityNew("Note", Map.of("title", title));
			orm.entitySave(note, false);
			return note.call("getId");
		});
	}

	static List<String> take() {
		List<String> taken = new ArrayList<>(log);
		log.clear();
		return taken;
	}

	static Object state(String app, Object id) {
		// The true flag returns a single value: the state column, or null when the row is gone.
		return StandInHost.request(app, () -> orm.executeQuery("select state from Note where id = ?", List.of(id), true));
	}

	@Test
	void runsEntityAndHandlerEventsOnSaveAndLoad() {
		take();
		Object id = save("events", "a");
		// For each event the Note function runs before the handler, and preFlush comes between the
		// pre and post insert events.
		assertEquals(List.of("note.preInsert", "app.preInsert", "app.preFlush 1", "note.postInsert", "app.postInsert", "app.postFlush 1"), take());
		StandInHost.request("events", () -> orm.entityLoadByPK("Note", id));
		assertEquals(List.of("note.preLoad", "app.preLoad", "note.postLoad", "app.postLoad", "app.preFlush 1", "app.postFlush 1"), take());
	}

	@Test
	void updateAndDeleteRunTheEntityMethodThenTheHandler() {
		Object id = save("events", "b");
		take();
		StandInHost.request("events", () -> ((TemplateProxy) orm.entityLoadByPK("Note", id)).call("setTitle", "c"));
		// after the four load events
		assertEquals(List.of("app.preFlush 1", "note.preUpdate b", "app.preUpdate b", "note.postUpdate", "app.postUpdate", "app.postFlush 1"), take().subList(4, 10));
		StandInHost.request("events", () -> orm.entityDelete(orm.entityLoadByPK("Note", id)));
		// After the delete, postFlush reports a list of size 0.
		assertEquals(List.of("app.preFlush 1", "note.preDelete", "app.preDelete", "note.postDelete", "app.postDelete", "app.postFlush 0"), take().subList(4, 10));
		assertEquals(null, state("events", id));
	}

	@Test
	void preDeleteReturningTrueVetoesTheDeleteAndSkipsTheHandler() {
		Object id = save("events", "keep");
		take();
		StandInHost.request("events", () -> orm.entityDelete(orm.entityLoadByPK("Note", id)));
		List<String> events = take();
		assertTrue(events.contains("note.preDelete") && !events.contains("app.preDelete"), events.toString());
		// The vetoed row remains, still carrying the state "new" set by preInsert.
		assertEquals("new", state("events", id));
	}

	@Test
	void valuesChangedInPreInsertAndPreUpdateAreWrittenWhenEventHandlingIsOn() {
		Object id = save("events", "d");
		assertEquals("new", state("events", id));
		StandInHost.request("events", () -> ((TemplateProxy) orm.entityLoadByPK("Note", id)).call("setTitle", "e"));
		// The value that preUpdate set is written, so the row now reads "edited".
		assertEquals("edited", state("events", id));
		take();
		// With only eventHandling on, the Note functions run but no handler does; with it off,
		// preInsert never runs, so state stays null and nothing is logged.
		assertEquals("new", state("eventsown", save("eventsown", "d")));
		assertEquals(List.of("note.preInsert", "note.postInsert"), take());
		assertEquals(null, state("eventsoff", save("eventsoff", "d")));
		assertEquals(List.of(), take());
	}

	@Test
	void refusesBadHandlersAndFailsTheSaveWhenAnEventThrows() {
		// Both applications share the "events" datasource; the bad handler surfaces only at their
		// first request, as InstantiationException for "NoSuch" and InvalidInterceptorException
		// for "NotAHandler".
		for (String handler : new String[] { "NotAHandler", "NoSuch" }) {
			StandInHost.startApplication("events" + handler, new File("src/test/resources/events"),
					Map.of("ormenabled", true, "datasource", "events", "ormsettings", Map.of("eventHandler", handler)));
			assertEquals(handler.equals("NoSuch") ? InstantiationException.class : InvalidInterceptorException.class,
					assertThrows(RuntimeException.class, () -> StandInHost.request("events" + handler, () -> orm.entityLoad("Note")), handler).getClass());
		}
		// The exception thrown in preInsert comes back as a HibernateSessionException whose
		// message keeps "no boom", and the zero count shows that no row was saved.
		HibernateSessionException e = assertThrows(HibernateSessionException.class, () -> save("events", "boom"));
		assertTrue(e.getMessage().contains("no boom"), e.getMessage());
		assertEquals(0L, StandInHost.request("events", () -> orm.executeQuery("select count(*) from Note where title = ?", List.of("boom"), true)));
	}
}
