// Stand-in for the host application server's ImplicitUDFMethod: a function the host generates
// for a component (accessors, relation methods), with argument validation.
package coldfusion.runtime;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public abstract class ImplicitUDFMethod extends UDFMethod {
	private static final Set<String> BUILTIN_TYPES = new HashSet<>(Arrays.asList("any", "array", "binary", "boolean",
			"component", "date", "email", "function", "guid", "numeric", "query", "string", "struct", "uuid",
			"variablename", "void", "xml", "regex", "creditcard", "eurodate", "integer", "range", "ssn",
			"telephone", "url", "usdate", "zipcode"));

	private String[] params;

	protected ImplicitUDFMethod() {
	}

	protected ImplicitUDFMethod(String name) {
		super(name);
	}

	/** Called by subclasses once their name and parameters are set. */
	public void init() {
		String[] p = getParamList();
		params = p == null ? new String[0] : p.clone();
	}

	@Override
	protected String[] getParamList() {
		return params == null ? new String[0] : params;
	}

	/**
	 * Fails when a required argument is missing, or when type names a component and the value is
	 * a component instance that is not of that type.
	 */
	public void _validateArg(String name, boolean required, String type, Object value) {
		value = Variable.unwrap(value);
		if (value == null) {
			if (required)
				throw new ApplicationException("The parameter " + name + " to function " + getName()
						+ " is required but was not passed in.");
			return;
		}
		if (type == null || type.length() == 0 || BUILTIN_TYPES.contains(type.toLowerCase(Locale.ROOT)))
			return;
		if (value instanceof TemplateProxy && !((TemplateProxy) value).isInstanceOf(type))
			throw new ApplicationException("The " + name + " argument passed to the " + getName()
					+ " function is not of type " + type + ".");
	}
}
