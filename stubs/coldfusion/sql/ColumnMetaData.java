// Stand-in for the host application server's ColumnMetaData: one column as JDBC describes it.
package coldfusion.sql;

public class ColumnMetaData {
	private final String name;
	private final int sqlType;
	private final int columnSize;
	private final int decimalDigits;
	private final boolean nullable;
	private boolean pk;

	public ColumnMetaData(String name, int sqlType, int columnSize, int decimalDigits, boolean nullable) {
		this.name = name;
		this.sqlType = sqlType;
		this.columnSize = columnSize;
		this.decimalDigits = decimalDigits;
		this.nullable = nullable;
	}

	public String getName() {
		return name;
	}

	/** A java.sql.Types constant. */
	public int getSqlType() {
		return sqlType;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public int getDecimalDigits() {
		return decimalDigits;
	}

	public boolean isNullable() {
		return nullable;
	}

	public boolean isPK() {
		return pk;
	}

	void setPK(boolean pk) {
		this.pk = pk;
	}
}
