package es.zensavia.transport.xml;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Lector de los documentos de un tipo.
 */
public class XmlDocExtractor {

    /**
     * Elementos de los campos, en el orden de los accesores de {@link XmlDoc}.
     */
    static final String[] FIELDS = {"email", "holder", "domain", "code", "headTag", "issuer", "serial", "date"};

    /**
     * Nombre del elemento raíz del tipo.
     */
    private final String type;

    XmlDocExtractor(final String type) {
        this.type = type;
    }

    /**
     * @return los valores de los campos del documento
     */
    public XmlDoc extract(final Document doc) throws XPathExpressionException {
        final XPath xpath = XPathFactory.newInstance().newXPath();
        final String[] values = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            // Only the first matching element is read. These unprefixed paths do not match
            // elements in a namespace.
            final Node node = (Node) xpath.evaluate("/" + type + "/" + FIELDS[i], doc, XPathConstants.NODE);
            // A missing element gives null; an empty element gives "".
            values[i] = node == null ? null : node.getTextContent();
        }
        // The value array keeps FIELDS order, which XmlDoc's getters rely on.
        return new XmlDoc(values);
    }
}
