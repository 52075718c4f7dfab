/*
 * Wires Hibernate ORM into the application lifecycle by registering itself as an application and
 * request event listener when constructed. ORM for an application is set up when the application
 * starts, or on the first page request that finds no configuration, but only if the application's
 * ormenabled setting is true. Setup builds the session factory, exports the schema, builds search
 * metadata and creates a persistence manager for the configuration. Stopping or reloading an
 * application drops its search factory, removes its configuration, cleans up its manager and
 * closes the configuration, with per-application work serialized by locking on the
 * ApplicationScope.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ConfigManager;
import coldfusion.orm.ORMConfiguration;
import coldfusion.orm.ORMProvider;
import coldfusion.orm.PersistenceManager;
import coldfusion.runtime.ApplicationEventListener;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Cast;
import coldfusion.runtime.EventListeners;
import coldfusion.runtime.RequestEventListener;
import coldfusion.server.ORMSearchService;
import coldfusion.server.ServiceFactory;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The client class in main application to use hibernate ORM feature
 */
public class HibernateProvider extends ORMProvider implements ApplicationEventListener, RequestEventListener {

	/**
	 * Keyed by configuration object; the entry is removed in closeORMForApplication.
	 */
	private Map<ORMConfiguration, HibernatePersistenceManager> persistenceMgrMap;

	public HibernateProvider() {
		persistenceMgrMap = Collections.synchronizedMap(new HashMap<ORMConfiguration, HibernatePersistenceManager>());
		EventListeners.addApplicationEventListener(this);
		EventListeners.addRequestEventListener(this);
	}

	public void removeRequestEventListener() {
		EventListeners.removeRequestEventListener(this);
	}

	/**
	 * Double-checked: an unlocked lookup first, then a second lookup under the provider's lock, so
	 * only one manager is created per configuration.
	 */
	public PersistenceManager getPersistenceManager(ORMConfiguration config) {
		HibernatePersistenceManager persistenceManager = persistenceMgrMap.get(config);

		if (persistenceManager == null) {
			synchronized (this) {
				persistenceManager = persistenceMgrMap.get(config);
				if (persistenceManager == null) {
					persistenceManager = new HibernatePersistenceManager((HibernateConfiguration) config);
					persistenceMgrMap.put(config, persistenceManager);
				}
			}
		}
		return persistenceManager;
	}

	@Override
	public ConfigManager getConfigManager() {
		return ConfigurationManager.getInstance();
	}

	public void beforeApplicationStart(ApplicationScope app) {
		initializeORMForApplication(app);
	}

	public void onApplicationChange(ApplicationScope appScope) {
	}

	/**
	 * A null scope, or a missing or false ormenabled setting, gives false; the setting is
	 * converted with Cast._boolean.
	 */
	private boolean isORMEnabledForApplication(ApplicationScope appScope) {
		if (appScope != null) {
			Map appSetting = appScope.getApplicationSettingsMap();
			Object ormStr = appSetting.get("ormenabled");
			if (ormStr != null && Cast._boolean(ormStr)) {
				return true;
			}
		}

		return false;
	}

	public void onApplicationStart(ApplicationScope app) {
	}

	public void beforeApplicationStop(ApplicationScope app) {
	}

	/**
	 * Under a security manager, cleanup runs in a privileged block so it uses this code's
	 * permissions rather than the caller's.
	 */
	public void onApplicationStop(final ApplicationScope app) {
		if (System.getSecurityManager() == null) {
			closeORMForApplication(app);
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					closeORMForApplication(app);
					return null;
				}
			});
		}
	}

	public void onRequestStart() {
	}

	/**
	 * This unlocked check only avoids the work on most requests; initializeORMForApplication
	 * checks again under the application lock.
	 */
	public void onPageRequestStart() {
		FusionContext context = FusionContext.getCurrent();
		String appName = context.getApplicationName();
		ConfigurationManager configMgr = ConfigurationManager.getInstance();
		if(configMgr.getConfiguration(appName) == null) {
			ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
			if(isORMEnabledForApplication(appScope)) {
				initializeORMForApplication(appScope);
			}
		}
	}

	public void onPageRequestEnd(Throwable t) {
	}

	public void onRequestEnd() {
	}

	/**
	 * The search factory is removed before locking. With no configuration nothing more happens;
	 * otherwise the manager is cleaned up before the configuration is closed.
	 */
	private void closeORMForApplication(ApplicationScope app) {
		ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
		if (ormSearchService != null)
			ormSearchService.removeSearchFactory(app);

		ConfigurationManager configManager = ConfigurationManager.getInstance();
		synchronized (app) {

			HibernateConfiguration config = configManager.removeConfiguration(app.getName());

			if (config == null) {
				return;
			}

			HibernatePersistenceManager persistenceManager = persistenceMgrMap.remove(config);
			if (persistenceManager != null) {
				persistenceManager.cleanup();
			}

			config.close();
		}
	}

	private void initializeORMForApplication(ApplicationScope app) {
		if (isORMEnabledForApplication(app)) {
			FusionContext context = FusionContext.getCurrent();
			ConfigurationManager configMgr = ConfigurationManager.getInstance();
			// Checking again under the application lock keeps two threads from building the same
			// application's configuration.
			synchronized (app) {
				if(configMgr.getConfiguration(app.getName()) == null) {
					configMgr.initConfiguration(app.getName(), context.getApplicationPath());
					HibernateConfiguration config = configMgr.getConfiguration(app.getName());
					if (config != null) {
						try {
							config.buildSessionFactory();
							config.exportSchema();
							configMgr.buildSearchMetadata(app.getName());
							// Its manager registers the listener for request, transaction and thread ends.
							getPersistenceManager(config);
						} catch (RuntimeException e) {
							// On failure, everything set up so far is undone and the exception is
							// rethrown, so a later request can retry setup from scratch.
							config.close();
							configMgr.removeConfiguration(app.getName());
							ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
							if (ormSearchService != null)
								ormSearchService.removeSearchFactory(app);

							throw e;
						}
					}
				}
			}
		}
	}

	/**
	 * Synchronized on the provider so that two reloads never overlap.
	 */
	synchronized public void reloadORMForApplication(final String applicationName) {
		if (System.getSecurityManager() == null) {
			_reloadORMForApp(applicationName);
		} else {
			AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					_reloadORMForApp(applicationName);
					return null;
				}
			});
		}
	}

	/**
	 * An unknown application is a no-op. Close runs before init, and init succeeds only if ORM is
	 * still enabled for the application.
	 */
	private void _reloadORMForApp(String applicationName) {
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(applicationName);
		if (appScope == null)
			return;

		closeORMForApplication(appScope);
		initializeORMForApplication(appScope);
	}
}
