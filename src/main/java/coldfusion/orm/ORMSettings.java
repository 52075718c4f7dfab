/*
 * Wraps a map of ORM settings and answers typed questions about it, applying a default whenever a
 * key is absent. Boolean options pass through getBooleanValue with a per-option default, and
 * several string options may be given either as one value or as a map from datasource name to
 * value, which getSettingForDatasource resolves. The constructor parses the datasource entry once,
 * while search settings are computed lazily on first request and then cached. The settings map is
 * held and returned by reference, so later changes to it by other code are seen by every getter.
 */
package coldfusion.orm;

import coldfusion.runtime.Cast;
import coldfusion.server.ORMSearchService;
import coldfusion.server.ServiceFactory;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ORMSettings {

    public static final String DATASOURCE = "datasource";
    public static final String ORM_INIT_METHOD = "ormInitMethod";
    /**
     * Integer codes returned by getDBCreateOption for the dbcreate setting.
     */
    public static final int DB_NONE = 0;
    public static final int DB_CREATE = 1;
    public static final int DB_DROP_CREATE = 2;
    public static final int DB_UPDATE = 3;
    public static final String NAMING_STRATEGY_DEFAULT = "default";
    public static final String NAMING_STRATEGY_SMART = "smart";

    private static final String DIALECT = "dialect";
    private static final String DEFAULT_SCHEMA = "schema";
    private static final String DEFAULT_CATALOG = "catalog";
    private static final String CONFIG = "ormconfig";
    private static final String AUTOGENMAP = "autogenmap";
    private static final String SAVEMAPPING = "savemapping";
    private static final String AUTOREBUILD = "autorebuild";
    private static final String USE_DB_FOR_MAPPING = "useDBForMapping";
    private static final String FLUSH_AT_REQUEST_END = "flushAtRequestEnd";
    private static final String AUTO_MANAGE_SESSION = "autoManageSession";
    private static final String DB_CREATE_OPTION = "dbcreate";
    private static final String EVENT_HANDLER = "eventHandler";
    private static final String EVENT_HANDLING_ENABLED = "eventHandling";
    private static final String CFCLOCATION = "cfclocation";
    private static final String SECONDARY_CACHE_ENABLED = "secondaryCacheEnabled";
    private static final String CACHE_PROVIDER = "cacheProvider";
    private static final String CACHE_CONFIG = "cacheConfig";
    private static final String LOG_SQL = "logSql";
    private static final String SKIP_CFC_WITH_ERROR = "skipCFCWithError";
    private static final String IMPORT_SQL_SCRIPT = "sqlscript";
    private static final String NAMING_STRATEGY = "namingStrategy";
    private static final String SEARCH_ENABLED = "searchEnabled";

    /**
     * Text forms of the dbcreate values, matched ignoring case, so "DROPCREATE" also maps to
     * DB_DROP_CREATE.
     */
    private static final String NONE_STR = "none";
    private static final String CREATE_STR = "create";
    private static final String DROP_CREATE_STR = "dropCreate";
    private static final String UPDATE_STR = "update";

    private Map<String, Object> settings;
    /**
     * Cached result of getSearchSetting; stays null until search is enabled and the search service
     * is available.
     */
    private Object searchSetting;
    private String datasource;
    private String datasourceUserName;
    private String datasourcePassword;

    /**
     * The datasource entry is either a map with name, username and password, or a plain string
     * name. A null entry leaves datasource null, and any other non-map type throws
     * ClassCastException on the String cast.
     */
    public ORMSettings(Map<String, Object> settings) {
        this.settings = settings;
        Object datasourceObj = settings.get(DATASOURCE);
        if (datasourceObj instanceof Map) {
            Map dsMap = (Map) datasourceObj;
            datasource = (String) dsMap.get("name");
            final String dsUsername = (String) dsMap.get("username");
            final String dsPassword = (String) dsMap.get("password");

            // Credentials are kept only with a non-empty username; a password given without one is
            // dropped, so both credential getters then return null.
            if (dsUsername != null && dsUsername.length() > 0) {
                this.datasourceUserName = dsUsername;
                this.datasourcePassword = dsPassword;
            }
        } else {
            datasource = (String) datasourceObj;
        }
    }

    public String getDialect(String datasource) {
        return getSettingForDatasource(datasource, DIALECT);
    }

    public Object getSearchSetting() {
        // When search is disabled or no search service is available, nothing is cached and the
        // check is repeated on the next call.
        if(searchSetting == null && isSearchEnabled()) {
            ORMSearchService ormSearchService = ServiceFactory.getOrmSearchService();
            if(ormSearchService != null) {
                searchSetting = ormSearchService.getSearchSettings(this.settings);
            }
        }
        return searchSetting;
    }

    public String getDataSource() {
        return datasource;
    }

    public String getDatasourceUserName() {
        return datasourceUserName;
    }

    public String getDatasourcePassword() {
        return datasourcePassword;
    }

    public String getDefaultSchema(String datasource) {
        return getSettingForDatasource(datasource, DEFAULT_SCHEMA);
    }

    public String getDefaultCatalog(String datasource) {
        return getSettingForDatasource(datasource, DEFAULT_CATALOG);
    }

    public String getConfigFile() {
        return (String) settings.get(CONFIG);
    }

    public boolean shouldGenerateMapping() {
        return getBooleanValue(settings.get(AUTOGENMAP), true);
    }

    public boolean shouldSaveMapping() {
        return getBooleanValue(settings.get(SAVEMAPPING), false);
    }

    public boolean shouldUseDBForMapping() {
        return getBooleanValue(settings.get(USE_DB_FOR_MAPPING), true);
    }

    public boolean shouldAutoRebuild() {
        return getBooleanValue(settings.get(AUTOREBUILD), false);
    }

    public boolean shouldFlushAtRequestEnd() {
        return getBooleanValue(settings.get(FLUSH_AT_REQUEST_END), true);
    }

    public boolean isEventHandlingEnabled() {
        Object value = settings.get(EVENT_HANDLING_ENABLED);
        // With no explicit eventHandling key, handling is on exactly when an event handler is
        // named; an explicit value overrides that, with false as its default.
        if (value == null) {
            return getEventHandler() != null;
        }
        return getBooleanValue(value, false);
    }

    public String getEventHandler() {
        return (String) settings.get(EVENT_HANDLER);
    }

    /**
     * Gets CFC directory locations. If not specified anywhere
     * then returns null.
     *
     * @return cfc directory locations
     */
    public String[] getCFCLocation() {
        Object cfcLocation = settings.get(CFCLOCATION);
        if (cfcLocation == null) {
            return null;
        }
        // List elements must all be Strings, otherwise toArray into a String array throws
        // ArrayStoreException; a single value becomes a one-element array.
        if (cfcLocation instanceof List) {
            List locations = (List) cfcLocation;
            return (String[]) locations.toArray(new String[locations.size()]);
        } else {
            return new String[]{(String) cfcLocation};
        }
    }

    public int getDBCreateOption(String datasource) {
        // Example: dbcreate "Update" gives DB_UPDATE, while a missing value, "none" or an
        // unrecognized word all give DB_NONE. A per-datasource map is resolved first.
        String createOption = getSettingForDatasource(datasource, DB_CREATE_OPTION);
        if (createOption == null || createOption.equalsIgnoreCase(NONE_STR)) {
            return DB_NONE;
        }
        if (CREATE_STR.equalsIgnoreCase(createOption)) {
            return DB_CREATE;
        }
        if (DROP_CREATE_STR.equalsIgnoreCase(createOption)) {
            return DB_DROP_CREATE;
        }
        if (UPDATE_STR.equalsIgnoreCase(createOption)) {
            return DB_UPDATE;
        } else {
            return DB_NONE;
        }
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public Object getSetting(String key) {
        return this.settings.get(key);
    }

    /**
     * The prefix match is case-sensitive and keys keep their full names, prefix included.
     * Properties rejects null values, so a matching key whose value is null makes put throw
     * NullPointerException.
     */
    public Properties getCustomSettings(String prefix) {
        Properties customSettings = new Properties();
        for (String key : settings.keySet()) {
                if (key.startsWith(prefix)) {
                    customSettings.put(key, settings.get(key));
            }
        }
        return customSettings;
    }

    private boolean getBooleanValue(Object value, boolean defaultVal) {
        // A null value returns the default directly, before Cast is consulted; otherwise the
        // default is also handed to Cast._boolean.
        if (value == null) {
            return defaultVal;
        }
        return Cast._boolean(value, defaultVal);
    }

    public String getCacheProvider() {
        return (String) settings.get(CACHE_PROVIDER);
    }

    public String getCacheConfigFile(String datasource) {
        return getSettingForDatasource(datasource, CACHE_CONFIG);
    }

    public boolean isSecondaryCacheEnabled() {
        return getBooleanValue(settings.get(SECONDARY_CACHE_ENABLED), false);
    }

    public boolean isSqlLogEnabled() {
        return getBooleanValue(settings.get(LOG_SQL), false);
    }

    public boolean isSearchEnabled() {
        return getBooleanValue(settings.get(SEARCH_ENABLED), false);
    }

    public boolean isAutoSessionManagementEnabled() {
        return getBooleanValue(settings.get(AUTO_MANAGE_SESSION), true);
    }

    public String getNamingStrategy() {
        String strategy = (String) settings.get(NAMING_STRATEGY);
        // Any non-null value is returned unchanged, so it may be neither "default" nor "smart".
        return strategy == null ? NAMING_STRATEGY_DEFAULT : strategy;
    }

    public String getSqlScriptFile(String datasource) {
        return getSettingForDatasource(datasource, IMPORT_SQL_SCRIPT);
    }

    public boolean shouldSkipCFCWithError() {
        return getBooleanValue(settings.get(SKIP_CFC_WITH_ERROR), false);
    }

    /**
     * Example: with dialect set to a map {ds1: X}, asking for "ds1" gives X and "ds2" gives null;
     * with dialect set to a plain string, that string is returned for every datasource name.
     * Non-string values throw ClassCastException.
     */
    private String getSettingForDatasource(String datasource, String settingName) {
        Object settingObj = settings.get(settingName);
        if (settingObj instanceof Map) {
            return (String) ((Map) settingObj).get(datasource);
        } else {
            return (String) settingObj;
        }
    }

}
