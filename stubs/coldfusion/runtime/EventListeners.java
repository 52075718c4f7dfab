// Stand-in for the host application server's EventListeners: the registered application,
// request, transaction and thread listeners (thread-safe lists).
package coldfusion.runtime;

import coldfusion.thread.CFThreadEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventListeners {
	private static final List<ApplicationEventListener> application = new CopyOnWriteArrayList<>();
	private static final List<RequestEventListener> request = new CopyOnWriteArrayList<>();
	private static final List<TransactionEventListener> transaction = new CopyOnWriteArrayList<>();
	private static final List<CFThreadEventListener> thread = new CopyOnWriteArrayList<>();

	private EventListeners() {
	}

	public static void addApplicationEventListener(ApplicationEventListener l) {
		application.add(l);
	}

	public static void removeApplicationEventListener(ApplicationEventListener l) {
		application.remove(l);
	}

	public static void addRequestEventListener(RequestEventListener l) {
		request.add(l);
	}

	public static void removeRequestEventListener(RequestEventListener l) {
		request.remove(l);
	}

	public static void addTransactionEventListener(TransactionEventListener l) {
		transaction.add(l);
	}

	public static void removeTransactionEventListener(TransactionEventListener l) {
		transaction.remove(l);
	}

	public static void addCFThreadEventListener(CFThreadEventListener l) {
		thread.add(l);
	}

	public static void removeCFThreadEventListener(CFThreadEventListener l) {
		thread.remove(l);
	}

	public static List<ApplicationEventListener> getApplicationEventListeners() {
		return new ArrayList<>(application);
	}

	public static List<RequestEventListener> getRequestEventListeners() {
		return new ArrayList<>(request);
	}

	public static List<TransactionEventListener> getTransactionEventListeners() {
		return new ArrayList<>(transaction);
	}

	public static List<CFThreadEventListener> getCFThreadEventListeners() {
		return new ArrayList<>(thread);
	}
}
