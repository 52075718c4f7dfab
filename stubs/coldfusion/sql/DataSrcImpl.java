// Stand-in for the host application server's DataSrcImpl: a registry of named JDBC datasources
// (URL, user, password) and a proxy that hands out connections over DriverManager.
package coldfusion.sql;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;

import coldfusion.tagext.sql.TransactionTag;
import coldfusion.util.CaseInsensitiveHashtable;

public class DataSrcImpl {
	private static final Map<String, String[]> REGISTRY = new CaseInsensitiveHashtable<>();

	private String name;

	public static void register(String name, String jdbcUrl, String user, String password) {
		REGISTRY.put(name, new String[] { jdbcUrl, user, password });
	}

	public static void unregister(String name) {
		REGISTRY.remove(name);
	}

	/** Whether a datasource of that name (any case) is registered. */
	public static boolean exists(String name) {
		return name != null && REGISTRY.containsKey(name);
	}

	public static DataSrcImpl getSqlProxy() {
		return new DataSrcImpl();
	}

	public void setDatasrc(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void validate() throws SQLException {
		if (!exists(name)) {
			throw new SQLException("Datasource " + name + " could not be found.");
		}
	}

	public Connection getConnection() throws SQLException {
		validate();
		String[] ds = REGISTRY.get(name);
		return getConnection(ds[1], ds[2]);
	}

	/**
	 * Inside a transaction on this datasource the transaction's connection is returned, wrapped
	 * so that close() leaves it open; otherwise a new connection with the given login.
	 */
	public Connection getConnection(String user, String password) throws SQLException {
		validate();
		TransactionTag tx = TransactionTag.getCurrent();
		if (tx != null && name.equalsIgnoreCase(tx.getConnectionDatasource())) {
			return uncloseable(tx.getConnection());
		}
		return DriverManager.getConnection(REGISTRY.get(name)[0], user, password);
	}

	private static Connection uncloseable(Connection target) {
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "close":
						return null;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "TransactionConnection[" + target + "]";
					default:
						try {
							return method.invoke(target, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}
}
