/*
 * Runs the document pipeline end to end. It parses with a namespace-aware builder, takes the type
 * from the root element, validates strictly or leniently against that type's schema, extracts the
 * fields by XPath and checks the required ones. It also covers the domain rule, the round trip
 * through text, and settings read from system properties.
 */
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
import es.zensavia.transport.util.XmlUtils;
import es.zensavia.transport.xml.XmlDoc;
import es.zensavia.transport.xml.XmlDocExtractorFactory;

class DocumentValidationTest {

    /**
     * All eight fields are filled in the extractor's order, so one array comparison checks every
     * getter.
     */
    private static final String VALID = "<certificate><email>ana@zensavia.es</email><holder>Ana</holder>"
            + "<domain>zensavia.es</domain><code>C-1</code><headTag>H1</headTag><issuer>Zensavia</issuer>"
            + "<serial>0001</serial><date>2026-12-12</date></certificate>";

    private static Document parse(final String xml) throws Exception {
        return XmlUtils.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    @Test
    void validDocumentPassesStrictlyAndIsRead() throws Exception {
        final Document doc = parse(VALID);
        // certificate is the only known root name, so the type here is 0, the same index the
        // domain test passes directly.
        final int type = XmlDoc.getType(doc);
        XmlDocValidatorFactory.getValidator(type).validate(doc, false);

        final XmlDoc values = XmlDocExtractorFactory.getExtractor(type).extract(doc);

        assertArrayEquals(new String[] {"ana@zensavia.es", "Ana", "zensavia.es", "C-1", "H1", "Zensavia", "0001", "2026-12-12"},
                new String[] {values.getEmail(), values.getHolder(), values.getDomain(), values.getCode(), values.getHeadTag(), values.getIssuer(), values.getSerial(), values.getDate()});
    }

    @Test
    void schemaErrorIsRefusedStrictlyAndLetThroughLenientlyThenTheMissingFieldIsRefused() throws Exception {
        // Dropping serial leaves the XML well formed, so parsing succeeds and only schema
        // validation objects.
        final Document doc = parse(VALID.replace("<serial>0001</serial>", ""));
        final int type = XmlDoc.getType(doc);
        final XmlDocValidator validator = XmlDocValidatorFactory.getValidator(type);

        final IllegalArgumentException strict = assertThrows(IllegalArgumentException.class, () -> validator.validate(doc, false));
        // Strict mode sets no error handler, so the validator's default throws SAXParseException,
        // which validate wraps as the cause.
        assertInstanceOf(SAXParseException.class, strict.getCause());

        // Lenient mode only logs the schema error, so the same document reaches extraction, where
        // the absent element yields null.
        validator.validate(doc, true);
        validator.normalize(doc);
        final XmlDoc values = XmlDocExtractorFactory.getExtractor(type).extract(doc);
        assertNull(values.getSerial());
        final IllegalArgumentException missing = assertThrows(IllegalArgumentException.class, () -> validator.validateFields(values));
        // The field name comes from REQUIRED, which pairs by index with the getter values checked
        // in validateFields.
        assertTrue(missing.getMessage().contains("serial"));
    }

    @Test
    void documentOfNoKnownTypeIsRefused() throws Exception {
        final Document doc = parse("<invoice/>");

        assertThrows(IllegalArgumentException.class, () -> XmlDoc.getType(doc));
    }

    @Test
    void domainOutsideTheRuleIsRefused() throws Exception {
        final XmlDocValidator validator = XmlDocValidatorFactory.getValidator(0);

        assertTrue(validator.isValidDomain("zensavia.es"));
        // The rule needs at least one label ending in a dot, followed by a suffix of two or more
        // letters, so a bare word fails.
        assertFalse(validator.isValidDomain("zensavia"));
    }

    @Test
    void documentWrittenAsTextParsesBackToTheSameDocument() throws Exception {
        final Document doc = parse(VALID);

        // isEqualNode compares names, structure and text, so the serialised string must keep every
        // element and value.
        assertTrue(doc.isEqualNode(parse(XmlDoc.toXmlString(doc))));
    }

    @Test
    void settingIsReadFromSystemPropertiesWithItsDefaultWhereUnset() {
        // A unique key makes the unset case real, and the finally block clears it so the property
        // does not leak into other tests.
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
