package coldfusion.orm;

import coldfusion.filter.FusionContext;
import coldfusion.orm.hibernate.HibernateProvider;

/**
 * Entry point to the ORM implementation. A single default provider (Hibernate-based) is created by
 * init() and serves every application; per-application state lives in its configuration manager.
 */
public abstract class ORMProvider {

    private static volatile ORMProvider defaultProvider;

    public ORMProvider() {
    }

    /**
     * Creates the default provider once. Later calls keep the existing one.
     */
    public static synchronized void init() {
        if (defaultProvider == null) {
            defaultProvider = new HibernateProvider();
        }
    }

    /**
     * The default provider; null until init() has run.
     */
    public static ORMProvider getDefault() {
        return defaultProvider;
    }

    public abstract ConfigManager getConfigManager();

    public abstract PersistenceManager getPersistenceManager(ORMConfiguration config);

    public abstract void reloadORMForApplication(String applicationName);

    /**
     * The ORM configuration of the application of the current request. Null outside a request or
     * when the application has no ORM.
     */
    public ORMConfiguration getCurrentConfiguration() {
        FusionContext context = FusionContext.getCurrent();
        if (context == null) {
            return null;
        }
        String appName = context.getApplicationName();
        if (appName == null) {
            return null;
        }
        return getConfigManager().getConfiguration(appName);
    }

    /**
     * The persistence manager of the current application's configuration, or null when there is
     * none.
     */
    public PersistenceManager getCurrentPersistenceManager() {
        ORMConfiguration config = getCurrentConfiguration();
        return config == null ? null : getPersistenceManager(config);
    }
}
