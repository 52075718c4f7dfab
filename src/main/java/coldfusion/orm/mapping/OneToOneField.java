package coldfusion.orm.mapping;

import coldfusion.sql.DBMetaData;

import java.util.Map;

/**
 * A one-to-one relation. Without fkcolumn or link table it is mapped on the primary key and needs
 * no columns; with fkcolumn it is written as a unique many-to-one on those columns.
 */
public class OneToOneField extends RelationField {

    private boolean constrained;
    private String foreignKeyName;
    private boolean missingRowIgnored;
    private boolean resolved;

    public OneToOneField() {
    }

    public boolean isConstrained() {
        return constrained;
    }

    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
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

    /**
     * Takes entity name and full component name from the target. Only a link table needs
     * columns: the ones back to this entity (the join key) and the ones to the target.
     */
    public void resolve(CFCPersistenceMetadata cfcPmd, Map<String, CFCPersistenceMetadata> cfcMetaDataMap,
                        DBMetaData dbMetaData) {
        CFCPersistenceMetadata target = bindTarget(this, cfcMetaDataMap);
        resolved = target != null;
        if (!resolved) {
            return;
        }
        if (linkTable != null) {
            resolved = resolveLinkTableColumns(this, cfcPmd, target, cfcMetaDataMap, dbMetaData, null);
        }
    }

    public boolean isResolved() {
        return resolved;
    }

    public int getRelationType() {
        return ONE_TO_ONE;
    }
}
