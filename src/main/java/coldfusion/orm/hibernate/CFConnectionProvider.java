package coldfusion.orm.hibernate;

import coldfusion.sql.DataSrcImpl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;
import org.hibernate.service.UnknownUnwrapTypeException;
import org.hibernate.service.spi.Configurable;

/**
 * Gives Hibernate the connections of a host datasource. HibernateConfiguration names it as the
 * connection provider of every session factory and sets the datasource (and, for the default
 * datasource, an optional user name and password) as configuration properties. While a host
 * transaction is open on the datasource, the host hands out the transaction's connection.
 */
public class CFConnectionProvider implements ConnectionProvider, Configurable {

	public static final String DATASOURCE = "coldfusion.datasource";
	public static final String DATASOURCE_USER = "coldfusion.datasource.user";
	public static final String DATASOURCE_PASSWORD = "coldfusion.datasource.password";

	private String datasource;
	private String userName;
	private String password;

	public CFConnectionProvider() {
	}

	public void configure(Map configurationValues) {
		datasource = getString(configurationValues, DATASOURCE);
		userName = getString(configurationValues, DATASOURCE_USER);
		password = getString(configurationValues, DATASOURCE_PASSWORD);
	}

	private static String getString(Map values, String key) {
		Object value = values == null ? null : values.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * A connection of the configured datasource, with the configured login when both the user name
	 * and the password are set, else with the datasource's own.
	 */
	public Connection getConnection() throws SQLException {
		if (datasource == null) {
			throw new SQLException("No datasource is configured for the ORM connection provider.");
		}
		DataSrcImpl dimpl = DataSrcImpl.getSqlProxy();
		if (dimpl.getName() == null || !dimpl.getName().equals(datasource)) {
			dimpl.setDatasrc(datasource);
			dimpl.validate();
		}
		if (userName != null && password != null) {
			return dimpl.getConnection(userName, password);
		}
		return dimpl.getConnection();
	}

	public void closeConnection(Connection conn) throws SQLException {
		if (conn != null) {
			conn.close();
		}
	}

	/**
	 * Connections are kept until the end of a transaction (the release mode the configuration
	 * sets), never released after each statement.
	 */
	public boolean supportsAggressiveRelease() {
		return false;
	}

	public boolean isUnwrappableAs(Class unwrapType) {
		return ConnectionProvider.class.equals(unwrapType)
				|| CFConnectionProvider.class.isAssignableFrom(unwrapType);
	}

	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> unwrapType) {
		if (isUnwrappableAs(unwrapType)) {
			return (T) this;
		}
		throw new UnknownUnwrapTypeException(unwrapType);
	}
}
