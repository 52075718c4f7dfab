// Stand-in for the host application server's ComponentProxyFactory: creates a component
// instance by name (persistent ones through the ORM service).
package coldfusion.cfc;

import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxyFactory;

public final class ComponentProxyFactory {
	private ComponentProxyFactory() {
	}

	/** The last two arguments are unused. */
	public static Object getProxy(String name, NeoPageContext pageContext, Object unused1, Object unused2) {
		return TemplateProxyFactory.createInstance(TemplateProxyFactory.getTemplateFile(name, pageContext), pageContext);
	}
}
