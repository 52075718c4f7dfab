/*
 * Provides the generated add, remove and has helper functions for an ORM relation held in a
 * component's variables scope, or in the page's scope when there is no instance. The constructor
 * derives the method name, parameter names and a metadata collection (name, parameters, return
 * type) from the method type and from whether the relation is array- or struct-shaped. Calls to
 * has are answered directly in invoke. Add and remove are handed to the superclass invoke, and
 * runFunction validates their arguments against the parameter metadata before changing the stored
 * List or Map. Hibernate persistent collections that are not yet loaded are asked for size or
 * membership through the current session's collection persister.
 */
package coldfusion.orm;

import coldfusion.orm.hibernate.SessionWrapper;
import coldfusion.runtime.ArgumentCollection;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.ImplicitUDFMethod;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.Variable;
import coldfusion.runtime.VariableScope;
import coldfusion.util.Key;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.collection.spi.PersistentCollection;
import org.hibernate.engine.spi.CollectionEntry;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.collection.CollectionPersister;

public class ImplicitRelationUDF extends ImplicitUDFMethod
{
	/**
	 * Method kinds, compared against methodType to pick the name prefix, parameters, return type
	 * and behaviour.
	 */
	public static final int ADD = 0;
	public static final int REMOVE = 1;
	public static final int HAS = 2;

	/**
	 * With COLLECTION_NONE, getUDFParams yields an empty array and the metadata gets no
	 * parameters.
	 */
	private static final int COLLECTION_NONE = 0;
	public static final int COLLECTION_STRUCT = 1;
	public static final int COLLECTION_ARRAY = 2;

	private String relationName;
	private int methodType;
	/**
	 * Type name that getTypedValue uses to cast struct keys before they are stored, looked up or
	 * removed.
	 */
	private String structKeyType;
	private String pagePath;
	private String methodName;
	private String[] udfParams;
	private AttributeCollection metadata;
	private int collectionType = COLLECTION_NONE;
	/**
	 * Shared empty parameter list returned whenever no parameters apply.
	 */
	private final static Object[] noParams = {};

	/**
	 * Uses COLLECTION_NONE and no key type, so the resulting function declares no parameters.
	 */
	public ImplicitRelationUDF(String relationName, String cfcName, int methodType, String pagePath)
	{
		this(relationName, null, cfcName, methodType, COLLECTION_NONE, null, pagePath);
	}

	public ImplicitRelationUDF(String relationName, String singularName, String cfcName, int methodType, int collectionType, String structKeyType, String pagePath)
	{
		this.relationName = relationName;
		this.methodType = methodType;
		this.structKeyType = structKeyType;
		this.pagePath = pagePath;
		this.collectionType = collectionType;

		// getSingularName returns the relation name unchanged, so singular and relation names
		// match by default.
		if (singularName == null)
		{
			singularName = getSingularName(relationName);
		}

		// For example, ADD with singular name "Order" gives "addOrder", which is stored as
		// "ADDORDER".
		methodName = getMethodName(methodType,singularName);
		methodName = methodName.toUpperCase();
		// udfParams must be set before getParamMetadata runs, because every parameter-metadata
		// helper returns noParams while it is null.
		udfParams = getUDFParams(relationName,singularName);
		metadata = new AttributeCollection();
		metadata.put("name",methodName);
		metadata.put("Parameters",getParamMetadata(cfcName,singularName));
		metadata.put("returntype",getReturnType());
		init();
	}
	
	/**
	 * ADD returns void; HAS and REMOVE return boolean.
	 */
	public String getReturnType()
	{
		if (methodType != HAS && methodType != REMOVE)
		{
			return "void";
		}
		return "boolean";
	}

	private Object[] getParamMetadata(String cfcName,String singularName)
	{
		if (udfParams != null)
		{
			if (methodType == HAS)
			{
				return getParamMetadataForHasMethod(cfcName);
			}
			else if (methodType == ADD)
			{
				return getParamMetadataForAddMethod(cfcName,singularName);
			}
			else if (methodType == REMOVE)
			{
				return getParamMetadataForRemoveMethod(cfcName,singularName);
			}
		}
		return noParams;
	}

