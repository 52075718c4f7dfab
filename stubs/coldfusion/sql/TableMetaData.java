// Stand-in for the host application server's TableMetaData: the columns and foreign keys of one
// table, with column names matched in any case.
package coldfusion.sql;

import java.util.LinkedHashMap;
import java.util.Map;

import coldfusion.util.CaseInsensitiveMap;

public class TableMetaData {
	private final String name;
	private final Map<String, ColumnMetaData> columns = new CaseInsensitiveMap<>();
	private final Map<String, ForeignKeyMetaData> foreignKeys = new LinkedHashMap<>();

	public TableMetaData(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	void addColumn(ColumnMetaData column) {
		columns.put(column.getName(), column);
	}

	/** Keyed by the constraint name; a key over several columns keeps its first column. */
	void addForeignKey(String fkName, ForeignKeyMetaData fk) {
		String key = fkName != null ? fkName : fk.getFkColName();
		foreignKeys.putIfAbsent(key, fk);
	}

	/** The column, or null for an unknown name. */
	public ColumnMetaData getColumnMetaData(String columnName) {
		return columnName == null ? null : columns.get(columnName);
	}

	public Map<String, ColumnMetaData> getColumns() {
		return columns;
	}

	public Map<String, ForeignKeyMetaData> getForeignKeys() {
		return foreignKeys;
	}
}
