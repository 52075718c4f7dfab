// Stand-in for the host application server's RequestMonitorEventProcessor: the stand-in host has
// no request monitor, so function start and end events are accepted and dropped.
package coldfusion.monitor.event;

public final class RequestMonitorEventProcessor {
	private RequestMonitorEventProcessor() {
	}

	public static void onFunctionStart(String functionName) {
		// no monitor in the stand-in host
	}

	public static void onFunctionEnd(String functionName) {
		// no monitor in the stand-in host
	}
}