	/**
	 * Both has parameters are optional, so a call with no argument tests for emptiness instead of
	 * membership.
	 */
	private Object[] getParamMetadataForHasMethod(String cfcName)
	{
		if (udfParams != null)
		{
			if (collectionType == COLLECTION_ARRAY)
			{
				AttributeCollection arg = new AttributeCollection();
				arg.put("name",relationName);
				// The type attribute is set only when a component name is known.
				if (cfcName != null)
					arg.put("type",cfcName);
				arg.put("required","false");
				return new Object[]{arg};
			}
			else if (collectionType == COLLECTION_STRUCT)
			{
				AttributeCollection arg = new AttributeCollection();
				arg.put("name","key");
				arg.put("required","false");
				return new Object[]{arg};
			}
		}
		return noParams;
	}

	private Object[] getParamMetadataForAddMethod(String cfcName,String singularName)
	{
		if (udfParams != null)
		{

			if (collectionType == COLLECTION_ARRAY)
			{
				AttributeCollection arg = new AttributeCollection();
				arg.put("name",singularName);
				arg.put("type",cfcName);
				arg.put("required","true");
				return new Object[]{arg};
			}
			else if (collectionType == COLLECTION_STRUCT)
			{
				// Struct add takes a key followed by the item. runAddMethod reads the item by its
				// name, udfParams[1].
				AttributeCollection arg1 = new AttributeCollection();
				arg1.put("name","key");
				arg1.put("required","true");
				AttributeCollection arg2 = new AttributeCollection();
				arg2.put("name",singularName);
				arg2.put("type",cfcName);
				arg2.put("required","true");
				return new Object[]{arg1,arg2};
			}
		}
		return noParams;
	}

	private Object[] getParamMetadataForRemoveMethod(String cfcName,String singularName)
	{
		if (udfParams != null)
		{
			if (collectionType == COLLECTION_ARRAY)
			{
				AttributeCollection arg = new AttributeCollection();
				arg.put("name",singularName);
				arg.put("type",cfcName);
				arg.put("required","true");
				return new Object[]{arg};
			}
			else if (collectionType == COLLECTION_STRUCT)
			{
				AttributeCollection arg = new AttributeCollection();
				arg.put("name","key");
				arg.put("required","true");
				return new Object[]{arg};
			}
		}
		return noParams;
	}



	/**
	 * Parameter names match those in the metadata. For example, array HAS on "orders" gives
	 * {"orders"}, struct ADD gives {"key", singular}, and struct REMOVE gives {"key"}.
	 */
	private String[] getUDFParams(String relationName,String singularName)
	{
		if (this.methodType == HAS)
		{
			if (collectionType == COLLECTION_ARRAY)
			{
				return new String[]{relationName};
			}
			else if (collectionType == COLLECTION_STRUCT)
			{
				return new String[]{"key"};
			}
		}
		else
		{
			if (collectionType == COLLECTION_ARRAY)
			{
				return new String[]{singularName};
			}
			else if (collectionType == COLLECTION_STRUCT)
			{
				if (this.methodType == ADD)
					return new String[]{"key",singularName};
				else
					return new String[]{"key"};
			}
		}
		return new String[]{};
	}

	private String getMethodName(int methodType, String singularName) {
		if (methodType == HAS)
		{
			return "has" + singularName;
		}
		else if (methodType == ADD)
		{
			return "add" + singularName;
		}
		else if (methodType == REMOVE)
		{
			return "remove" + singularName;
		}
		return null;
	}

	private String getSingularName(String relationName)
	{
		return relationName;
	}

	/**
	 * HAS skips the superclass path and reads the relation value directly, using the page's
	 * variables scope when there is no component instance.
	 */
	@Override
	public Object invoke(Object instance, String calledName, Object parent, Object[] args) throws Throwable
	{
		if (this.methodType == HAS)
		{

			TemplateProxy cfc = (TemplateProxy)instance;
			VariableScope varScope = (cfc != null) ?
				cfc.getVariableScope() :
				((CFPage)parent).pageContext.getVariableScope();
			Object value = varScope.get(this.relationName);

			// Only the first argument is used. The key is cast to structKeyType only when the
			// value is a Map.
			if (args == null || args.length == 0)
				return runHasMethodWithNoArgs(value);
			else
				return runHasMethodWithArgs(value,args[0],this.structKeyType);
		}
		else
		{
			return super.invoke(instance,calledName,parent,args);
		}
	}

