// Stand-in for the host application server's QueryTable: a query object of named columns and
// rows, filled through the protected fields and addRow, read back by row and column name.
package coldfusion.sql;

import java.util.ArrayList;
import java.util.List;

public class QueryTable {
	protected QueryTableMetaData meta;
	protected String[] col_names = new String[0];
	protected int col_count;
	private final List<Object[]> rows = new ArrayList<>();

	public QueryTable() {
	}

	public void addRow(Object[] row) {
		rows.add(row.clone());
	}

	public int getRowCount() {
		return rows.size();
	}

	public String[] getColumnNames() {
		return col_names.clone();
	}

	public QueryTableMetaData getMetaData() {
		return meta;
	}

	/**
	 * @param row    0-based row index
	 * @param column column name in any case
	 * @throws IllegalArgumentException for an unknown column
	 */
	public Object getValue(int row, String column) {
		for (int i = 0; i < col_count; i++) {
			if (col_names[i].equalsIgnoreCase(column)) {
				return rows.get(row)[i];
			}
		}
		throw new IllegalArgumentException("Column " + column + " is not in the query; columns: " + String.join(",", col_names));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(String.join(" | ", col_names));
		for (Object[] r : rows) {
			sb.append('\n');
			for (int i = 0; i < r.length; i++) {
				sb.append(i == 0 ? "" : " | ").append(r[i]);
			}
		}
		return sb.toString();
	}
}
