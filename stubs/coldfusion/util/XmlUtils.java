// Stand-in for the host application server's XmlUtils: DOM parsing through JAXP and writing
// through xerces' serializer.
package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

@SuppressWarnings("deprecation")
public final class XmlUtils {
	private XmlUtils() {
	}

	public static Document createNewDocument() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	/** Parses a file; with validating on, any validation error fails the parse. */
	public static Document getDocument(File file, EntityResolver resolver, boolean validating)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(validating);
		factory.setNamespaceAware(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		if (resolver != null) {
			builder.setEntityResolver(resolver);
		}
		builder.setErrorHandler(new ErrorHandler() {
			public void warning(SAXParseException e) {
			}

			public void error(SAXParseException e) throws SAXException {
				throw e;
			}

			public void fatalError(SAXParseException e) throws SAXException {
				throw e;
			}
		});
		return builder.parse(file);
	}

	/** An indenting UTF-8 XML output format. */
	public static OutputFormat createDefaultFormat() {
		OutputFormat format = new OutputFormat("xml", "UTF-8", true);
		format.setIndent(4);
		format.setLineWidth(0);
		return format;
	}

	public static void saveDocument(Document document, OutputFormat format, OutputStream out) throws IOException {
		new XMLSerializer(out, format).serialize(document);
		out.flush();
	}
}
