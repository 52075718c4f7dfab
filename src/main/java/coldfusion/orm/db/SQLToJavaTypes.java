package coldfusion.orm.db;

import java.sql.Types;

/**
 * Chooses the mapping type of a column read from the database (java.sql.Types code, size and
 * decimal digits). The result is a Java class name or a Hibernate basic type name, as accepted by
 * the mapping's type attribute.
 */
public class SQLToJavaTypes {

    /**
     * Largest precision whose whole numbers always fit into an int (and a long below).
     */
    private static final int MAX_INT_DIGITS = 9;
    private static final int MAX_LONG_DIGITS = 18;

    private SQLToJavaTypes() {
    }

    /**
     * Returns the preferred type for the column, or null when the SQL type is not known. Exact
     * numerics without decimals become integer or long by their precision; a precision that is
     * unknown (0 or less) or too large for a long keeps big_decimal.
     */
    public static String getPreferredJavaType(int sqlType, int size, int decimalDigits) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
                return "java.lang.String";
            case Types.CLOB:
                return "java.sql.Clob";
            case Types.NCLOB:
                return "java.sql.NClob";
            case Types.SQLXML:
                return "java.sql.SQLXML";
            case Types.BLOB:
                return "java.sql.Blob";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "byte[]";
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            case Types.TINYINT:
            case Types.SMALLINT:
                // A tiny integer may be unsigned (0-255) in some databases, so it is kept as short.
                return "short";
            case Types.INTEGER:
                return "integer";
            case Types.BIGINT:
                return "long";
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (decimalDigits == 0 && size > 0) {
                    if (size <= MAX_INT_DIGITS) {
                        return "integer";
                    }
                    if (size <= MAX_LONG_DIGITS) {
                        return "long";
                    }
                }
                return "big_decimal";
            case Types.REAL:
                return "float";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";
            case Types.DATE:
                return "date";
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return "time";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "timestamp";
            default:
                return null;
        }
    }
}
