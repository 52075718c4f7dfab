// Stand-in for the host application server's UDFMethod: a component function. The stand-in runs
// no component code; application code gives a function a Java body by subclassing or of(...).
package coldfusion.runtime;

public abstract class UDFMethod {
	private String name;

	protected UDFMethod() {
	}

	protected UDFMethod(String name) {
		this.name = name;
	}

	/** A Java body for a component function: self is the instance, args the positional arguments. */
	public interface Body {
		Object call(TemplateProxy self, Object[] args) throws Throwable;
	}

	/** A function named name that runs body with the argument values in order. */
	public static UDFMethod of(String name, Body body) {
		return new UDFMethod(name) {
			protected Object runFunction(Object instance, CFPage parent, ArgumentCollection args) throws Throwable {
				return body.call((TemplateProxy) instance, args.values().toArray());
			}
		};
	}

	public String getName() {
		return name;
	}

	/** Names of the declared parameters, in order (none by default). */
	protected String[] getParamList() {
		return new String[0];
	}

	public String getReturnType() {
		return "any";
	}

	public String getPagePath() {
		return null;
	}

	public Object getMetadata() {
		AttributeCollection md = new AttributeCollection();
		md.put("NAME", getName());
		String[] params = getParamList();
		Object[] pmd = new Object[params == null ? 0 : params.length];
		for (int i = 0; i < pmd.length; i++) {
			AttributeCollection p = new AttributeCollection();
			p.put("NAME", params[i]);
			pmd[i] = p;
		}
		md.put("PARAMETERS", pmd);
		md.put("RETURNTYPE", getReturnType());
		return md;
	}

	/**
	 * Calls the function: names args after getParamList() (extra ones after their position) and
	 * runs runFunction. parent is the calling page (a CFPage) or null.
	 */
	public Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable {
		ArgumentCollection ac = new ArgumentCollection(getParamList(), args == null ? new Object[0] : args);
		return runFunction(instance, parent instanceof CFPage ? (CFPage) parent : null, ac);
	}

	protected abstract Object runFunction(Object instance, CFPage parent, ArgumentCollection args) throws Throwable;

	@Override
	public String toString() {
		return "function " + getName();
	}
}
