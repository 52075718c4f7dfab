package coldfusion.orm.mapping;

/**
 * A many-to-many relation; always mapped through a link table, which OneToManyField.resolve
 * handles. The foreign-key name is kept but not written into the mapping.
 */
public class ManyToManyField extends OneToManyField {

    private String foreignKeyName;
    private boolean missingRowIgnored;

    public ManyToManyField() {
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }

    public void setForeignKeyName(String foreignKeyName) {
        this.foreignKeyName = foreignKeyName;
    }

    public boolean isMissingRowIgnored() {
        return missingRowIgnored;
    }

    public void setMissingRowIgnored(boolean missingRowIgnored) {
        this.missingRowIgnored = missingRowIgnored;
    }

    public int getRelationType() {
        return MANY_TO_MANY;
    }
}
