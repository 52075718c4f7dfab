/*
 * Records an ID generator class name and a map of named string parameters that callers add to or
 * remove from by name; getParams returns the same map instance.
 */
package coldfusion.orm.mapping;

import java.util.HashMap;
import java.util.Map;

public class IDGenerator {

    private String className;
    private Map params = new HashMap();

    public IDGenerator (String className) {
        this.className = className;
    }

    public void addParam(String paramName, String value) {
        params.put(paramName, value);
    }

    public void removeParam(String paramName) {
        params.remove(paramName);
    }

    public String getClassName() {
        return className;
    }

    public Map getParams () {
        return params;
    }
}
