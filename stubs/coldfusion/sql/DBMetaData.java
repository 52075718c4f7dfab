// Stand-in for the host application server's DBMetaData: reads tables, columns, primary and
// foreign keys of a datasource through JDBC DatabaseMetaData; table names match in any case.
package coldfusion.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBMetaData {
	private final Connection connection;
	private final DatabaseMetaData meta;
	private final String databaseName;

	public DBMetaData(String datasource) throws SQLException {
		this(open(datasource, null, null, false));
	}

	public DBMetaData(String datasource, String user, String password) throws SQLException {
		this(open(datasource, user, password, user != null && password != null));
	}

	private DBMetaData(Connection connection) throws SQLException {
		this.connection = connection;
		this.meta = connection.getMetaData();
		this.databaseName = meta.getDatabaseProductName();
	}

	private static Connection open(String datasource, String user, String password, boolean withLogin) throws SQLException {
		DataSrcImpl ds = DataSrcImpl.getSqlProxy();
		ds.setDatasrc(datasource);
		ds.validate();
		return withLogin ? ds.getConnection(user, password) : ds.getConnection();
	}

	/** The JDBC product name, e.g. "H2" or "MySQL". */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * @param table   table name in any case
	 * @param schema  schema name or null for any
	 * @param catalog catalog name or null for any
	 * @return the table, or null when the database has no such table
	 */
	public TableMetaData getTableMetaData(String table, String schema, String catalog) throws SQLException {
		if (table == null) {
			return null;
		}
		String[] found = findTable(table, schema, catalog);
		if (found == null) {
			return null;
		}
		TableMetaData t = new TableMetaData(found[2]);
		try (ResultSet rs = meta.getColumns(found[0], found[1], found[2], null)) {
			while (rs.next()) {
				// the names are LIKE patterns, so "_" may also match other tables
				if (!found[2].equals(rs.getString("TABLE_NAME")) || (found[1] != null && !found[1].equals(rs.getString("TABLE_SCHEM")))) {
					continue;
				}
				t.addColumn(new ColumnMetaData(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
						rs.getInt("DECIMAL_DIGITS"), rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls));
			}
		}
		try (ResultSet rs = meta.getPrimaryKeys(found[0], found[1], found[2])) {
			while (rs.next()) {
				ColumnMetaData c = t.getColumnMetaData(rs.getString("COLUMN_NAME"));
				if (c != null) {
					c.setPK(true);
				}
			}
		}
		try (ResultSet rs = meta.getImportedKeys(found[0], found[1], found[2])) {
			while (rs.next()) {
				t.addForeignKey(rs.getString("FK_NAME"),
						new ForeignKeyMetaData(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME")));
			}
		}
		return t;
	}

	/**
	 * {catalog, schema, table} as the database spells them, or null. Without a schema, a table
	 * in the connection's current schema wins over one elsewhere.
	 */
	private String[] findTable(String table, String schema, String catalog) throws SQLException {
		String current = schema == null ? connection.getSchema() : null;
		String[] first = null;
		try (ResultSet rs = meta.getTables(null, null, null, new String[] { "TABLE", "VIEW", "BASE TABLE" })) {
			while (rs.next()) {
				String cat = rs.getString("TABLE_CAT");
				String sch = rs.getString("TABLE_SCHEM");
				String name = rs.getString("TABLE_NAME");
				if (table.equalsIgnoreCase(name) && (schema == null || schema.equalsIgnoreCase(sch))
						&& (catalog == null || catalog.equalsIgnoreCase(cat))) {
					String[] found = { cat, sch, name };
					if (current == null || current.equalsIgnoreCase(sch)) {
						return found;
					}
					if (first == null) {
						first = found;
					}
				}
			}
		}
		return first;
	}

	public void close() {
		try {
			connection.close();
		} catch (SQLException ignored) {
			// nothing left to release
		}
	}
}
