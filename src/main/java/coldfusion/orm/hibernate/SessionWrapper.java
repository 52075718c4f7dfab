package coldfusion.orm.hibernate;

import coldfusion.tagext.sql.TransactionTag;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.engine.spi.SessionDelegatorBaseImpl;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.resource.jdbc.spi.LogicalConnectionImplementor;

/**
 * The session handed out by HibernateSessionManager: every Session call goes to the real session.
 * It also knows the datasource it was opened for, so that its pending work can be moved into a
 * host transaction on that datasource.
 * <p>
 * Connections come from the host datasource (CFConnectionProvider), which hands out the
 * transaction's connection while a transaction is open on it. A session therefore joins a
 * transaction by letting go of any connection it took before and acquiring a new one, and it lets
 * go of the transaction's connection after a flush or a clear (a rollback clears) inside the
 * transaction, so that it never keeps a connection that the end of the transaction closes.
 */
public class SessionWrapper extends SessionDelegatorBaseImpl {

	private final HibernateConfiguration config;
	private final Session session;
	private final String datasource;

	public SessionWrapper(HibernateConfiguration config, Session session, String datasource) {
		super((SessionImplementor) session);
		this.config = config;
		this.session = session;
		this.datasource = datasource;
	}

	/**
	 * The wrapped Hibernate session.
	 */
	public Object getActualSession() {
		return session;
	}

	/**
	 * Makes the next statements of this session run on the connection of the current host
	 * transaction: a connection the session holds that is not the transaction's is released, so the
	 * next statement acquires the transaction's. Does nothing outside a transaction or when the
	 * transaction runs on another datasource.
	 */
	public void attachTransactionToSession() {
		TransactionTag transaction = getTransactionOnDatasource();
		if (transaction == null) {
			return;
		}
		LogicalConnectionImplementor logicalConnection = getLogicalConnection();
		if (logicalConnection == null || !logicalConnection.isPhysicallyConnected()) {
			// The next statement acquires a connection, which is the transaction's.
			return;
		}
		Connection held = logicalConnection.getPhysicalConnection();
		if (!isSameConnection(held, transaction.getConnection())) {
			logicalConnection.manualDisconnect();
		}
	}

	/**
	 * Flushes. Inside a host transaction on this session's datasource the transaction's connection
	 * is then given back (closing it is a no-op for the host while the transaction is open).
	 * Outside one, a transaction the session began itself (a bulk HQL update or delete begins one)
	 * is committed, so its statements are kept like the flushed ones.
	 */
	@Override
	public void flush() {
		super.flush();
		if (!releaseTransactionConnection() && delegate.isTransactionInProgress()) {
			Transaction transaction = delegate.getTransaction();
			if (transaction.isActive()) {
				transaction.commit();
			}
		}
	}

	/**
	 * Clears. Inside a host transaction on this session's datasource (a rollback clears the
	 * session) the transaction's connection is given back too, as after a flush.
	 */
	@Override
	public void clear() {
		super.clear();
		releaseTransactionConnection();
	}

	/**
	 * Inside a host transaction on this session's datasource, gives back the connection held
	 * (unless a transaction of the session's own is in progress) and returns true; else false.
	 */
	private boolean releaseTransactionConnection() {
		if (getTransactionOnDatasource() == null) {
			return false;
		}
		if (!delegate.isTransactionInProgress()) {
			LogicalConnectionImplementor logicalConnection = getLogicalConnection();
			if (logicalConnection != null && logicalConnection.isPhysicallyConnected()) {
				logicalConnection.manualDisconnect();
			}
		}
		return true;
	}

	/**
	 * The current host transaction when it runs on this session's datasource, else null.
	 */
	private TransactionTag getTransactionOnDatasource() {
		TransactionTag transaction = TransactionTag.getCurrent();
		if (transaction == null || !isOpen()) {
			return null;
		}
		String txDatasource = transaction.getConnectionDatasource();
		if (txDatasource == null) {
			txDatasource = transaction.getDatasource();
		}
		if (txDatasource == null) {
			txDatasource = config.getDataSource();
		}
		String sessionDatasource = datasource != null ? datasource : config.getDataSource();
		if (txDatasource == null || !txDatasource.equalsIgnoreCase(sessionDatasource)) {
			return null;
		}
		return transaction;
	}

	private LogicalConnectionImplementor getLogicalConnection() {
		LogicalConnectionImplementor logicalConnection = delegate.getJdbcCoordinator().getLogicalConnection();
		return logicalConnection.isOpen() ? logicalConnection : null;
	}

	/**
	 * True when both are the same connection, directly or behind a wrapper of the host datasource.
	 */
	private static boolean isSameConnection(Connection held, Connection txConnection) {
		if (held == null || txConnection == null) {
			return false;
		}
		return held == txConnection || unwrap(held) == unwrap(txConnection);
	}

	private static Connection unwrap(Connection connection) {
		try {
			if (connection.isWrapperFor(Connection.class)) {
				Connection inner = connection.unwrap(Connection.class);
				if (inner != null) {
					return inner;
				}
			}
		} catch (SQLException | RuntimeException e) {
			// Not unwrappable: the connection itself is compared.
		}
		return connection;
	}
}
