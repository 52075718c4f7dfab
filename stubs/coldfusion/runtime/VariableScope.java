// Stand-in for the host application server's VariableScope: a component's or page's variables
// scope, a case-insensitive map.
package coldfusion.runtime;

public class VariableScope extends AttributeCollection {
	private static final long serialVersionUID = 1L;

	public VariableScope() {
	}

	public void bind(String name, Object value) {
		super.put(name, value);
	}

	public Object get(String name) {
		return super.get(name);
	}

	public void put(String name, Object value) {
		super.put(name, value);
	}

	public void putInternal(String name, Object value) {
		super.put(name, value);
	}
}
