package es.zensavia.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

import es.zensavia.transport.config.Configuration;
import es.zensavia.transport.g.l;
import es.zensavia.transport.util.XmlUtils;

class DocumentValidationTest {

    private static final String VALID = "<certificate><email>ana@zensavia.es</email><holder>Ana</holder>"
            + "<domain>zensavia.es</domain><code>C-1</code><headTag>H1</headTag><issuer>Zensavia</issuer>"
            + "<serial>0001</serial><date>2026-12-12</date></certificate>";

    private static Document parse(final String xml) throws Exception {
        return XmlUtils.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    void validDocumentPassesStrictlyAndIsRead() throws Exception {
        final Document doc = parse(VALID);
        final int type = l.a(doc);
        o.a(type).a(doc, false);

        final l values = es.zensavia.transport.g.o.a(type).a(doc);

        assertArrayEquals(new String[] {"ana@zensavia.es", "Ana", "zensavia.es", "C-1", "H1", "Zensavia", "0001", "2026-12-12"},
                new String[] {values.a(), values.b(), values.c(), values.d(), values.e(), values.f(), values.g(), values.h()});
    }

    @Test
    void schemaErrorIsRefusedStrictlyAndLetThroughLenientlyThenTheMissingFieldIsRefused() throws Exception {
        final Document doc = parse(VALID.replace("<serial>0001</serial>", ""));
        final int type = l.a(doc);
        final n validator = o.a(type);

        final IllegalArgumentException strict = assertThrows(IllegalArgumentException.class, () -> validator.a(doc, false));
        assertInstanceOf(SAXParseException.class, strict.getCause());

        validator.a(doc, true);
        validator.a(doc);
        final l values = es.zensavia.transport.g.o.a(type).a(doc);
        assertNull(values.g());
        final IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> validator.a(values));
        assertTrue(missing.getMessage().contains("serial"));
    }

    @Test
    void documentOfNoKnownTypeIsRefused() throws Exception {
        final Document doc = parse("<invoice/>");

        assertThrows(IllegalArgumentException.class, () -> l.a(doc));
    }

    @Test
    void domainOutsideTheRuleIsRefused() throws Exception {
        final n validator = o.a(0);

        assertTrue(validator.b("zensavia.es"));
        assertFalse(validator.b("zensavia"));
    }

    @Test
    void documentWrittenAsTextParsesBackToTheSameDocument() throws Exception {
        final Document doc = parse(VALID);

        assertTrue(doc.isEqualNode(parse(l.b(doc))));
    }

    @Test
    void settingIsReadFromSystemPropertiesWithItsDefaultWhereUnset() {
        final String key = "es.zensavia.test." + System.nanoTime();
        assertTrue(Configuration.getInstance().getBoolean(key, true));

        System.setProperty(key, "false");
        try {
            assertFalse(Configuration.getInstance().getBoolean(key, true));
            assertEquals("false", Configuration.getInstance().getString(key));
        } finally {
            System.clearProperty(key);
        }
    }
}
