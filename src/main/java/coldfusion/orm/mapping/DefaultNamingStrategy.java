/*
 * A NamingStrategy that returns every table and column name unchanged, shared through one instance
 * because the constructor is private.
 */
package coldfusion.orm.mapping;

/**
 * Uses names exactly as written.
 */
public class DefaultNamingStrategy implements NamingStrategy {

    public static final DefaultNamingStrategy INSTANCE = new DefaultNamingStrategy();

    private DefaultNamingStrategy() {
    }

    public String getTableName(String tableName) {
        return tableName;
    }

    public String getColumnName(String columnName) {
        return columnName;
    }
}
