// Stand-in for the host application server's AbortException: thrown to end a request early;
// the host treats it as a normal request end.
package coldfusion.runtime;

public class AbortException extends RuntimeException {
	public AbortException() {
		super("request aborted");
	}
}
