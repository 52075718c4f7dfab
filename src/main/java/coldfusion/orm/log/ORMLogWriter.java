package coldfusion.orm.log;

import coldfusion.log.CFLogs;

import java.io.Writer;

import org.apache.log4j.Logger;

/**
 * A Writer that sends its text to the host's ORM log. Text is collected until the writer is
 * flushed (a log4j WriterAppender flushes after every event), and each flushed chunk becomes one
 * log entry, so a formatted SQL statement stays together. Text without a flush is logged once a
 * full line is past the buffer limit. Nothing is resolved at construction, so creating the writer
 * in a static initializer cannot fail.
 */
public class ORMLogWriter extends Writer {

    private static final int MAX_BUFFERED = 8192;

    private final StringBuilder buffer = new StringBuilder();
    private boolean closed;

    public ORMLogWriter() {
        super();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        synchronized (lock) {
            if (closed || len <= 0) {
                return;
            }
            buffer.append(cbuf, off, len);
            if (buffer.length() > MAX_BUFFERED) {
                int lastNewLine = buffer.lastIndexOf("\n");
                if (lastNewLine >= 0) {
                    log(buffer.substring(0, lastNewLine + 1));
                    buffer.delete(0, lastNewLine + 1);
                }
            }
        }
    }

    @Override
    public void flush() {
        synchronized (lock) {
            if (buffer.length() > 0) {
                log(buffer.toString());
                buffer.setLength(0);
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            flush();
            closed = true;
        }
    }

    /**
     * Logs the text without its trailing line breaks; blank text is dropped.
     */
    private static void log(String text) {
        int end = text.length();
        while (end > 0 && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == '\r')) {
            end--;
        }
        if (end == 0) {
            return;
        }
        getLogger().info(text.substring(0, end));
    }

    private static Logger getLogger() {
        Logger logger = null;
        try {
            logger = CFLogs.ORM_LOG;
        } catch (LinkageError e) {
            // The host log is unavailable; the plain "orm" logger is used instead.
        }
        return logger != null ? logger : Logger.getLogger("orm");
    }
}
