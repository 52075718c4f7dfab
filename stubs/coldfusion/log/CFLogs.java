// Stand-in for the host application server's CFLogs: the host's log4j loggers "application" and
// "orm". Without a log4j configuration, a console appender is put on the root logger.
package coldfusion.log;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class CFLogs {
	static {
		configure();
	}

	public static final Logger APPLICATION_LOG = Logger.getLogger("application");
	public static final Logger ORM_LOG = Logger.getLogger("orm");

	private CFLogs() {
	}

	/**
	 * Idempotent: when the root logger has no appender, adds one writing to stderr, with the
	 * root at WARN (library chatter) and the "application" and "orm" loggers at INFO.
	 */
	public static synchronized void configure() {
		Logger root = Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout("%-5p [%c] %m%n"), ConsoleAppender.SYSTEM_ERR));
			root.setLevel(Level.WARN);
			Logger.getLogger("application").setLevel(Level.INFO);
			Logger.getLogger("orm").setLevel(Level.INFO);
		}
	}
}
