/*
 * Rewrites a Hibernate mapping DOM so that classes, components and associations declared with a
 * "cfc." prefix map to dynamic entities. transform reads the root's package first, because every
 * later name lookup depends on it. It then handles class and subclass elements, then
 * component-like elements, then association elements. Class elements lose their name attribute,
 * gain an entity-name taken from the CFC-to-entity map and get a tuplizer child. Components keep a
 * class attribute naming the CFC and get a pojo tuplizer. The document is changed in place and
 * read back through getDocument.
 */
package coldfusion.orm.hibernate;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MappingTransformer {
	
	private static final String cfcStartIdentifier = "cfc.";
	private Document doc;
	/**
	 * Keyed by the full CFC name as built by getCFCNameForClassName; its values are written into
	 * entity-name and extends attributes.
	 */
	private Map<String, String> cfcNameVsEntityName;
	/**
	 * Stays null when the root has no non-blank package attribute, and unqualified names are then
	 * left unqualified.
	 */
	private String pakkage;
	private Element root;
	
	public MappingTransformer(Document doc, Map<String, String> cfcNameVsEntityName) {
		this.doc = doc;
		this.cfcNameVsEntityName = cfcNameVsEntityName;
		root = doc.getDocumentElement();
	}
	
	public Document getDocument() {
		return doc;
	}
	
	public void transform() { 
		// This local shadows the field, and the field is set only when the trimmed value is
		// non-empty.
		String pakkage = root.getAttribute("package");
		if(pakkage.trim().length() > 0) {
			this.pakkage = pakkage.trim();
		}
				
		transformAllClassNodes();
		transformComponentNodes();
		transformAllRelationNodes();
	}

	private void transformAllClassNodes() {
		transformClassNodes("class");
		transformClassNodes("subclass");
		transformClassNodes("joined-subclass");
		transformClassNodes("union-subclass");
	}

	private void transformClassNodes(String classNodeName) {
		// getElementsByTagName searches all descendants of the root in document order, so nested
		// subclasses are found as well as top-level ones.
		NodeList nodes = root.getElementsByTagName(classNodeName);
		int length = nodes.getLength();
		for(int i = 0; i < length; i++) {
			transformClassNode((Element)nodes.item(i), classNodeName);
		}
	}

	private void transformClassNode(Element classNode, String classNodeName) {
		String className = classNode.getAttribute("name");
		// An element whose name lacks the "cfc." prefix is left entirely untouched.
		if(!className.startsWith(cfcStartIdentifier)) {
			return;
		}
		setEntityName(classNode, "name");
		addTuplizerNode(classNode, classNodeName);

		// Only the subclass forms carry an extends attribute that points at a parent entity.
		if(classNodeName.equals("subclass") || classNodeName.equals("joined-subclass") || classNodeName.equals("union-subclass")) {
			transformExtends(classNode);
		}
	}

	private void transformExtends(Element classNode) {
		String extendedClass = classNode.getAttribute("extends");
		if(!extendedClass.startsWith(cfcStartIdentifier)) {
			return;
		}
		
		String extendedCfcName = getCFCNameForClassName(extendedClass);
		String extendedEntityName = cfcNameVsEntityName.get(extendedCfcName);
		// For example, extends "cfc.Person" under package "model" looks up "model.Person" and
		// writes back that CFC's entity name.
		classNode.setAttribute("extends", extendedEntityName);
	}

	private void setEntityName(Element node, String classAttributeName) {
		String className = node.getAttribute(classAttributeName);
		if(!className.startsWith(cfcStartIdentifier)) {
			return;
		}
		
		// The class attribute is dropped so that the node is bound by entity-name alone.
		node.removeAttribute(classAttributeName);
		
		String cfcName = getCFCNameForClassName(className);
		
		String entityName = node.getAttribute("entity-name");
		// An entity-name that is already present wins over the map lookup.
		if(entityName.length() == 0) {
			entityName = cfcNameVsEntityName.get(cfcName);
			node.setAttribute("entity-name", entityName);
		}		
	}
	
	private String getCFCNameForClassName(String className) {
		// Example: "cfc.Person" with package "model" gives "model.Person", while "cfc.app.Person"
		// gives "app.Person" because the dot already qualifies it.
		String cfcName = className.substring(cfcStartIdentifier.length());
		if(pakkage != null && cfcName.indexOf('.') < 0) {
			cfcName = pakkage+"."+cfcName;
		}
		return cfcName;
	}

	private void addTuplizerNode(Element classNode, String classTagName) {
		if(classTagName.equals("class")) {
			addClassTuplizerNode(classNode);
		}
		else if(classTagName.equals("subclass")) {
			addSubclassTuplizerNode(classNode);
		} 
		else if(classTagName.equals("joined-subclass")) {
			addJoinedSubclassTuplizerNode(classNode);
		} 
		else if(classTagName.equals("union-subclass")) {
			addUnionSubclassTuplizerNode(classNode);
		}
	} 


	private Node getCacheNode(Element classNode) {
		Node initNode = classNode.getFirstChild();
		while( initNode != null ) {
			if( initNode.getNodeName().equals( "cache" ) ) {
				return initNode;
			}
			initNode   = initNode.getNextSibling();
		}
		return null;
	}

	private void addClassTuplizerNode(Element classNode) {
		// The search covers all descendants and falls back to composite-id; when neither is found,
		// no tuplizer is added.
		NodeList idList = classNode.getElementsByTagName("id");
		if( idList.getLength() == 0 ) {
			idList = classNode.getElementsByTagName("composite-id");
		}
		if( idList.getLength() > 0 ) {
			Element tuplizer = createTuplizerNode();
			Node cacheNode = getCacheNode( classNode );
			if( cacheNode != null ) {
				// The tuplizer goes before a direct cache child if there is one, and otherwise
				// before the first id element.
				classNode.insertBefore( tuplizer, cacheNode );
			} else {
				Node idNode = idList.item(0);
				classNode.insertBefore(tuplizer, idNode);
			}
		}
	}

	private void addSubclassTuplizerNode(Element subclassNode) {
		NodeList childNodes = subclassNode.getChildNodes();
		int length = childNodes.getLength();
		Element tuplizer = createTuplizerNode();
		if(length == 0)
		{
			subclassNode.appendChild(tuplizer);
		}
		else
		{
			Node subclassChild = childNodes.item(0);
			Node elmtToInsertBefore = null;
			// A leading meta child is skipped. With children meta and property, the tuplizer is
			// inserted before property; with meta alone, it is appended.
			if(subclassChild.getNodeName().equals("meta"))
			{
				if(length == 1) {
					subclassNode.appendChild(tuplizer);
				}
				else {
					elmtToInsertBefore = childNodes.item(1);
				}
			}
			else {
				elmtToInsertBefore = subclassChild;
			}
			
			if(elmtToInsertBefore != null) {
				subclassNode.insertBefore(tuplizer, elmtToInsertBefore);
			}
		}
	}

	private void addJoinedSubclassTuplizerNode(Element joinedSubclassNode) {
		Node keyNode = joinedSubclassNode.getElementsByTagName("key").item(0);
		// With no key element, item(0) is null, and DOM insertBefore with a null reference appends
		// the tuplizer instead.
		joinedSubclassNode.insertBefore(createTuplizerNode(), keyNode);
	}

	private void addUnionSubclassTuplizerNode(Element unionSubclassNode) {
		NodeList childNodes = unionSubclassNode.getChildNodes();
		int length = childNodes.getLength();
		Element tuplizer = createTuplizerNode();
		Node elmtToInsertBefore = null;
		for(int i = 0; i < length; i++)
		{
			Node subclassChild = childNodes.item(i);
			String name = subclassChild.getNodeName();
			// Children of these four kinds are passed over, so the tuplizer lands before the first
			// child of any other kind, or at the end if there is none.
			if(!name.equals("meta") && !name.equals("subselect") && !name.equals("synchronize") && !name.equals("comment")) {
				elmtToInsertBefore = subclassChild;
				break;
			}
		}
		
		if(elmtToInsertBefore == null) {
			unionSubclassNode.appendChild(tuplizer);
		}
		else {
			unionSubclassNode.insertBefore(tuplizer, elmtToInsertBefore);
		}
	}

	private void addComponentTuplizerNode(Element componentNode) {
		NodeList childNodes = componentNode.getChildNodes();
		int length = childNodes.getLength();
		// Components use the pojo entity mode with ComponentTuplizer, unlike the dynamic-map
		// CFCTuplizer used for entities.
		Element tuplizer = createTuplizerNode(ComponentTuplizer.class.getName(), "pojo");
		if(length == 0)
		{
			componentNode.appendChild(tuplizer);
		}
		else
		{
			Node componentChild = childNodes.item(0);
			Node elmtToInsertBefore = null;
			if(componentChild.getNodeName().equals("meta"))
			{
				if(length == 1) {
					componentNode.appendChild(tuplizer);
				}
				else {
					elmtToInsertBefore = childNodes.item(1);
				}
			}
			else {
				elmtToInsertBefore = componentChild;				
			}
			
			if(elmtToInsertBefore != null) {
				componentNode.insertBefore(tuplizer, elmtToInsertBefore);
			}
		}
	}

	private Element createTuplizerNode() {
		return createTuplizerNode(CFCTuplizer.class.getName(), "dynamic-map");
	}

	private Element createTuplizerNode(String className, String entitymode) {
		Element tuplizer = doc.createElement("tuplizer");
		tuplizer.setAttribute("entity-mode", entitymode);
		tuplizer.setAttribute("class", className);
		return tuplizer;
	}
	
	private void transformComponentNodes() {
		transformComponentNodes("component");
		transformComponentNodes("composite-element");
		transformComponentNodes("nested-composite-element");
	}

	private void transformComponentNodes(String componentNodeName) {
		NodeList nodes = root.getElementsByTagName(componentNodeName);
		int length = nodes.getLength();
		for(int i = 0; i < length; i++) {
			Element componentNode = (Element)nodes.item(i);
			String className = componentNode.getAttribute("class");
			if(!className.startsWith(cfcStartIdentifier)) {
				continue;
			}
			
			String cfcName = getCFCNameForClassName(className);
			// Unlike an association, a component keeps its class attribute, but the value is
			// replaced by the resolved CFC name rather than an entity name.
			componentNode.setAttribute("class", cfcName);
			addComponentTuplizerNode(componentNode);
		}
	}

	private void transformAllRelationNodes() {
		transformAllRelationNodes("one-to-one");
		transformAllRelationNodes("one-to-many");
		transformAllRelationNodes("many-to-one");
		transformAllRelationNodes("many-to-many");
		transformAllRelationNodes("key-many-to-one");
		transformAllRelationNodes("map-key-many-to-many");
		transformAllRelationNodes("index-many-to-many");
	}
	
	private void transformAllRelationNodes(String relationTagName) {
		NodeList nodes = root.getElementsByTagName(relationTagName);
		int length = nodes.getLength();
		for(int i = 0; i < length; i++) {
			// Each association's class attribute is converted the same way as a class element's
			// name attribute.
			setEntityName((Element)nodes.item(i),"class");
		}
	}

}
