package coldfusion.orm.log;

import coldfusion.log.CFLogs;

import java.io.Writer;

/**
 * A Writer that sends its text to the host's ORM log. Text is collected until the writer is
 * flushed (a log4j WriterAppender flushes after every event), and each flushed chunk becomes one
 * log entry, so a formatted SQL statement stays together. The log is looked up only when writing,
 * so creating the writer in a static initializer cannot fail.
 */
public class ORMLogWriter extends Writer {

    private final StringBuilder buffer = new StringBuilder();

    public ORMLogWriter() {
        super();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        synchronized (lock) {
            buffer.append(cbuf, off, len);
        }
    }

    /**
     * Logs the collected text without its trailing line breaks; blank text is dropped.
     */
    @Override
    public void flush() {
        String text;
        synchronized (lock) {
            text = buffer.toString().stripTrailing();
            buffer.setLength(0);
        }
        if (text.length() > 0) {
            CFLogs.ORM_LOG.info(text);
        }
    }

    @Override
    public void close() {
        flush();
    }
}
