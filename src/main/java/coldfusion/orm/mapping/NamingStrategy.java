package coldfusion.orm.mapping;

/**
 * Turns the table and column names written in the components into database names. Every name
 * passes through it after backquotes are stripped.
 */
public interface NamingStrategy {

    String getTableName(String tableName);

    String getColumnName(String columnName);
}
