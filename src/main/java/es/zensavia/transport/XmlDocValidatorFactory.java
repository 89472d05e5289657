package es.zensavia.transport;

import org.xml.sax.SAXException;

import es.zensavia.transport.xml.XmlDoc;

/**
 * Validadores de los tipos de documento.
 */
public final class XmlDocValidatorFactory {

    private XmlDocValidatorFactory() {
    }

    /**
     * @return el validador de los documentos del tipo
     * @throws SAXException si no se puede cargar el esquema del tipo
     */
    public static XmlDocValidator getValidator(final int type) throws SAXException {
        // An index outside XmlDoc.TYPES throws IndexOutOfBoundsException. Every call loads and
        // compiles the schema again.
        return new XmlDocValidator(XmlDoc.TYPES.get(type));
    }
}
