// Stand-in for the host application server's RequestEventListener: told when a request and
// its page start and end.
package coldfusion.runtime;

public interface RequestEventListener {
	void onRequestStart();

	void onPageRequestStart();

	void onPageRequestEnd(Throwable error);

	void onRequestEnd();
}
