package es.zensavia.transport.xml;

/**
 * Lectores de los tipos de documento.
 */
public final class XmlDocExtractorFactory {

    private XmlDocExtractorFactory() {
    }

    /**
     * @return el lector de los documentos del tipo
     */
    public static XmlDocExtractor getExtractor(final int type) {
        // Same index rule as the validator factory: the type must be a valid index of
        // XmlDoc.TYPES.
        return new XmlDocExtractor(XmlDoc.TYPES.get(type));
    }
}
