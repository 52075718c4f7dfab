// Stand-in for the host application server's ForeignKeyMetaData: a foreign key column and the
// table it references.
package coldfusion.sql;

public class ForeignKeyMetaData {
	private final String fkColName;
	private final String pktableName;

	public ForeignKeyMetaData(String fkColName, String pktableName) {
		this.fkColName = fkColName;
		this.pktableName = pktableName;
	}

	public String getFkColName() {
		return fkColName;
	}

	public String getPktableName() {
		return pktableName;
	}
}
