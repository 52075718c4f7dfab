// Stand-in for the host application server's JavaProxy: a wrapper around a Java object handed
// to application code.
package coldfusion.runtime.java;

public class JavaProxy {
	private final Object object;

	public JavaProxy(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	@Override
	public String toString() {
		return String.valueOf(object);
	}
}
