// Stand-in for the host application server's own part (the driver for the example and the tests):
// starts the plug-in in Felix, runs applications, requests and transactions.
package coldfusion.server;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.orm.activator.Activator;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.RequestEventListener;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.runtime.UDFMethod;
import coldfusion.sql.DataSrcImpl;
import coldfusion.tagext.sql.TransactionTag;
import coldfusion.thread.CFThreadEventListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

public final class StandInHost {
	private static Felix felix;
	private static File storage;
	private static Activator activator;
	private static volatile ORMService orm;
	private static final Map<String, App> apps = new ConcurrentHashMap<>();

	private static final class App {
		final ApplicationScope scope;
		final String root;
		final Map<String, String> mappings = new LinkedHashMap<>();
		volatile boolean started;

		App(ApplicationScope scope, String root) {
			this.scope = scope;
			this.root = root;
		}
	}

	private StandInHost() {
	}

	/** Starts Felix, the plug-in's activator, and inits the ORM service found in the registry. */
	public static synchronized ORMService start() throws Exception {
		if (felix != null)
			return orm;
		storage = Files.createTempDirectory("standin-felix").toFile();
		Map<String, Object> config = new HashMap<>();
		config.put(Constants.FRAMEWORK_STORAGE, storage.getAbsolutePath());
		config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		felix = new Felix(config);
		felix.start();
		BundleContext ctx = felix.getBundleContext();
		activator = new Activator();
		activator.start(ctx);
		ServiceReference<?> ref = ctx.getServiceReference(ORMService.class.getName());
		if (ref == null)
			throw new IllegalStateException("The plug-in registered no ORM service.");
		ORMService service = (ORMService) ctx.getService(ref);
		service.init();
		orm = service;
		return orm;
	}

	/** Stops every started application, the plug-in and Felix. */
	public static synchronized void stop() throws Exception {
		if (felix == null)
			return;
		for (String name : new ArrayList<>(apps.keySet()))
			stopApplication(apps.get(name).scope.getName());
		try {
			activator.stop(felix.getBundleContext());
		} finally {
			orm = null;
			felix.stop();
			felix.waitForStop(10000);
			felix = null;
			try (Stream<java.nio.file.Path> files = Files.walk(storage.toPath())) {
				files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			} catch (IOException e) {
				// temporary folder left behind
			}
		}
	}

	/** The ORM service of the started plug-in, or null. */
	public static ORMService orm() {
		return orm;
	}

	public static void addDatasource(String name, String jdbcUrl, String user, String password) {
		DataSrcImpl.register(name, jdbcUrl, user, password);
	}

	/** Gives a function of a component (dotted name, e.g. "model.Artist") a Java body. */
	public static void registerFunction(String componentName, String functionName, UDFMethod fn) {
		TemplateProxyFactory.registerFunction(componentName, functionName, fn);
	}

	/**
	 * Registers an application; settings as an Application.cfc gives them (ormenabled, datasource,
	 * ormsettings, mappings: logical path -> folder, relative to root when not absolute). It
	 * starts inside its first request.
	 */
	public static ApplicationScope startApplication(String name, File root, Map settings) {
		ApplicationScope scope = new ApplicationScope(name, settings);
		App app = new App(scope, root.getAbsolutePath());
		Object mappings = scope.getApplicationSettingsMap().get("mappings");
		if (mappings instanceof Map)
			for (Map.Entry<?, ?> e : ((Map<?, ?>) mappings).entrySet()) {
				String logical = "/" + String.valueOf(e.getKey()).replace('\\', '/').replaceAll("^/+|/+$", "");
				File dir = new File(String.valueOf(e.getValue()));
				app.mappings.put(logical, (dir.isAbsolute() ? dir : new File(root, dir.getPath())).getAbsolutePath());
			}
		apps.put(name.toLowerCase(Locale.ROOT), app);
		ApplicationScopeTracker.add(scope);
		return scope;
	}

	/**
	 * Runs body as a request of the application: binds a FusionContext (starting the application
	 * first if needed), fires request start / page-request start, runs body, fires page-request
	 * end (with body's error or null) and request end, unbinds. Rethrows body's error
	 * (RuntimeExceptions and Errors as they are, other exceptions wrapped).
	 */
	public static <T> T request(String appName, Callable<T> body) {
		App app = apps.get(appName.toLowerCase(Locale.ROOT));
		if (app == null)
			throw new IllegalArgumentException("No application " + appName + " was started.");
		FusionContext previous = FusionContext.getCurrent();
		FusionContext.setCurrent(new FusionContext(app.scope.getName(), app.root, app.mappings));
		boolean requestStarted = false;
		Throwable error = null;
		T result = null;
		try {
			if (!app.started) {
				synchronized (app) {
					if (!app.started) {
						app.started = true;
						for (ApplicationEventListener l : EventListeners.getApplicationEventListeners())
							l.beforeApplicationStart(app.scope);
						for (ApplicationEventListener l : EventListeners.getApplicationEventListeners())
							l.onApplicationStart(app.scope);
					}
				}
			}
			requestStarted = true;
			// listeners are read at each event: one added during the request hears its end
			for (RequestEventListener l : EventListeners.getRequestEventListeners())
				l.onRequestStart();
			for (RequestEventListener l : EventListeners.getRequestEventListeners())
				l.onPageRequestStart();
			result = body.call();
		} catch (Throwable t) {
			error = t;
		} finally {
			try {
				if (requestStarted) {
					for (RequestEventListener l : EventListeners.getRequestEventListeners())
						l.onPageRequestEnd(error);
					for (RequestEventListener l : EventListeners.getRequestEventListeners())
						l.onRequestEnd();
				}
			} catch (Throwable t) {
				if (error == null)
					error = t;
				else
					error.addSuppressed(t);
			} finally {
				FusionContext.setCurrent(previous);
			}
		}
		if (error != null)
			throw unchecked(error);
		return result;
	}

