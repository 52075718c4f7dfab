// Stand-in for the host application server's RuntimeWrapper: carries a checked exception
// through code that only throws unchecked ones.
package coldfusion.util;

public class RuntimeWrapper extends RuntimeException {
	private final Throwable rootCause;

	public RuntimeWrapper(Throwable cause) {
		super(cause == null ? null : cause.toString(), cause);
		this.rootCause = cause;
	}

	/** The innermost wrapped throwable, unwrapping nested RuntimeWrappers. */
	public Throwable getRootCause() {
		Throwable t = rootCause;
		while (t instanceof RuntimeWrapper && ((RuntimeWrapper) t).rootCause != null) {
			t = ((RuntimeWrapper) t).rootCause;
		}
		return t;
	}
}
