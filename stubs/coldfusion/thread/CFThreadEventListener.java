// Stand-in for the host application server's CFThreadEventListener: told when a page-level
// thread starts and ends.
package coldfusion.thread;

public interface CFThreadEventListener {
	void onCFThreadStart();

	void onCFThreadEnd(Throwable error);
}
