package es.zensavia.transport.xml;

import java.io.StringWriter;
import java.util.List;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Valores leídos de un documento; null donde el documento no trae el campo.
 */
public class XmlDoc {

    /**
     * Nombres de los elementos raíz de los tipos conocidos: el tipo de un documento es su índice.
     */
    public static final List<String> TYPES = List.of("certificate");

    /**
     * Valores en el orden de {@link XmlDocExtractor#FIELDS}.
     */
    private final String[] values;

    /**
     * The array is indexed by position in XmlDocExtractor.FIELDS; each getter below uses its
     * field's fixed index.
     */
    XmlDoc(final String[] values) {
        this.values = values;
    }

    /** @return el e-mail */
    public String getEmail() {
        return values[0];
    }

    /** @return el titular */
    public String getHolder() {
        return values[1];
    }

    /** @return el dominio */
    public String getDomain() {
        return values[2];
    }

    /** @return el código del certificado */
    public String getCode() {
        return values[3];
    }

    /** @return la etiqueta de cabecera */
    public String getHeadTag() {
        return values[4];
    }

    /** @return el emisor */
    public String getIssuer() {
        return values[5];
    }

    /** @return el número de serie */
    public String getSerial() {
        return values[6];
    }

    /** @return la fecha */
    public String getDate() {
        return values[7];
    }

    /**
     * @return el tipo del documento: el índice del nombre de su elemento raíz entre los tipos conocidos
     * @throws IllegalArgumentException si el documento no es de ningún tipo conocido
     */
    public static int getType(final Document doc) {
        // getNodeName includes any prefix, so "x:certificate" would not match a known type.
        final String root = doc.getDocumentElement().getNodeName();
        // The type is the list index: "certificate" is type 0. Adding a type means adding its
        // schema and its position here.
        final int type = TYPES.indexOf(root);
        if (type < 0) {
            throw new IllegalArgumentException("Tipo de documento desconocido: " + root);
        }
        return type;
    }

    /**
     * @return el documento escrito como texto
     */
    public static String toXmlString(final Document doc) throws TransformerException {
        final StringWriter writer = new StringWriter();
        // This uses the default identity transformer. The test checks that its output parses back
        // to an equal document.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}
