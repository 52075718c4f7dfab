// Stand-in for the host application server's TemplateProxy: a component instance. As a Map it is
// the component's this scope (functions by name); its data lives in the variables scope.
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.memory.MemoryTrackerProxy;

import jakarta.servlet.jsp.PageContext;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TemplateProxy implements Map, Serializable {
	private static final long serialVersionUID = 1L;

	/** When on, property defaults computed at run time are evaluated at creation. */
	public static boolean PROPERTY_EAGER_EVAL_ENABLED = false;

	protected VariableScope varScope = new VariableScope();
	public String cfcFullyQualifiedName;
	public transient CfJspPage page;

	/** the this scope: functions and public data */
	final AttributeCollection thisScope = new AttributeCollection();
	/** generated functions: property accessors and relation methods */
	final AttributeCollection implicitMethods = new AttributeCollection();
	private AttributeCollection metadata;
	private final AttributeCollection resolvedInterfaces = new AttributeCollection();
	private int scopeType;
	private transient MemoryTrackerProxy memoryTracker;

	public TemplateProxy() {
	}

	/** For proxies that forward every call elsewhere and keep no state. */
	public TemplateProxy(boolean dummy) {
	}

	public TemplateProxy(HashMap thisScopeMap, HashMap varScopeMap, String cfcFullyQualifiedName) {
		if (thisScopeMap != null)
			thisScope.putAll(thisScopeMap);
		if (varScopeMap != null)
			varScope.putAll(varScopeMap);
		this.cfcFullyQualifiedName = cfcFullyQualifiedName;
	}

	void setMetadata(AttributeCollection metadata) {
		this.metadata = metadata;
		if (metadata != null && cfcFullyQualifiedName == null)
			cfcFullyQualifiedName = (String) metadata.get("FULLNAME");
	}

	/** Hook called by the host once the instance is set up: binds the literal property defaults. */
	public void initCompleted() {
		for (AttributeCollection c : MetadataUtils.chain(metadata)) {
			Object[] props = (Object[]) c.get("PROPERTIES");
			if (props == null)
				continue;
			for (Object o : props) {
				AttributeCollection p = (AttributeCollection) o;
				Object def = p.get("DEFAULT");
				String name = (String) p.get("NAME");
				if (def != null && name != null && !"$DYNAMIC_EXPR$".equals(def) && varScope.get(name) == null)
					varScope.bind(name, Cast._typedDefault(def, (String) p.get("TYPE")));
			}
		}
	}

	protected TemplateProxy newInstance() {
		return new TemplateProxy();
	}

	// ---- identity and metadata ----

	public String getName() {
		return cfcFullyQualifiedName;
	}

	public Object getMetadata() {
		return metadata;
	}

	public Object getRuntimeMetadata() {
		return metadata;
	}

	public VariableScope getVariableScope() {
		return varScope;
	}

	/** A default computed at run time; the stand-in evaluates no expressions. */
	public Object getPagePropertyDefault(String propertyName) {
		return null;
	}

	public boolean isInterface() {
		return metadata != null && "interface".equalsIgnoreCase(String.valueOf(metadata.get("TYPE")));
	}

	public boolean isComponent() {
		return !isInterface();
	}

	/** True when typeName names this component, an ancestor or an implemented interface. */
	public boolean isInstanceOf(String typeName) {
		if (typeName == null)
			return false;
		if (typeName.equalsIgnoreCase("component") || typeName.equalsIgnoreCase(MetadataUtils.ROOT_COMPONENT))
			return true;
		return instanceOf(metadata, typeName.trim());
	}

	private static boolean instanceOf(AttributeCollection md, String type) {
		for (AttributeCollection c : MetadataUtils.chain(md)) {
			if (nameMatches(c, type))
				return true;
			Object impl = c.get("IMPLEMENTS");
			if (impl instanceof Map)
				for (Object e : ((Map) impl).entrySet()) {
					Map.Entry en = (Map.Entry) e;
					if (String.valueOf(en.getKey()).equalsIgnoreCase(type))
						return true;
					if (en.getValue() instanceof AttributeCollection) {
						AttributeCollection imd = (AttributeCollection) en.getValue();
						if (nameMatches(imd, type) || interfaceExtends(imd, type))
							return true;
					}
				}
		}
		return false;
	}

	private static boolean interfaceExtends(AttributeCollection imd, String type) {
		Object ext = imd.get("EXTENDS");
		if (ext instanceof Map)
			for (Object v : ((Map) ext).values())
				if (v instanceof AttributeCollection && (nameMatches((AttributeCollection) v, type)
						|| interfaceExtends((AttributeCollection) v, type)))
					return true;
		return false;
	}

	/** Full name, or the last part of it when type is not dotted. */
	private static boolean nameMatches(AttributeCollection md, String type) {
		for (Object n : new Object[] { md.get("FULLNAME"), md.get("NAME") }) {
			if (n == null)
				continue;
			String s = n.toString();
			if (s.equalsIgnoreCase(type))
				return true;
			if (type.indexOf('.') < 0 && s.toLowerCase().endsWith("." + type.toLowerCase()))
				return true;
		}
		return false;
	}

	public String[] getSuperNames() {
		List<String> names = new ArrayList<>();
		List<AttributeCollection> chain = MetadataUtils.chain(metadata);
		for (int i = 1; i < chain.size(); i++)
			names.add((String) chain.get(i).get("FULLNAME"));
		names.add(MetadataUtils.ROOT_COMPONENT);
		return names.toArray(new String[0]);
	}

	public String[] getImplementedInterfaces() {
		List<String> names = new ArrayList<>();
		for (AttributeCollection c : MetadataUtils.chain(metadata)) {
			Object impl = c.get("IMPLEMENTS");
			if (impl instanceof Map)
				for (Object k : ((Map) impl).keySet())
					names.add(String.valueOf(k));
		}
		return names.toArray(new String[0]);
	}

	/** Checks that every function of every implemented interface (with a file) is declared. */
	public void verifyInterfacesImpl(NeoPageContext pageContext) throws Throwable {
		for (String name : getImplementedInterfaces())
			verifyInterfaceImpl(name, pageContext);
	}

	public void verifyInterfaceImpl(String interfaceName, NeoPageContext pageContext) throws Throwable {
		for (AttributeCollection c : MetadataUtils.chain(metadata)) {
			Object impl = c.get("IMPLEMENTS");
			Object imd = impl instanceof Map ? ((Map) impl).get(interfaceName) : null;
			if (!(imd instanceof AttributeCollection))
				continue;
			Object[] fns = (Object[]) ((AttributeCollection) imd).get("FUNCTIONS");
			if (fns == null)
				continue;
			for (Object f : fns) {
				String fn = (String) ((Map) f).get("NAME");
				// Only the function name is checked in this stub; ColdFusion also rejects an
				// implementation whose arguments or return type differ from those the interface
				// declares.
				if (!declaresFunction(fn) && resolveMethod(fn, false) == null)
					throw new ApplicationException("The component " + getName() + " does not implement the function "
							+ fn + " of the interface " + interfaceName + ".");
			}
		}
	}

	private boolean declaresFunction(String fn) {
		for (AttributeCollection c : MetadataUtils.chain(metadata)) {
			Object[] fns = (Object[]) c.get("FUNCTIONS");
			if (fns != null)
				for (Object f : fns)
					if (fn.equalsIgnoreCase(String.valueOf(((Map) f).get("NAME"))))
						return true;
		}
		return false;
	}

	public boolean doesImplement(TemplateProxy interfaceProxy, NeoPageContext pageContext) throws Throwable {
		return interfaceProxy != null && isInstanceOf(interfaceProxy.getName());
	}

	public boolean doesExtend(TemplateProxy superProxy, NeoPageContext pageContext) throws Throwable {
		if (superProxy == null)
			return false;
		for (String s : getSuperNames())
			if (s.equalsIgnoreCase(superProxy.getName()))
				return true;
		return false;
	}

	public void setResolvedInterface(String interfaceShortName, String interfaceFullName, String filePath) {
		AttributeCollection ac = new AttributeCollection();
		ac.put("NAME", interfaceFullName);
		ac.put("PATH", filePath);
		resolvedInterfaces.put(interfaceShortName, ac);
	}

	public AttributeCollection getResolvedInterface(String interfaceShortName) {
		return (AttributeCollection) resolvedInterfaces.get(interfaceShortName);
	}

	/** The stand-in does not watch files of a live instance. */
	public boolean isParentChanged() {
		return false;
	}

	public boolean implementedInterfacesChanged(NeoPageContext pageContext) throws Throwable {
		return false;
	}

	public boolean isParentInterfaceChanged(NeoPageContext pageContext, HashSet parentClasses) throws Throwable {
		return false;
	}

	// ---- functions ----

	public UDFMethod resolveMethod(String methodName) {
		return resolveMethod(methodName, true);
	}

	/**
	 * A function of this instance by name (case-insensitive): from the this scope, then functions
	 * registered later for the component or an ancestor, then generated ones (a function declared
	 * in the file without a Java body comes after registered ones).
	 */
	public UDFMethod resolveMethod(String methodName, boolean throwOnError) {
		Object m = thisScope.get(methodName);
		if (m instanceof UDFMethod && !(m instanceof TemplateProxyFactory.Declared))
			return (UDFMethod) m;
		for (AttributeCollection c : MetadataUtils.chain(metadata)) {
			UDFMethod fn = TemplateProxyFactory.findFunction((String) c.get("FULLNAME"), methodName);
			if (fn != null)
				return fn;
		}
		if (m instanceof UDFMethod)
			return (UDFMethod) m;
		m = implicitMethods.get(methodName);
		if (m instanceof UDFMethod)
			return (UDFMethod) m;
		if (throwOnError)
			throw new ApplicationException("The method " + methodName + " was not found in component " + getName() + ".");
		return null;
	}

	public UDFMethod getImplicitMethod(String methodName, CfJspPage comp) {
		return (UDFMethod) implicitMethods.get(methodName);
	}

	public boolean isImplicitUDFRegistered() {
		return !implicitMethods.isEmpty();
	}

	public Object getMethodMetaData(String methodName) {
		UDFMethod m = resolveMethod(methodName, false);
		return m == null ? null : m.getMetadata();
	}

	public ArrayList getMethods() throws Throwable {
		ArrayList list = new ArrayList();
		for (Object v : thisScope.values())
			if (v instanceof UDFMethod)
				list.add(v);
		return list;
	}

	public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
		UDFMethod m = resolveMethod(methodName, true);
		return m.invoke(this, methodName, page, args == null ? new Object[0] : args);
	}

	/** invoke(methodName, args, null) for application code: errors other than unchecked ones are wrapped. */
	public Object call(String methodName, Object... args) {
		try {
			return invoke(methodName, args, (PageContext) null);
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Throwable t) {
			throw new ApplicationException(t);
		}
	}

	/** Named arguments go in the order of the function's parameters, else in map order. */
	public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
		UDFMethod m = resolveMethod(methodName, true);
		String[] params = m.getParamList();
		Object[] positional;
		if (args == null) {
			positional = new Object[0];
		} else if (params != null && params.length > 0) {
			AttributeCollection named = new AttributeCollection(args);
			positional = new Object[params.length];
			for (int i = 0; i < params.length; i++)
				positional[i] = named.get(params[i]);
		} else {
			positional = args.values().toArray();
		}
		return m.invoke(this, methodName, page, positional);
	}

	public Object invoke(String methodName, Object[] args, Map mapArgs, CfJspPage invokePage, FusionContext ctx)
			throws Throwable {
		return args != null || mapArgs == null ? invoke(methodName, args, (PageContext) null)
				: invoke(methodName, mapArgs, (PageContext) null);
	}

	public CfJspPage setupScopesForInvoke(PageContext pageContext, FusionContext ctx) {
		return page;
	}

	public CfJspPage setupScopesForReport(NeoPageContext pageContext, FusionContext ctx, boolean isSubReport) {
		return page;
	}

	public void setScopeType(int scopeType) {
		this.scopeType = scopeType;
	}

	public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
		this.memoryTracker = mtp;
	}

	// ---- copying and serialization ----

	public TemplateProxy duplicate(IdentityHashMap refCache) {
		if (refCache != null && refCache.get(this) instanceof TemplateProxy)
			return (TemplateProxy) refCache.get(this);
		TemplateProxy copy = newInstance();
		if (refCache != null)
			refCache.put(this, copy);
		copy.cfcFullyQualifiedName = cfcFullyQualifiedName;
		copy.page = page;
		copy.metadata = metadata;
		copy.scopeType = scopeType;
		copy.thisScope.putAll(thisScope);
		copy.implicitMethods.putAll(implicitMethods);
		copy.varScope.putAll(varScope);
		return copy;
	}

	/** Serialized as a TemplateProxyWrapper, unless the component says serializable="false". */
	public Object writeReplace() throws NotSerializableException {
		if (metadata != null && metadata.get("serializable") != null
				&& !Cast._boolean(metadata.get("serializable"), true))
			throw new NotSerializableException(getName());
		return new TemplateProxyWrapper(getName(), varScope);
	}

	// ---- java.util.Map: the this scope ----

	public Object get(Object key) {
		return thisScope.get(key);
	}

	public Object put(Object key, Object value) {
		return thisScope.put(key, value);
	}

	public Object remove(Object key) {
		return thisScope.remove(key);
	}

	public int size() {
		return thisScope.size();
	}

	public boolean isEmpty() {
		return size() == 0;
	}

	public boolean containsKey(Object key) {
		return thisScope.containsKey(key);
	}

	public boolean containsValue(Object value) {
		return thisScope.containsValue(value);
	}

	public void putAll(Map m) {
		thisScope.putAll(m);
	}

	public void clear() {
		thisScope.clear();
	}

	public Set keySet() {
		return thisScope.keySet();
	}

	public Collection values() {
		return thisScope.values();
	}

	public Set entrySet() {
		return thisScope.entrySet();
	}

	public Iterator valuesIterator() {
		return values().iterator();
	}

	@Override
	public boolean equals(Object o) {
		return this == o;
	}

	@Override
	public int hashCode() {
		return System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return "component " + getName();
	}
}
