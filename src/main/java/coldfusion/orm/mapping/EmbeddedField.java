/*
 * Holds an embedded component's mapping: its component name plus separate lists of property,
 * relation and collection fields, each created by its own add method and handed out directly by
 * its getter.
 */
package coldfusion.orm.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * A component mapped into its owner's table. Each list stays null until its first add.
 */
public class EmbeddedField extends Field {

    private String cfcName;
    private List<PropertyField> propertyFields;
    private List<RelationField> relationFields;
    private List<CollectionField> collectionFields;

    public EmbeddedField() {
    }

    public String getCfcName() {
        return cfcName;
    }

    public void setCfcName(String cfcName) {
        this.cfcName = cfcName;
    }

    /**
     * The list is created only on the first add, so the getters never return an empty list, only
     * null or a filled one.
     */
    public void addPropertyField(PropertyField field) {
        if (propertyFields == null) {
            propertyFields = new ArrayList<PropertyField>();
        }
        propertyFields.add(field);
    }

    public void addRelationField(RelationField field) {
        if (relationFields == null) {
            relationFields = new ArrayList<RelationField>();
        }
        relationFields.add(field);
    }

    public void addCollectionField(CollectionField field) {
        if (collectionFields == null) {
            collectionFields = new ArrayList<CollectionField>();
        }
        collectionFields.add(field);
    }

    /**
     * Returns null when nothing was added; otherwise it is the stored list itself, so callers must
     * check for null and any change they make alters this field.
     */
    public List<PropertyField> getPropertyFields() {
        return propertyFields;
    }

    public List<RelationField> getRelationFields() {
        return relationFields;
    }

    public List<CollectionField> getCollectionFields() {
        return collectionFields;
    }
}
