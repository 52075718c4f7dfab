package coldfusion.orm;

/**
 * Keeps one ORM configuration per application name.
 */
public interface ConfigManager {

    /**
     * Builds the configuration of an application from its settings, replacing any existing one.
     */
    void initConfiguration(String appName, String appLocation);

    void buildSearchMetadata(String appName);

    /**
     * The configuration of the application, or null when it has no ORM.
     */
    ORMConfiguration getConfiguration(String appName);

    /**
     * Removes and returns the configuration of the application, or null when there was none.
     */
    ORMConfiguration removeConfiguration(String appName);
}
