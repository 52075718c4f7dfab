package coldfusion.orm.mapping;

import java.util.ArrayList;
import java.util.List;

/**
 * A key made of several id properties and/or many-to-one relations, kept in insertion order.
 * getFields() is never null; getManyToOneFields() is null until a relation is added.
 */
public class CompositeID {

    private List<IDField> fields = new ArrayList<IDField>();
    private List<ManyToOneField> manyToOneFields;

    public CompositeID() {
    }

    public void addField(IDField field) {
        fields.add(field);
    }

    public void addField(ManyToOneField field) {
        if (manyToOneFields == null) {
            manyToOneFields = new ArrayList<ManyToOneField>();
        }
        manyToOneFields.add(field);
    }

    public List<IDField> getFields() {
        return fields;
    }

    public List<ManyToOneField> getManyToOneFields() {
        return manyToOneFields;
    }
}
