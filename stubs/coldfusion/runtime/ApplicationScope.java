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
		this.settings = (Map) struct(settings == null ? new CaseInsensitiveMap() : settings);
	}

	/** The host's structs are case-insensitive, nested ones (ormsettings and its values) too. */
	private static Object struct(Object value) {
		if (!(value instanceof Map))
			return value;
		Map copy = new CaseInsensitiveMap();
		for (Object o : ((Map) value).entrySet()) {
			Map.Entry e = (Map.Entry) o;
			copy.put(e.getKey(), struct(e.getValue()));
		}
		return copy;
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
