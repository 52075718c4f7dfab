// Stand-in for the host application server's FusionContext: the per-thread context of the
// current request (application, page, ORM sessions).
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class FusionContext {
	private static final ThreadLocal<FusionContext> current = new ThreadLocal<>();

	public NeoPageContext pageContext;
	private final String applicationName;
	private final String applicationPath;
	private final Map customMappings;
	private Map ormSession;
	private String pagePath;
	private boolean remoting;

	/** customMappings: logical path ("/lib") -> folder (String). */
	public FusionContext(String applicationName, String applicationPath, Map customMappings) {
		this.applicationName = applicationName;
		this.applicationPath = applicationPath;
		this.customMappings = customMappings == null ? Collections.emptyMap() : customMappings;
		this.pageContext = new NeoPageContext();
	}

	public static FusionContext getCurrent() {
		return current.get();
	}

	public static void setCurrent(FusionContext ctx) {
		if (ctx == null)
			current.remove();
		else
			current.set(ctx);
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getApplicationPath() {
		return applicationPath;
	}

	public Map getApplicationCustomMappings() {
		return customMappings;
	}

	public Map getORMSession() {
		return ormSession;
	}

	public void setORMSession(Map ormSession) {
		this.ormSession = ormSession;
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}

	/** Returns the previous value. */
	public boolean setIsRemoting(boolean remoting) {
		boolean old = this.remoting;
		this.remoting = remoting;
		return old;
	}

	public boolean isRemoting() {
		return remoting;
	}

	/** A web path: under the longest matching custom mapping, else under the application root. */
	public String getRealPath(String path) {
		String p = path == null ? "" : path.replace('\\', '/');
		if (!p.startsWith("/"))
			p = "/" + p;
		String best = null;
		for (Object k : customMappings.keySet()) {
			String logical = "/" + String.valueOf(k).replace('\\', '/').replaceAll("^/+|/+$", "");
			boolean match = logical.equals("/") || p.equalsIgnoreCase(logical)
					|| p.toLowerCase().startsWith(logical.toLowerCase() + "/");
			if (match && (best == null || logical.length() > best.length()))
				best = logical;
		}
		if (best != null) {
			Object dir = null;
			for (Object k : customMappings.keySet())
				if (("/" + String.valueOf(k).replace('\\', '/').replaceAll("^/+|/+$", "")).equals(best))
					dir = customMappings.get(k);
			String rest = best.equals("/") ? p : p.substring(best.length());
			return new File(String.valueOf(dir), rest).getAbsolutePath();
		}
		return new File(applicationPath, p).getAbsolutePath();
	}
}
