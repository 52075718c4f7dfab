// Stand-in for the host application server's TemplateProxyWrapper: what a component instance is
// serialized as (its name, its variables and whether it is persistent).
package coldfusion.runtime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class TemplateProxyWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String componentName;
	private final HashMap<String, Object> variables = new HashMap<>();
	private boolean persistent;

	public TemplateProxyWrapper(String componentName, Map<?, ?> variables) {
		this.componentName = componentName;
		if (variables != null)
			for (Map.Entry<?, ?> e : variables.entrySet())
				this.variables.put(String.valueOf(e.getKey()), e.getValue());
	}

	public String getComponentName() {
		return componentName;
	}

	public Map<String, Object> getVariables() {
		return variables;
	}

	public boolean isPersistent() {
		return persistent;
	}

	public void setPersistent(boolean persistent) {
		this.persistent = persistent;
	}
}
