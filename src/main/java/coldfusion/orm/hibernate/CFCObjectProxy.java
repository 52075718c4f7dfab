/*
 * Acts as Hibernate's lazy proxy for a persistent component. It holds the entity name and a
 * CFCLazyInitializer built from the id and session. Almost every override forwards to getTarget,
 * which asks the initializer for the implementation, so the first real use loads the entity
 * through Hibernate. getName is the exception: it is answered from the entity name without
 * loading. Property access, map operations, equality and serialisation all forward too, so the
 * proxy's own inherited scopes are never used for data.
 */
package coldfusion.orm.hibernate;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.orm.ORMUtils;
import coldfusion.orm.PersistentTemplateProxy;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;

import jakarta.servlet.jsp.PageContext;

import java.io.NotSerializableException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.proxy.AbstractLazyInitializer;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

public class CFCObjectProxy extends PersistentTemplateProxy implements HibernateProxy {
    /**
     * Created once in the constructor; it owns the id and session used to load the target.
     */
    private CFCLazyInitializer lazyInitializer;
    private String entityName;
    private static final long serialVersionUID = 1L;
    
    public CFCObjectProxy(String entityName, Serializable id, SharedSessionContractImplementor session) {
        // Uses the flag constructor, because state lives in the target that is loaded later.
        super(true);
        this.entityName = entityName;
        lazyInitializer = new CFCLazyInitializer(entityName, id, session);
    }

    public LazyInitializer getHibernateLazyInitializer() {
        return lazyInitializer;
    }

    public String getEntityName() {
        return entityName;
    }

    /**
     * Hibernate's initializer loads the entity on the first call; later calls return the same
     * loaded instance.
     */
    public PersistentTemplateProxy getTarget() {
        return lazyInitializer.getTemplateProxy();
    }

    /**
     * Map-style lookups go to the loaded component, so they also trigger loading.
     */
    @Override
    public Object get(Object key) {
        return getTarget().get(key);
    }

