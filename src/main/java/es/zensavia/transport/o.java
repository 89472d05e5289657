package es.zensavia.transport;

import org.xml.sax.SAXException;

import es.zensavia.transport.xml.XmlDoc;

/**
 * Validadores de los tipos de documento.
 */
public final class o {

    private o() {
    }

    /**
     * @return el validador de los documentos del tipo
     * @throws SAXException si no se puede cargar el esquema del tipo
     */
    public static n a(final int type) throws SAXException {
        return new n(XmlDoc.TYPES.get(type));
    }
}
