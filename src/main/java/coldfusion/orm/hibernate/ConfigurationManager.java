/*
 * Keeps one HibernateConfiguration per application name in a process-wide singleton map.
 * initConfiguration reads the application's ormsettings, fills in the application's datasource
 * when none is set there, and replaces any existing entry for that name. The other methods look
 * up, use or remove entries by name, and getCurrentConfiguration resolves the name from the
 * current request.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.orm.ConfigManager;
import coldfusion.orm.ORMSettings;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.util.CaseInsensitiveMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class manages Hibernate Configuration for different ColdFusion applications
 */
public class ConfigurationManager implements ConfigManager {

	public static final String DATASOURCE = "datasource";
	private static final String ORMSETTING = "ormsettings";

	private static ConfigurationManager instance = new ConfigurationManager();
	/**
	 * The synchronized map makes single get, put and remove calls atomic, but
	 * check-then-initialize sequences need outside locking; HibernateProvider locks on the
	 * application scope for that.
	 */
	private Map<String, HibernateConfiguration> configMap = Collections.synchronizedMap(new HashMap<String, HibernateConfiguration>());

	private ConfigurationManager() {
	}

	public static ConfigurationManager getInstance() {
		return instance;
	}

	public static HibernateConfiguration getCurrentConfiguration() {
		FusionContext context = FusionContext.getCurrent();
		String appName = context.getApplicationName();
		return getInstance().getConfiguration(appName);
	}

	public void initConfiguration(String appName, String appLocation) {
		Map appSetting = ApplicationScopeTracker.getApplicationScope(appName).getApplicationSettingsMap();
		// The ormsettings struct may be absent; an empty case-insensitive map is used instead so
		// the datasource default below still applies.
		Map ormSetting = (Map) appSetting.get(ORMSETTING);

		if (ormSetting == null) {
			ormSetting = new CaseInsensitiveMap();
		}

		// A datasource given in ormsettings wins. Otherwise the application-level one is copied
		// in, even if it is null, and this writes into the application's own ormsettings map when
		// one exists.
		if (!ormSetting.containsKey(DATASOURCE)) {
			ormSetting.put(DATASOURCE, appSetting.get(DATASOURCE));
		}


		HibernateConfiguration config = new HibernateConfiguration(new ORMSettings(ormSetting), appLocation, appName);
		configMap.put(appName, config);
	}

	public void buildSearchMetadata(String appName) {
		HibernateConfiguration config = configMap.get(appName);

		// Does nothing when the application has no configuration or search is disabled.
		if (config != null && config.getORMSettings().isSearchEnabled()) {
			config.buildSearchMetadata();
		}
	}

	public HibernateConfiguration getConfiguration(String appName) {
		return configMap.get(appName);
	}

	public HibernateConfiguration removeConfiguration(String appname) {
		return configMap.remove(appname);
	}
}
