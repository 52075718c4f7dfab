// Stand-in for the host application server's CFPage: a compiled page; here only the holder of
// its page context.
package coldfusion.runtime;

public class CFPage {
	public NeoPageContext pageContext;

	public CFPage() {
	}

	public CFPage(NeoPageContext pageContext) {
		this.pageContext = pageContext;
	}
}
