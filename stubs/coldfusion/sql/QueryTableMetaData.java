// Stand-in for the host application server's QueryTableMetaData: column labels, type names and
// java.sql.Types codes of a query object.
package coldfusion.sql;

public class QueryTableMetaData {
	private final String[] labels;
	private final String[] typeNames;
	private final int[] sqlTypes;

	public QueryTableMetaData(String[] labels, String[] typeNames, int[] sqlTypes) {
		this.labels = labels;
		this.typeNames = typeNames;
		this.sqlTypes = sqlTypes;
	}

	public String[] getColumnLabels() {
		return labels;
	}

	public String[] getColumnTypeNames() {
		return typeNames;
	}

	public int[] getColumnTypes() {
		return sqlTypes;
	}
}