	/**
	 * Returns null for ADD, matching its void return type, and a Boolean for REMOVE.
	 */
	protected Object runFunction(Object instance,CFPage parent, ArgumentCollection args)
	{
		TemplateProxy cfc = (TemplateProxy)instance;
		VariableScope varScope = (cfc != null) ?
			cfc.getVariableScope() :
			parent.pageContext.getVariableScope();
		validateArgs(args);
		if (this.methodType == ADD)
		{
			this.runAddMethod(varScope,args);
		}
		else if (this.methodType == REMOVE)
		{
			return this.runRemoveMethod(varScope,args);
		}
		return null;
	}

	/**
	 * Checks each declared parameter, by name, against the supplied arguments. The required flag
	 * comes from the "true"/"false" string that every parameter-metadata entry sets.
	 */
	private void validateArgs(ArgumentCollection args)
	{
		Object[]params = (Object[])this.metadata.get(Key.PARAMETERS);
		for (int i=0; i<params.length; i++)
		{
			AttributeCollection param = (AttributeCollection)params[i];
			String name = (String)param.get(Key.NAME);
			String type = (String)param.get(Key.TYPE);
			String required = (String)param.get(Key.REQUIRED);
			_validateArg(name,required.equalsIgnoreCase("true"),type,args.get(name));
		}
	}

	private void runAddMethod(VariableScope varscope, ArgumentCollection args)
	{
		Object value = varscope.get(this.relationName);
		if (this.collectionType == COLLECTION_ARRAY)
		{
			// Array add uses the first argument's value. Variable wrappers are unwrapped, a null
			// item is ignored, and the list is created lazily on first add.
			Object arg = args.valuesIterator().next();
			if (arg instanceof Variable)
				arg = ((Variable)arg).getValue();
			if (arg != null)
			{
				if (value == null)
				{
					value = new ArrayList();
					varscope.putInternal(this.relationName,value);
				}
				((List)value).add(arg);
			}
		}
		else if (this.collectionType == COLLECTION_STRUCT)
		{
			Object key = args.get("key");
			if (key instanceof Variable)
				key = ((Variable)key).getValue();
			// Casting makes lookups match by type. For example, key "5" with structKeyType "int"
			// becomes Integer 5.
			if (this.structKeyType != null)
				key = getTypedValue(key,this.structKeyType);
			Object arg = args.get(this.udfParams[1]);
			if (arg instanceof Variable)
				arg = ((Variable)arg).getValue();
			// A null key stores nothing, but a null item is stored under a non-null key.
			if (key != null)
			{
				if (value == null)
				{
					value = new HashMap();
					varscope.put(this.relationName,value);
				}
				((Map)value).put(key,arg);
			}
		}
	}

	/**
	 * The first argument is the item for a list or the key for a map. The method returns false
	 * when the relation is unset or is neither a List nor a Map.
	 */
	private boolean runRemoveMethod(VariableScope varscope, ArgumentCollection args)
	{
		Object value = varscope.get(this.relationName);
		Object key = args.valuesIterator().next();
		if (key instanceof Variable)
			key = ((Variable)key).getValue();
		if (value != null)
		{
			if (value instanceof List)
			{
				// List.remove(Object) drops the first equal element and reports whether one was
				// found.
				return ((List)value).remove(key);
			}
			else if (value instanceof Map)
			{
				if (this.structKeyType != null)
					key = getTypedValue(key,this.structKeyType);
				// Reports true only when the removed entry held a non-null value.
				return ((Map)value).remove(key) != null;
			}
		}
		return false;
	}
	