	/** RuntimeExceptions and Errors as they are, other Throwables wrapped. */
	private static RuntimeException unchecked(Throwable error) {
		if (error instanceof Error)
			throw (Error) error;
		return error instanceof RuntimeException ? (RuntimeException) error : new RuntimeException(error);
	}

	public static void request(String appName, Runnable body) {
		request(appName, () -> {
			body.run();
			return null;
		});
	}

	/**
	 * Runs body in a transaction on datasource (null: the application's default datasource):
	 * begin, body, commit, end; on an error rollback and end, then rethrow.
	 */
	public static <T> T transaction(String datasource, Callable<T> body) {
		FusionContext ctx = FusionContext.getCurrent();
		ApplicationScope scope = ctx == null ? null : ApplicationScopeTracker.getApplicationScope(ctx.getApplicationName());
		Object defaultDs = scope == null ? null : scope.getApplicationSettingsMap().get("datasource");
		TransactionTag tx;
		try {
			tx = TransactionTag.begin(datasource, defaultDs == null ? null : defaultDs.toString());
		} catch (Exception e) {
			throw unchecked(e);
		}
		Throwable error = null;
		T result = null;
		try {
			result = body.call();
			tx.commit();
		} catch (Throwable t) {
			error = t;
			try {
				tx.rollback();
			} catch (Throwable t2) {
				error.addSuppressed(t2);
			}
		} finally {
			try {
				tx.end();
			} catch (Throwable t) {
				if (error == null)
					error = t;
				else
					error.addSuppressed(t);
			}
		}
		if (error != null)
			throw unchecked(error);
		return result;
	}

	public static void transaction(String datasource, Runnable body) {
		transaction(datasource, () -> {
			body.run();
			return null;
		});
	}

	/** Fires beforeApplicationStop / onApplicationStop (in a request context) and forgets the application. */
	public static void stopApplication(String appName) {
		App app = apps.remove(appName.toLowerCase(Locale.ROOT));
		if (app == null)
			return;
		if (app.started) {
			FusionContext previous = FusionContext.getCurrent();
			FusionContext.setCurrent(new FusionContext(app.scope.getName(), app.root, app.mappings));
			try {
				for (ApplicationEventListener l : EventListeners.getApplicationEventListeners())
					l.beforeApplicationStop(app.scope);
				for (ApplicationEventListener l : EventListeners.getApplicationEventListeners())
					l.onApplicationStop(app.scope);
			} finally {
				FusionContext.setCurrent(previous);
				ApplicationScopeTracker.remove(app.scope.getName());
			}
		} else {
			ApplicationScopeTracker.remove(app.scope.getName());
		}
	}

	/**
	 * Runs body in a new thread of the current request's application (as a cfthread: its own
	 * FusionContext, onCFThreadStart, body, onCFThreadEnd with the error or null). Returns the
	 * started thread; join it to wait.
	 */
	public static Thread thread(Runnable body) {
		FusionContext parent = FusionContext.getCurrent();
		if (parent == null)
			throw new IllegalStateException("thread needs a request.");
		Thread t = new Thread(() -> {
			FusionContext.setCurrent(new FusionContext(parent.getApplicationName(), parent.getApplicationPath(),
					parent.getApplicationCustomMappings()));
			Throwable error = null;
			try {
				for (CFThreadEventListener l : EventListeners.getCFThreadEventListeners())
					l.onCFThreadStart();
				body.run();
			} catch (Throwable e) {
				error = e;
			} finally {
				try {
					for (CFThreadEventListener l : EventListeners.getCFThreadEventListeners())
						l.onCFThreadEnd(error);
				} finally {
					FusionContext.setCurrent(null);
				}
			}
		});
		t.start();
		return t;
	}

	/** A new instance of a component, for application code inside a request. */
	public static TemplateProxy newInstance(String componentName) {
		FusionContext ctx = FusionContext.getCurrent();
		if (ctx == null)
			throw new IllegalStateException("newInstance needs a request.");
		return (TemplateProxy) ComponentProxyFactory.getProxy(componentName, ctx.pageContext, null, null);
	}
}
