// Stand-in for the host application server's CfJspPage: the page of a component; its
// pageContext field (inherited from CFPage) is the page context the component runs in.
package coldfusion.runtime;

public class CfJspPage extends CFPage {
	public CfJspPage() {
	}

	public CfJspPage(NeoPageContext pageContext) {
		super(pageContext);
	}
}