	/**
	 * Unrecognised type names, matched case-insensitively, return the object unchanged. "float" is
	 * read as a double and then narrowed.
	 */
	private static Object getTypedValue(Object obj,String type) 
	{
		if (type.equalsIgnoreCase("byte"))
        {
            return Cast._byte(obj);
        }
        else if (type.equalsIgnoreCase("char"))
        {
            return Cast._char(obj);
        }
        else if (type.equalsIgnoreCase("short"))
        {
            return Cast._short(obj);
        }
        else if (type.equalsIgnoreCase("int"))
        {
            return Cast._int(obj);
        }
        else if (type.equalsIgnoreCase("long"))
        {
            return Cast._long(obj);
        }
        else if (type.equalsIgnoreCase("float"))
        {
            return (float) Cast._double(obj);
        }
        else if (type.equalsIgnoreCase("double"))
        {
            return Cast._double(obj);
        }
        else if (type.equalsIgnoreCase("boolean"))
        {
            return Cast._boolean(obj);
        }
        else if (type.equalsIgnoreCase("string"))
        {
        	return Cast._String(obj);
        }
        else if (type.equalsIgnoreCase("bigdecimal"))
        {
        	return Cast._BigDecimal(obj);
        }
        return obj;
	}
	
	/**
	 * Null counts as absent. A loaded persistent collection answers from its own contents. An
	 * unloaded one asks the persister for its stored size, using the session after unwrapping any
	 * SessionWrapper. Any other non-null value, including a TemplateProxy, counts as present.
	 */
	public static boolean runHasMethodWithNoArgs(Object value)
	{
		if (value == null)
			return false;
		if (value instanceof PersistentCollection)
		{
			PersistentCollection pcol = (PersistentCollection)value;
			if (pcol.wasInitialized())
				return !pcol.empty();
			Object sessObj = ORMUtils.getSession();
			if (sessObj instanceof SessionWrapper) {
				sessObj = ((SessionWrapper) sessObj).getActualSession();
			}
			if (sessObj instanceof SessionImplementor) {			
				SessionImplementor session = (SessionImplementor)sessObj;
				CollectionEntry entry = session.getPersistenceContext().getCollectionEntry(pcol);
				CollectionPersister persister = entry.getLoadedPersister();
				return persister.getSize(entry.getLoadedKey(), session) != 0;
			}
		}
		if (value instanceof List)
		{
			return ((List)value).size() != 0;
		}
		else if (value instanceof Map && !(value instanceof TemplateProxy))
		{
			return ((Map)value).size() != 0;
		}
		return true;
	}

	public static boolean runHasMethodWithArgs(Object value,Object key, String keyType) 
	{
		// Only unloaded persistent collections are answered through the persister, using
		// elementExists for lists and indexExists for maps with the key cast first.
		if (value instanceof PersistentCollection && !((PersistentCollection)value).wasInitialized())
		{
			Object sessObj = ORMUtils.getSession();
			if (sessObj instanceof SessionWrapper) {
				sessObj = ((SessionWrapper) sessObj).getActualSession();
			}
			if (sessObj instanceof SessionImplementor) {
				SessionImplementor session = (SessionImplementor)sessObj;
				CollectionEntry entry = session.getPersistenceContext().getCollectionEntry((PersistentCollection)value);
				CollectionPersister persister = entry.getLoadedPersister();
				
				if (value instanceof List)
				{
					return persister.elementExists(entry.getLoadedKey(), key, session);
				}
				else if (value instanceof Map)
				{
					if (keyType != null)
						key = getTypedValue(key,keyType);
					return persister.indexExists(entry.getLoadedKey(),key,session);
				}
			}				
		}
		// Loaded or plain collections test membership in memory. A List checks for the element and
		// a Map checks for the key.
		if (value instanceof List)
		{
			return ((List)value).contains(key);
		}
		else if (value instanceof Map && !(value instanceof TemplateProxy))
		{
			if (keyType != null)
				key = getTypedValue(key,keyType);
			return ((Map)value).containsKey(key);
		}
		// A single-valued relation is a match when the argument equals the current value.
		return key.equals(value);
	}

	
	public String getName()
	{
		return this.methodName;
	}

	/**
	 * Returns the same names built by getUDFParams, in declaration order.
	 */
	protected String[] getParamList()
	{
		return this.udfParams;
	}

	public Object getMetadata() {
		return this.metadata;
	}

	public String getPagePath() {
		return this.pagePath;
	}
}
