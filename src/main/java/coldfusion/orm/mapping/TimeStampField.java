package coldfusion.orm.mapping;

/**
 * The timestamp property used for optimistic locking; source says where the time comes from.
 */
public class TimeStampField extends Field {

    private String column;
    private boolean generated;
    private String source;

    public TimeStampField() {
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
