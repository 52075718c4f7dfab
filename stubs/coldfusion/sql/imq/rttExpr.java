// Stand-in for the host application server's rttExpr (in-memory query expressions): only the
// name lookup for java.sql.Types codes.
package coldfusion.sql.imq;

import java.sql.JDBCType;

public final class rttExpr {
	private rttExpr() {
	}

	/** The java.sql.Types name of a code, e.g. 12 gives "VARCHAR"; "OTHER" for unknown codes. */
	public static String getSqlTypeName(int sqlType) {
		try {
			return JDBCType.valueOf(sqlType).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}
}
