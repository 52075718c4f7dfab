/*
 * Holds the mapping settings of an entity's version property as a plain mutable bean: its column
 * name, data type, whether the value is generated and whether it is written on insert. Anything
 * else comes from Field, and nothing here checks or combines these values.
 */
package coldfusion.orm.mapping;

/**
 * The version property used for optimistic locking. insertEnabled starts true.
 */
public class VersionField extends Field {

    private String column;
    private String dataType;
    private boolean generated;
    private boolean insertEnabled = true;

    public VersionField() {
    }

    public String getColumn() {
        return column;
    }

    public void setColumn(String column) {
        this.column = column;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public boolean isGenerated() {
        return generated;
    }

    public void setGenerated(boolean generated) {
        this.generated = generated;
    }

    public boolean isInsertEnabled() {
        return insertEnabled;
    }

    public void setInsertEnabled(boolean insertEnabled) {
        this.insertEnabled = insertEnabled;
    }
}
