package es.zensavia.transport;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.transform.dom.DOMSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import es.zensavia.transport.xml.XmlDoc;

/**
 * Validador de los documentos de un tipo, según su esquema XML ({@code <raíz>.xsd} junto a esta clase).
 */
public class XmlDocValidator {

    /**
     * Logger de la clase.
     */
    private static final Logger logger = LoggerFactory.getLogger(XmlDocValidator.class);

    /**
     * Regla de los dominios: el mismo patrón que fija el esquema para el campo domain.
     */
    private static final Pattern DOMAIN = Pattern.compile("([a-z0-9-]+\\.)+[a-z]{2,}");

    /**
     * Campos que el esquema exige, con sus valores en {@link #validateFields(XmlDoc)}.
     */
    private static final String[] REQUIRED = {"email", "domain", "code", "headTag", "issuer", "serial", "date"};

    /**
     * Esquema del tipo.
     */
    private final Schema schema;

    /**
     * The schema is compiled once per validator. Every validate call gets a fresh Validator from
     * it, because a Schema can be shared but a Validator cannot.
     */
    XmlDocValidator(final String type) throws SAXException {
        schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(XmlDocValidator.class.getResource(type + ".xsd"));
    }

    /**
     * Valida el documento contra el esquema del tipo.
     *
     * @param lenient si los errores de esquema solo se registran
     * @throws IllegalArgumentException con la {@link SAXParseException} como causa, si el documento no cumple el esquema
     */
    public void validate(final Document doc, final boolean lenient) throws SAXException, IOException {
        // With no error handler set, schema errors are thrown as SAXParseException, which is the
        // strict path.
        final Validator validator = schema.newValidator();
        if (lenient) {
            // Lenient mode only logs warnings and recoverable errors. Fatal errors still stop
            // validation.
            validator.setErrorHandler(new ErrorHandler() {
                @Override
                public void warning(final SAXParseException e) {
                    logger.warn("Aviso de esquema: {}", e.getMessage());
                }

                @Override
                public void error(final SAXParseException e) {
                    logger.warn("Error de esquema admitido: {}", e.getMessage());
                }

                @Override
                public void fatalError(final SAXParseException e) throws SAXException {
                    throw e;
                }
            });
        }
        // Only parse errors become IllegalArgumentException, with the original kept as the cause.
        // Other SAXExceptions and IOExceptions pass through unchanged.
        try {
            validator.validate(new DOMSource(doc));
        } catch (final SAXParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Normaliza el documento tras una validación permisiva.
     */
    public void normalize(final Document doc) {
        doc.normalizeDocument();
    }

    /**
     * @return si el dominio cumple la regla del tipo
     */
    public boolean isValidDomain(final String domain) {
        // The whole string must match: at least one dot and a final label of two or more lowercase
        // letters. "zensavia.es" passes; "zensavia" and "Zensavia.es" fail. A null domain throws.
        return DOMAIN.matcher(domain).matches();
    }

    /**
     * @throws IllegalArgumentException si falta alguno de los campos que exige el esquema
     */
    public void validateFields(final XmlDoc values) {
        // This order must match REQUIRED index for index, so the error names the right field. The
        // holder is not required.
        final String[] read = {values.getEmail(), values.getDomain(), values.getCode(), values.getHeadTag(), values.getIssuer(), values.getSerial(), values.getDate()};
        for (int i = 0; i < read.length; i++) {
            if (read[i] == null) {
                throw new IllegalArgumentException("Falta el campo requerido: " + REQUIRED[i]);
            }
        }
    }
}
