package coldfusion.orm.mapping;

import coldfusion.cfc.ComponentProxyFactory;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.util.RuntimeWrapper;

/**
 * Delegates to an application component that has the functions getTableName(name) and
 * getColumnName(name). The component is instantiated once, on first use, in the current request.
 * A null result keeps the name unchanged.
 */
public class CustomNamingStrategy implements NamingStrategy {

    private final String componentName;
    private TemplateProxy component;

    public CustomNamingStrategy(String componentName) {
        this.componentName = componentName;
    }

    public String getTableName(String tableName) {
        return call("getTableName", tableName);
    }

    public String getColumnName(String columnName) {
        return call("getColumnName", columnName);
    }

    private synchronized String call(String function, String name) {
        try {
            NeoPageContext pageContext = FusionContext.getCurrent().pageContext;
            if (component == null) {
                component = (TemplateProxy) ComponentProxyFactory.getProxy(componentName, pageContext, null, null);
            }
            Object result = component.invoke(function, new Object[]{name}, pageContext);
            return result == null ? name : result.toString();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable th) {
            throw new RuntimeWrapper(th);
        }
    }
}
