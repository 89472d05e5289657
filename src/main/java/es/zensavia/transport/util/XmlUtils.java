package es.zensavia.transport.util;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Creación de los parsers de XML.
 */
public final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * @return un parser nuevo, consciente de los espacios de nombres
     */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
        // A new factory on every call; the builder it returns is the caller's alone.
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the schema validator and XPath see element namespaces in the
        // DOM.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }
}
