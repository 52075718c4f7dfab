/*
 * Backs a persistent ORM component: initCompleted binds each property's typed default into the
 * variables scope and caches the primary key field names from the current ORM configuration.
 * Properties are then read and written directly in the variables scope, and the cached key list
 * drives getIdentifier, equals and hashCode. When key fields exist, identity is by key values;
 * otherwise it falls back to the base class. initCompleted must run before these methods, or the
 * key list stays null and the object acts as if it had no keys.
 */
package coldfusion.orm;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyWrapper;
import coldfusion.util.Key;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class PersistentTemplateProxy extends TemplateProxy {
    /**
     * Stays null until initCompleted finds metadata for this component; null tells getIdentifier,
     * equals and hashCode that there are no key fields.
     */
    private List<String> pkFieldList = null;
    
    public PersistentTemplateProxy() {
    }

    /**
     * The flag goes straight to the base constructor; the lazy Hibernate proxy subclass uses this
     * form with true.
     */
    public PersistentTemplateProxy(boolean dummy) {
        super(dummy);
    }
    public PersistentTemplateProxy(HashMap tempThisScopeMap,
            HashMap tempVarScopeMap, String cfcFullyQualifiedName) {
        super(tempThisScopeMap, tempVarScopeMap, cfcFullyQualifiedName);
    }

    /**
     * Walks the PROPERTIES array in the component metadata; a property with no default is skipped,
     * so anything already in the variables scope under that name is left alone.
     */
    public void initCompleted() {
        Object[] props = (Object[])((AttributeCollection)getMetadata()).get(Key.PROPERTIES);
        if(props!=null) {
            for(int i=0;i<props.length;i++) {
                AttributeCollection property = (AttributeCollection)props[i];
                String propName = (String)property.get(Key.NAME);
                String defaultVal = (String)property.get(Key.DEFAULT);
                if(defaultVal!=null){
                    // This marker means the default is an expression; it is evaluated only when
                    // eager property evaluation is enabled, and a null result binds nothing.
                    if(defaultVal.equals("$DYNAMIC_EXPR$")) {
                        if(TemplateProxy.PROPERTY_EAGER_EVAL_ENABLED) {
                            Object dynamicDefault = getPagePropertyDefault(propName);                           
                            if(dynamicDefault != null) {
                                String propType = (String)property.get(Key.TYPE);
                                varScope.bind(propName, Cast._typedDefault(dynamicDefault, propType));
                            }                          
                        }
                    }
                    else {
                        // A literal default is cast to the property's declared type before
                        // binding.
                        String propType = (String)property.get(Key.TYPE);
                        varScope.bind(propName, Cast._typedDefault(defaultVal, propType));
                    }
                }
            }
        }     
        // If there is no configuration or no metadata for this name, pkFieldList stays null.
        ORMConfiguration currentConfiguration = ORMProvider.getDefault().getCurrentConfiguration();
        if(currentConfiguration != null) {
            CFCMetadata cfcMetadata = currentConfiguration.getCFCMetadata(cfcFullyQualifiedName);
            if(cfcMetadata != null)
                pkFieldList = cfcMetadata.getPKFieldNames();
        }
    }
    
    public List<String> getPkFieldList() {
        return pkFieldList;
    }

    public Object getProperty(String propertyName) {
        return varScope.get(propertyName);
    }

    public void setProperty(String propertyName, Object value) {
       varScope.bind(propertyName, value);
    }
    
    /**
     * Always returns a map of field name to value, even for a single key; for example, key list
     * [id] with id 5 gives {id=5}. Values are converted to the mapped property type only when
     * metadata is available.
     */
    public Serializable getIdentifier() {
        // cfc without any PK fields
        if(pkFieldList == null)
            return null;
        
        // A HashMap is used because the result must be Serializable and composite keys are handled
        // as maps by the tuplizer.
        HashMap<String, Object> compositeId = new HashMap<String, Object>();
        ORMConfiguration currentConfiguration = ORMProvider.getDefault().getCurrentConfiguration();
        CFCMetadata cfcMetadata = currentConfiguration == null ? null : currentConfiguration.getCFCMetadata(cfcFullyQualifiedName);
        for (String field : pkFieldList) {
            Object value = getProperty(field);
            if (cfcMetadata != null) {
                Class type = cfcMetadata.getPropertyType(field);
                value = ORMUtils.getTypedValue(value, type);
            }
            compositeId.put(field, value);
        }
        return compositeId;
    }
    
    /**
     * The no-arg constructor leaves pkFieldList null until initCompleted runs on the new instance.
     */
    protected TemplateProxy newInstance() {
        return new PersistentTemplateProxy();
    }
    
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof PersistentTemplateProxy))
            return false;

        PersistentTemplateProxy t = (PersistentTemplateProxy) o;
        
        // This compares against the other side's getName(); for a lazy proxy, that name is derived
        // from the entity name.
        if(!cfcFullyQualifiedName.equals(t.getName()))
            return false;
        
        // if no pk fields declared then compare on reference.
        if(pkFieldList == null)
            return super.equals(t);
        

        // Two objects with equal key values are equal, even if they are different instances; a
        // field that is null on both sides counts as equal.
        for (String field : pkFieldList) {
            Object thisVal, thatVal;
            try {
                // If the getter throws, the raw variables-scope value is used instead, so equality
                // never fails on a broken getter.
                thisVal = this.getProperty(field);
            } catch (Throwable t2) {
                // lets not handle and just fetch the value from the base property - may be an invalid case intentionally
                thisVal = this.varScope.get(field);
            }

            try {
                thatVal = t.getProperty(field);
            } catch (Throwable t2) {
                thatVal = t.varScope.get(field);
            }

            if (thisVal == null && thatVal != null)
                return false;
            if (thisVal != null && !thisVal.equals(thatVal))
                return false;
        }
        return true;
    }

    /**
     * Gives base-class equality, skipping the key-value comparison above.
     */
    public boolean cfcEquals(Object o) {
        return super.equals(o);
    }
    
    @Override
    public int hashCode() {
        
        // if no pk fields declared, then refer to reference.
        if(pkFieldList == null) {
            return super.hashCode();
        }

        // Mixes the key values in list order so that objects that are equal by key also hash
        // equally; if the values for keys [a, b] hash to 1 and 2, the result is (0*29+1)*29+2 =
        // 31.
        int h = 0;
        for (String fieldName : pkFieldList) {
            Object val;
            try {
                val = this.getProperty(fieldName);
            } catch (Throwable th) {
                // lets not handle and just fetch the value from the base property - may be an invalid case intentionally
                val = this.varScope.get(fieldName);
            }
            h = 29 * h + (val == null ? 0 : val.hashCode());
        }
        return h;
    }
    
    
    @Override
	public Object writeReplace() throws NotSerializableException {
    	// The base replacement is flagged as persistent so that deserialisation knows it came from
    	// an ORM entity.
    	TemplateProxyWrapper obj = (TemplateProxyWrapper)super.writeReplace();
    	obj.setPersistent(true);
    	return obj;
    }
    
    /**
     * Carries the getset and property strings given at construction as public fields, together
     * with the cause.
     */
    public static class PropertyGetterSetterException extends NeoException {
        public String getset, property;

        public PropertyGetterSetterException(String getset, String property, Throwable ex) {
            super(ex);
            this.getset = getset;
            this.property = property;
        }
    }
}
