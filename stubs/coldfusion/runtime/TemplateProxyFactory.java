// Stand-in for the host application server's TemplateProxyFactory: finds component files and
// creates component instances (with the functions application code registered in Java).
package coldfusion.runtime;

import coldfusion.server.ORMService;
import coldfusion.server.StandInHost;
import coldfusion.util.Key;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TemplateProxyFactory {
	/** component full name (lower case) -> function name -> body */
	private static final Map<String, AttributeCollection> functions = new ConcurrentHashMap<>();

	private TemplateProxyFactory() {
	}

	/** Gives the function functionName of componentName (a dotted name) a Java body. */
	public static void registerFunction(String componentName, String functionName, UDFMethod fn) {
		AttributeCollection fns = functions.computeIfAbsent(componentName.toLowerCase(Locale.ROOT),
				k -> new AttributeCollection());
		synchronized (fns) {
			fns.put(functionName, fn);
		}
	}

	static UDFMethod findFunction(String componentName, String functionName) {
		AttributeCollection fns = componentName == null ? null : functions.get(componentName.toLowerCase(Locale.ROOT));
		if (fns == null)
			return null;
		synchronized (fns) {
			return (UDFMethod) fns.get(functionName);
		}
	}

	private static Map<Object, Object> functionsOf(String componentName) {
		AttributeCollection fns = componentName == null ? null : functions.get(componentName.toLowerCase(Locale.ROOT));
		if (fns == null)
			return Collections.emptyMap();
		synchronized (fns) {
			return new LinkedHashMap<>(fns);
		}
	}

	/** The .cfc file of a component name; fails when there is none. */
	public static File getTemplateFile(String name, NeoPageContext pageContext) {
		File f = MetadataUtils.findComponent(name, null);
		if (f == null)
			throw new ApplicationException("Could not find the component " + name + ".");
		return f;
	}

	/** A proxy carrying only the component's metadata (no instance set-up). */
	public static TemplateProxy createTemplateProxyForMetaData(String name, NeoPageContext pageContext, Object unused) {
		TemplateProxy p = new TemplateProxy();
		p.setMetadata((AttributeCollection) MetadataUtils.getComponentMetadata(getTemplateFile(name, pageContext),
				pageContext, null));
		p.page = new CfJspPage(pageContext);
		return p;
	}

	/** An instance of the component in file; a bare instance when the file does not exist. */
	public static TemplateProxy resolveFile(NeoPageContext pageContext, File file) {
		if (!file.isFile()) {
			TemplateProxy p = new TemplateProxy();
			AttributeCollection md = new AttributeCollection();
			String name = file.getName().replaceFirst("(?i)\\.cfc$", "");
			md.put("NAME", name);
			md.put("FULLNAME", name);
			md.put("PATH", file.getAbsolutePath());
			md.put("TYPE", "component");
			md.put("EXTENDS", MetadataUtils.rootMetadata());
			md.put("PROPERTIES", new Object[0]);
			md.put("FUNCTIONS", new Object[0]);
			p.setMetadata(md);
			p.page = new CfJspPage(pageContext);
			return p;
		}
		return createInstance(file, pageContext);
	}

	public static TemplateProxy resolveName(String name, NeoPageContext pageContext) {
		return createInstance(getTemplateFile(name, pageContext), pageContext);
	}

	/**
	 * A new instance of the component in file: a persistent or embedded component gets its proxy
	 * from the ORM service (the module's component tuplizer needs one); registered functions of the component and its ancestors, implicit accessors for
	 * every property and the relation methods from the ORM service go into its this scope; then
	 * initCompleted() runs.
	 */
	public static TemplateProxy createInstance(File file, NeoPageContext pageContext) {
		AttributeCollection md = (AttributeCollection) MetadataUtils.getComponentMetadata(file, pageContext, null);
		if ("interface".equalsIgnoreCase(String.valueOf(md.get("TYPE"))))
			throw new ApplicationException("The interface " + md.get("FULLNAME") + " cannot be instantiated.");
		ORMService orm = StandInHost.orm();
		TemplateProxy p;
		if (Cast._boolean(md.get("persistent"), false) || Cast._boolean(md.get("embedded"), false)) {
			if (orm == null)
				throw new ApplicationException("The ORM service is not available for the persistent component "
						+ md.get("FULLNAME") + ".");
			p = (TemplateProxy) orm.getPersistentTemplateProxy();
		} else {
			p = new TemplateProxy();
		}
		p.cfcFullyQualifiedName = (String) md.get("FULLNAME");
		p.setMetadata(md);
		p.page = new CfJspPage(pageContext);

		List<AttributeCollection> chain = MetadataUtils.chain(md);
		Collections.reverse(chain); // farthest ancestor first, so nearer declarations win
		// functions declared without a Java body, and those of a host-shipped interface (no file),
		// do nothing; generated and registered functions replace them
		for (AttributeCollection c : chain) {
			declare(p, (Object[]) c.get("FUNCTIONS"));
			Object impl = c.get("IMPLEMENTS");
			if (impl instanceof Map)
				for (Object i : ((Map<?, ?>) impl).values())
					if (i instanceof AttributeCollection && ((AttributeCollection) i).get("PATH") == null)
						declare(p, (Object[]) ((AttributeCollection) i).get("FUNCTIONS"));
		}
		for (AttributeCollection c : chain)
			p.thisScope.putAll(functionsOf((String) c.get("FULLNAME")));
		for (AttributeCollection c : chain) {
			Object[] props = (Object[]) c.get("PROPERTIES");
			if (props == null)
				continue;
			for (Object o : props) {
				AttributeCollection prop = (AttributeCollection) o;
				String name = (String) prop.get("NAME");
				if (name == null)
					continue;
				if (Cast._boolean(prop.get("getter"), true))
					addImplicit(p, new Accessor("get" + name, name, false));
				if (Cast._boolean(prop.get("setter"), true))
					addImplicit(p, new Accessor("set" + name, name, true));
				String fieldType = (String) prop.get("fieldtype");
				if (orm != null && fieldType != null && isRelation(fieldType)) {
					Map<Key, ImplicitUDFMethod> rel = orm.setImplicitMethods(fieldType, prop, name,
							(String) c.get("PATH"), new LinkedHashMap<Key, ImplicitUDFMethod>());
					for (Map.Entry<Key, ImplicitUDFMethod> e : rel.entrySet())
						addImplicit(p, e.getKey().toString(), e.getValue());
				}
			}
		}
		p.initCompleted();
		return p;
	}

	private static void declare(TemplateProxy p, Object[] fns) {
		if (fns != null)
			for (Object f : fns) {
				Object name = ((Map<?, ?>) f).get("NAME");
				if (name != null && !p.thisScope.containsKey(name))
					p.thisScope.put(name, new Declared(name.toString()));
			}
	}

	private static boolean isRelation(String fieldType) {
		String f = fieldType.trim().toLowerCase(Locale.ROOT);
		return f.equals("one-to-many") || f.equals("many-to-many") || f.equals("one-to-one") || f.equals("many-to-one");
	}

	private static void addImplicit(TemplateProxy p, UDFMethod m) {
		addImplicit(p, m.getName(), m);
	}

	/** A generated function; a function registered under the same name takes precedence. */
	private static void addImplicit(TemplateProxy p, String name, UDFMethod m) {
		p.implicitMethods.put(name, m);
		Object current = p.thisScope.get(name);
		if (!(current instanceof UDFMethod) || current instanceof ImplicitUDFMethod)
			p.thisScope.put(name, m);
	}

	/** A function declared in the component file that has no Java body: it returns null. */
	static final class Declared extends ImplicitUDFMethod {
		Declared(String name) {
			super(name);
			init();
		}

		@Override
		protected Object runFunction(Object instance, CFPage parent, ArgumentCollection args) {
			return null;
		}
	}

	/** Implicit getter / setter of a property over the variables scope; a setter returns the instance. */
	static final class Accessor extends ImplicitUDFMethod {
		private final String property;
		private final boolean setter;

		Accessor(String name, String property, boolean setter) {
			super(name);
			this.property = property;
			this.setter = setter;
			init();
		}

		@Override
		protected String[] getParamList() {
			return setter ? new String[] { property } : new String[0];
		}

		@Override
		public Object invoke(Object instance, String calledName, Object parent, Object[] args) {
			TemplateProxy cfc = (TemplateProxy) instance;
			if (!setter)
				return cfc.getVariableScope().get(property);
			cfc.getVariableScope().bind(property, args == null || args.length == 0 ? null : Variable.unwrap(args[0]));
			return cfc;
		}

		@Override
		protected Object runFunction(Object instance, CFPage parent, ArgumentCollection args) {
			return invoke(instance, getName(), parent, args.values().toArray());
		}
	}
}
