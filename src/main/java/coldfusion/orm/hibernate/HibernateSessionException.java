/*
 * Wraps a Hibernate or JPA persistence failure as an application exception whose message, detail
 * and stack trace come from the wrapped failure. A JDBC failure is traced down to its
 * SQLException, while a stale-state failure gets a localized detail in place of the default one.
 * Every stack-trace call is forwarded to rootCause, so the trace shown belongs to the underlying
 * cause.
 */
package coldfusion.orm.hibernate;

import coldfusion.runtime.ApplicationException;

import jakarta.persistence.PersistenceException;

import java.io.PrintStream;
import java.io.PrintWriter;

import org.hibernate.HibernateException;
import org.hibernate.JDBCException;
import org.hibernate.StaleStateException;

public class HibernateSessionException extends ApplicationException {

	/**
	 * Set only for stale-state failures, where it marks the case for getMessage and getDetail and
	 * is also the key passed to getString.
	 */
	private String detailString;

	public HibernateSessionException(HibernateException ex) {
		super(ex);
		if(ex instanceof JDBCException) {
			// The driver's SQLException becomes the cause, so getMessage, getCause and the stack
			// traces report the database error itself.
			rootCause = ((JDBCException)ex).getSQLException();
		}
		else if(ex instanceof StaleStateException) {
			detailString = "detailStaleStateException";
		}
	}

	public HibernateSessionException(PersistenceException persistenceException) {
		super(persistenceException);
		if(persistenceException instanceof JDBCException) {
			rootCause = ((JDBCException)persistenceException).getSQLException();
		}
		else if(persistenceException instanceof StaleStateException) {
			detailString = "detailStaleStateException";
		}
	}

	@Override
	public String getMessage() {
		// The message is worked out once and then cached in msg.
		if(msg == null) {
			if(detailString == null) {
				msg = rootCause.getMessage();
			}
			else {
				msg = super.getMessage();
			}
		}
		return msg;
	}

	@Override
	public Throwable getCause() {
		return rootCause;
	}

	@Override
	public String getDetail() {
		if("detailStaleStateException".equals(detailString)) {
			return getString(this, detailString, locale);
		}
		return super.getDetail();
	}

	@Override
	public StackTraceElement[] getStackTrace() {
		return rootCause.getStackTrace();
	}

	@Override
	public void printStackTrace() {
		rootCause.printStackTrace();
	}

	@Override
	public void printStackTrace(PrintStream s) {
		rootCause.printStackTrace(s);
	}

	@Override
	public void printStackTrace(PrintWriter s) {
		rootCause.printStackTrace(s);
	}

	@Override
	public void setStackTrace(StackTraceElement[] stackTrace) {
		rootCause.setStackTrace(stackTrace);
	}
}
