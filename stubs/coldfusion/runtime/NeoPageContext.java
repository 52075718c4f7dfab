// Stand-in for the host application server's NeoPageContext: a page context without servlet
// machinery (trivial bodies) that holds the page's attributes and variables scope.
package coldfusion.runtime;

import jakarta.el.ELContext;
import jakarta.servlet.Servlet;
import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.servlet.jsp.JspWriter;
import jakarta.servlet.jsp.PageContext;
import jakarta.servlet.jsp.el.ExpressionEvaluator;
import jakarta.servlet.jsp.el.VariableResolver;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NeoPageContext extends PageContext {
	private final VariableScope variables;
	private final Map<String, Object> attributes = new ConcurrentHashMap<>();
	private Object page;

	public NeoPageContext() {
		this(new VariableScope());
	}

	public NeoPageContext(VariableScope variables) {
		this.variables = variables;
	}

	public VariableScope getVariableScope() {
		return variables;
	}

	public void setPage(Object page) {
		this.page = page;
	}

	/**
	 * initialize ignores all of its arguments, so getRequest, getResponse, getSession, getOut and
	 * the servlet getters below always return null, whereas a JSP page context returns the objects
	 * it was initialized with.
	 */
	public void initialize(Servlet servlet, ServletRequest request, ServletResponse response, String errorPageURL,
			boolean needsSession, int bufferSize, boolean autoFlush) {
	}

	public void release() {
		attributes.clear();
	}

	public HttpSession getSession() {
		return null;
	}

	public Object getPage() {
		return page;
	}

	public ServletRequest getRequest() {
		return null;
	}

	public ServletResponse getResponse() {
		return null;
	}

	public Exception getException() {
		return null;
	}

	public ServletConfig getServletConfig() {
		return null;
	}

	public ServletContext getServletContext() {
		return null;
	}

	public void forward(String relativeUrlPath) {
		throw new UnsupportedOperationException("forward");
	}

	public void include(String relativeUrlPath) {
		throw new UnsupportedOperationException("include");
	}

	public void include(String relativeUrlPath, boolean flush) {
		throw new UnsupportedOperationException("include");
	}

	public void handlePageException(Exception e) {
		throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
	}

	public void handlePageException(Throwable t) {
		throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	/**
	 * The scope argument is ignored in this stub, so page, request, session and application
	 * attributes all share one map; a JSP page context keeps each scope apart.
	 */
	public void setAttribute(String name, Object value, int scope) {
		setAttribute(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Object getAttribute(String name, int scope) {
		return attributes.get(name);
	}

	public Object findAttribute(String name) {
		return attributes.get(name);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public void removeAttribute(String name, int scope) {
		attributes.remove(name);
	}

	public int getAttributesScope(String name) {
		return attributes.containsKey(name) ? PAGE_SCOPE : 0;
	}

	public Enumeration<String> getAttributeNamesInScope(int scope) {
		return Collections.enumeration(attributes.keySet());
	}

	public JspWriter getOut() {
		return null;
	}

	@SuppressWarnings("deprecation")
	public ExpressionEvaluator getExpressionEvaluator() {
		return null;
	}

	@SuppressWarnings("deprecation")
	public VariableResolver getVariableResolver() {
		return null;
	}

	public ELContext getELContext() {
		return null;
	}
}
