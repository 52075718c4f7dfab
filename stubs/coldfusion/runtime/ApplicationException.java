// Stand-in for the host application server's ApplicationException: the base of errors caused
// by the application (unchecked).
package coldfusion.runtime;

public class ApplicationException extends NeoException {
	public ApplicationException() {
	}

	public ApplicationException(Throwable rootCause) {
		super(rootCause);
	}

	public ApplicationException(String message) {
		this.msg = message;
	}

	public ApplicationException(String message, Throwable rootCause) {
		super(rootCause);
		this.msg = message;
	}
}
