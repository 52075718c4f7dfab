// Stand-in for the host application server's TransactionTag: a thread-bound JDBC transaction on
// one datasource that fires the TransactionEventListeners in the host's order.
package coldfusion.tagext.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.HashMap;
import java.util.Map;

import coldfusion.runtime.EventListeners;
import coldfusion.runtime.TransactionEventListener;
import coldfusion.sql.DataSrcImpl;

public class TransactionTag {
	private static final ThreadLocal<TransactionTag> CURRENT = new ThreadLocal<>();

	private final String datasource;
	private final String connectionDatasource;
	private final TransactionTag outer;
	private final Map<String, Savepoint> savepoints = new HashMap<>();
	private Connection connection;

	private TransactionTag(String datasource, String connectionDatasource, TransactionTag outer) {
		this.datasource = datasource;
		this.connectionDatasource = connectionDatasource;
		this.outer = outer;
	}

	/**
	 * Starts a transaction and makes it current on this thread.
	 *
	 * @param datasource        the datasource the transaction names, or null
	 * @param defaultDatasource the one whose connection is used when none is named
	 */
	public static TransactionTag begin(String datasource, String defaultDatasource) throws SQLException {
		String use = datasource != null ? datasource : defaultDatasource;
		if (use == null) {
			throw new SQLException("A transaction needs a datasource");
		}
		for (TransactionEventListener l : EventListeners.getTransactionEventListeners()) {
			l.beforeTransactionBegin();
		}
		DataSrcImpl ds = DataSrcImpl.getSqlProxy();
		ds.setDatasrc(use);
		TransactionTag tag = new TransactionTag(datasource, use, CURRENT.get());
		tag.connection = ds.getConnection();
		tag.connection.setAutoCommit(false);
		CURRENT.set(tag);
		for (TransactionEventListener l : EventListeners.getTransactionEventListeners()) {
			l.afterTransactionBegin();
		}
		return tag;
	}

	/** The transaction open on this thread, or null. */
	public static TransactionTag getCurrent() {
		return CURRENT.get();
	}

	/** The datasource the transaction named, or null when it named none. */
	public String getDatasource() {
		return datasource;
	}

	/** The datasource whose connection the transaction holds. */
	public String getConnectionDatasource() {
		return connectionDatasource;
	}

	public Connection getConnection() {
		return connection;
	}

	public void commit() throws SQLException {
		for (TransactionEventListener l : EventListeners.getTransactionEventListeners()) {
			l.onCommit();
		}
		connection.commit();
	}

	public void rollback() throws SQLException {
		connection.rollback();
		for (TransactionEventListener l : EventListeners.getTransactionEventListeners()) {
			l.onRollback();
		}
	}

	/** The listeners first, so that work flushed on onSetSavePoint lies before the savepoint. */
	public void setSavepoint(String name) throws SQLException {
		for (TransactionEventListener l : EventListeners.getTransactionEventListeners()) {
			l.onSetSavePoint(name);
		}
		savepoints.put(name, connection.setSavepoint(name));
	}

	public void rollback(String savepoint) throws SQLException {
		Savepoint sp = savepoints.get(savepoint);
		if (sp == null) {
			throw new SQLException("Unknown savepoint " + savepoint);
		}
		for (TransactionEventListener l : EventListeners.getTransactionEventListeners()) {
			l.onRollback(savepoint);
		}
		connection.rollback(sp);
	}

	/**
	 * Fires afterTransactionCompletion, unbinds the transaction and closes its connection; work
	 * neither committed nor rolled back is left to the driver's close.
	 */
	public void end() throws SQLException {
		try {
			for (TransactionEventListener l : EventListeners.getTransactionEventListeners()) {
				l.afterTransactionCompletion();
			}
		} finally {
			if (outer != null) {
				CURRENT.set(outer);
			} else {
				CURRENT.remove();
			}
			connection.close();
		}
	}
}
