// Stand-in for the host application server's Variable: a named holder of a value, as arguments
// may arrive wrapped in one.
package coldfusion.runtime;

public class Variable {
	private final String name;
	private Object value;

	public Variable(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/** The value itself, unwrapped when it is a Variable. */
	public static Object unwrap(Object o) {
		return o instanceof Variable ? ((Variable) o).getValue() : o;
	}
}
