// Stand-in for the host application server's ApplicationScope: a started application with its
// name and the settings its Application.cfc gave.
package coldfusion.runtime;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Map;

public class ApplicationScope {
	private final String name;
	private final Map settings;

	public ApplicationScope(String name, Map settings) {
		this.name = name;
		this.settings = settings == null ? new CaseInsensitiveMap() : new CaseInsensitiveMap(settings);
	}

	public String getName() {
		return name;
	}

	public Map getApplicationSettingsMap() {
		return settings;
	}

	@Override
	public String toString() {
		return "ApplicationScope[" + name + "]";
	}
}
