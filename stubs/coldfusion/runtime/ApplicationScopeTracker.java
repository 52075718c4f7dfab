// Stand-in for the host application server's ApplicationScopeTracker: knows every started
// application by name (case-insensitive).
package coldfusion.runtime;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ApplicationScopeTracker {
	private static final Map<String, ApplicationScope> scopes = new ConcurrentHashMap<>();

	private ApplicationScopeTracker() {
	}

	public static ApplicationScope getApplicationScope(String name) {
		return name == null ? null : scopes.get(name.toLowerCase(Locale.ROOT));
	}

	public static void add(ApplicationScope scope) {
		scopes.put(scope.getName().toLowerCase(Locale.ROOT), scope);
	}

	public static ApplicationScope remove(String name) {
		return name == null ? null : scopes.remove(name.toLowerCase(Locale.ROOT));
	}
}