    @Override
    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
           getTarget().setMemoryTrackerProxy(mtp);
    }

    @Override
    public Object getMethodMetaData(String methodName) {
        return getTarget().getMethodMetaData(methodName);
    }

    @Override
    public Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable {
        return getTarget().invoke(methodName, args, pageContext);
    }

    @Override
    public Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable {
        return getTarget().invoke(methodName, args, pageContext);
    }

    @Override
    public Object invoke(String methodName, Object[] args, Map mapArgs, CfJspPage invokePage, FusionContext ctx) throws Throwable {
        return getTarget().invoke(methodName, args, mapArgs, invokePage, ctx);
    }

    @Override
    public CfJspPage setupScopesForInvoke(PageContext pageContext, FusionContext ctx) {
        return getTarget().setupScopesForInvoke(pageContext, ctx);
    }

    @Override
    public CfJspPage setupScopesForReport(NeoPageContext pageContext, FusionContext ctx, boolean isSubReport) {
        return getTarget().setupScopesForReport(pageContext, ctx, isSubReport);
    }

    @Override
    public UDFMethod resolveMethod(String methodName) {
        return getTarget().resolveMethod(methodName);
    }

    @Override
    public UDFMethod resolveMethod(String methodName, boolean throwOnError) {
        return getTarget().resolveMethod(methodName, throwOnError);
    }

    @Override
    public String[] getImplementedInterfaces() {
        return getTarget().getImplementedInterfaces();
    }

    @Override
    public String[] getSuperNames() {
        return getTarget().getSuperNames();
    }

    @Override
    public void verifyInterfacesImpl(NeoPageContext pageContext) throws Throwable {
        getTarget().verifyInterfacesImpl(pageContext);
    }

    @Override
    public void verifyInterfaceImpl(String interfaceName, NeoPageContext pageContext) throws Throwable {
        getTarget().verifyInterfaceImpl(interfaceName, pageContext);
    }

    @Override
    public ArrayList getMethods() throws Throwable {
       return getTarget().getMethods();
    }

    @Override
    public String getName() {
        // Resolved from the entity name alone, so name checks, such as the one in
        // PersistentTemplateProxy.equals, do not load the target.
        return ORMUtils.getCFCName(entityName);
    }

    @Override
    public boolean doesImplement(TemplateProxy interfaceProxy, NeoPageContext pageContext) throws Throwable {
       return getTarget().doesImplement(interfaceProxy, pageContext);
    }

    @Override
    public boolean doesExtend(TemplateProxy superProxy, NeoPageContext pageContext) throws Throwable {
        return getTarget().doesExtend(superProxy, pageContext);
    }

    @Override
    public void setResolvedInterface(String interfaceShortName, String interfaceFullName, String filePath) {
        getTarget().setResolvedInterface(interfaceShortName, interfaceFullName, filePath);
    }

    @Override
    public AttributeCollection getResolvedInterface(String interfaceShortName) {
        return getTarget().getResolvedInterface(interfaceShortName);
    }

    @Override
    public boolean isComponent() {
        return getTarget().isComponent();
    }

    @Override
    public boolean isInterface() {
        return getTarget().isInterface();
    }

    @Override
    public boolean isInstanceOf(String typeName) {
        return getTarget().isInstanceOf(typeName);
    }

    @Override
    public boolean isParentChanged() {
        return getTarget().isParentChanged();
    }

    @Override
    public boolean implementedInterfacesChanged(NeoPageContext pageContext) throws Throwable {
        return getTarget().implementedInterfacesChanged(pageContext);
    }

    @Override
    public boolean isParentInterfaceChanged(NeoPageContext pageContext, HashSet parentClasses) throws Throwable {
        return getTarget().isParentInterfaceChanged(pageContext, parentClasses);
    }

    @Override
    public Object getMetadata() {
        return getTarget().getMetadata();
    }

    @Override
    public Object getRuntimeMetadata() {
        return getTarget().getRuntimeMetadata();
    }

    /**
     * Serialization writes the target's replacement, not the proxy. If the target cannot be
     * serialized, the error is thrown unchecked, as HibernateProxy declares no exception.
     */
    @Override
    public Object writeReplace() {
        try {
            return getTarget().writeReplace();
        } catch (NotSerializableException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean cfcEquals(Object o) {
        // Compares using the target's base-class equality, not by key values.
        return getTarget().cfcEquals(o);
    }

    /**
     * Another proxy is unwrapped first, so two proxies for id 5 compare their loaded targets by
     * key values; a proxy compared with a plain entity compares target with entity.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) 
            return true;
        
        if(o instanceof CFCObjectProxy) 
            o = ((CFCObjectProxy) o).getTarget();
        
        return getTarget().equals(o);
    }

    @Override
    public int hashCode() {
       // Defers to the target so that equal proxies and entities share a hash.
       return getTarget().hashCode();
    }   
    
    @Override
    public Object getProperty(String propertyName) {
        return getTarget().getProperty(propertyName);
    }

    @Override
    public void setProperty(String propertyName, Object value) {
        getTarget().setProperty(propertyName, value);
    }
    
    @Override
    public TemplateProxy duplicate(IdentityHashMap refCache) {
       return getTarget().duplicate(refCache);
    }

    @Override
    public synchronized Object put(Object key, Object value) {
       // synchronized locks this proxy, not the target that actually holds the data.
       return getTarget().put(key, value);
    }

    @Override
    public synchronized Object remove(Object key) {
       return getTarget().remove(key);
    }

    @Override
    public synchronized int size() {
       return getTarget().size();
    }

    @Override
    public synchronized boolean containsKey(Object key) {
       return getTarget().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
       return getTarget().containsValue(value);
    }

    @Override
    public void putAll(Map t) {
        getTarget().putAll(t);
    }

    @Override
    public Set keySet() {
        return getTarget().keySet();
    }

    @Override
    public Collection values() {
        return getTarget().values();
    }

    @Override
    public synchronized void clear() {
        getTarget().clear();
    }

    @Override
    public Iterator valuesIterator() {
        return getTarget().valuesIterator();
    }

    @Override
    public void setScopeType(int scopeType) {
        getTarget().setScopeType(scopeType);
    }

    @Override
    public VariableScope getVariableScope() {
        return getTarget().getVariableScope();
    }

    @Override
    public UDFMethod getImplicitMethod(String methodName, CfJspPage comp) {
        return getTarget().getImplicitMethod(methodName, comp);
    }

    @Override
    public boolean isImplicitUDFRegistered() {
        return getTarget().isImplicitUDFRegistered();
    }
    
    
    /**
     * Links the proxy to Hibernate's session-based loading; AbstractLazyInitializer keeps the
     * entity name, id and session, and fetches the implementation on demand.
     */
    public static class CFCLazyInitializer extends AbstractLazyInitializer {

        public CFCLazyInitializer(String entityName, Serializable id, SharedSessionContractImplementor session) {
            super(entityName, id, session);
        }

        public PersistentTemplateProxy getTemplateProxy() {
            // Loads the implementation if needed, and assumes it is always a
            // PersistentTemplateProxy.
            return (PersistentTemplateProxy) getImplementation();
        }

        public Class getPersistentClass() {
            // Every entity reports the same persistent class, because entities are told apart by
            // entity name rather than by Java class.
            return PersistentTemplateProxy.class;
        }
    }
}
