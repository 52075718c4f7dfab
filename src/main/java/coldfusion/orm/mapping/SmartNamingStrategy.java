package coldfusion.orm.mapping;

/**
 * Turns camel case into upper case words joined by underscores: "firstName" gives "FIRST_NAME",
 * "artistID" gives "ARTIST_ID", "HTMLPage" gives "HTML_PAGE" and "Artist" gives "ARTIST".
 */
public class SmartNamingStrategy implements NamingStrategy {

    public static final SmartNamingStrategy INSTANCE = new SmartNamingStrategy();

    private SmartNamingStrategy() {
    }

    public String getTableName(String tableName) {
        return toUpperSnake(tableName);
    }

    public String getColumnName(String columnName) {
        return toUpperSnake(columnName);
    }

    /**
     * An underscore goes before an upper-case letter that follows a lower-case letter or digit, or
     * that ends a run of capitals and starts a new word. Existing underscores are kept as they are.
     */
    static String toUpperSnake(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (i > 0 && Character.isUpperCase(c)) {
                char prev = name.charAt(i - 1);
                boolean wordStart = Character.isLowerCase(prev) || Character.isDigit(prev)
                        || (Character.isUpperCase(prev) && i + 1 < name.length()
                            && Character.isLowerCase(name.charAt(i + 1)));
                if (wordStart) {
                    sb.append('_');
                }
            }
            sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }
}
