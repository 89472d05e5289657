/*
 * Receives an uploaded XML document in a multipart request, stores it in a per-session file,
 * parses it and validates it with a validator chosen by the document's type code. It then extracts
 * the document's fields, checks each one and returns the stored file's bytes. Almost every call
 * made by the request method goes through a private static helper that links a call site on first
 * use through a custom bootstrap and caches it in a shared array slot fixed for that helper. Two
 * recovery paths depend on configuration: a second validation pass followed by normalization, and
 * a fallback that rewrites the file with the serialized parsed document and returns those bytes
 * instead.
 */
package es.zensavia.http;

import es.zensavia.transport.PartUtils;
import es.zensavia.transport.XmlDocValidator;
import es.zensavia.transport.XmlDocValidatorFactory;
import es.zensavia.transport.config.Configuration;
import es.zensavia.transport.util.XmlUtils;
import es.zensavia.transport.xml.XmlDoc;
import es.zensavia.transport.xml.XmlDocExtractor;
import es.zensavia.transport.xml.XmlDocExtractorFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Clase XmlServlet.
 * <p>
 * Servlet que recibe un documento XML, lo valida y devuelve su contenido.
 *
 */
@MultipartConfig
public class XmlServlet extends AbstractServlet {

    /**
     * Logger de la clase.
     */
    private static final Logger logger = LoggerFactory.getLogger(XmlServlet.class);

    /** {@inheritDoc} */
    @Override
    protected final byte[] a(final String sessionId, final HttpServletRequest request) throws ServletException, IOException {
        // Obtenemos la parte del mensaje que corresponde al XML
        final Part part = request.getPart(DiagnosisServlet$AbstractServlet$1.Q(""));

        // Obtenemos el nombre del fichero
        final String filename = PartUtils.getFileName(part);

        // Declared outside the try-with-resources so the saved file stays in scope for parsing,
        // for the fallback rewrite in the catch block and for the final read. The part's stream is
        // already closed when parsing begins, so every later step works from the file rather than
        // from the request.
        File file;

        // Obtenemos el stream del Part
        try (InputStream filecontent = part.getInputStream()) {

            // Volcamos el contenido a un fichero.
            file = saveToFile(sessionId, filecontent);
        }

        // Construimos el documento XML
        Document doc = null;
        // XPathException and IllegalArgumentException raised anywhere in this block go to the
        // first handler below, including rethrows from the inner validation catch.
        // ParserConfigurationException and SAXException go to the second handler, which only logs
        // and wraps. doc is assigned inside the block so the first handler can test whether a
        // parsed document exists.
        try {
            // Obtenemos la instancia de parseo del XML
            final DocumentBuilder dBuilder = XmlUtils.newDocumentBuilder();

            // Parseamos el XML
            doc = parseXml(dBuilder, file);

            // The same type code picks both the validator and, further down, the extractor, so the
            // two factories are consulted with one value per request.
            final int certType = XmlDoc.getType(doc);

            // Logged before any validation, so a document that is later rejected still shows up in
            // debug output.
            logger.debug(DiagnosisServlet$AbstractServlet$1.Q(""), doc);

            // Validación del documento según su tipo
            final XmlDocValidator xmlDocValidator = XmlDocValidatorFactory.getValidator(certType);

            // The first pass passes false as the second argument. A second pass with true is tried
            // only when all four tests hold: doc is non-null, messageOf(e) is non-null,
            // containsMessage accepts causeMessage(e) together with another text, and the
            // configuration flag is set. getBoolean is called with false here but with true in the
            // fallback check further down. Any other IllegalArgumentException is rethrown
            // unchanged.
            try {
                xmlDocValidator.validate(doc, false);
            } catch (final IllegalArgumentException e) {
                // Segundo intento de validación, solo si la configuración lo permite
                if (doc != null && messageOf(e) != null
                        && containsMessage(causeMessage(e), DiagnosisServlet$AbstractServlet$1.Q(""))
                        && Configuration.getInstance().getBoolean(DiagnosisServlet$AbstractServlet$1.Q(""), false)) {

                    // The first failure is logged at error level even when the second pass then
                    // succeeds, so the log keeps the original cause.
                    logger.error(DiagnosisServlet$AbstractServlet$1.Q(""), e);

                    logger.debug(DiagnosisServlet$AbstractServlet$1.Q(""));

                    // Reintentamos la validación
                    xmlDocValidator.validate(doc, true);

                    logger.debug(DiagnosisServlet$AbstractServlet$1.Q(""));

                    // normalize runs only after the second pass returns normally. If that pass
                    // throws, the new IllegalArgumentException leaves this catch and is handled by
                    // the outer handler, and normalization is skipped.
                    xmlDocValidator.normalize(doc);

                } else {
                    // Because this rethrow happens inside the outer try, the first-pass failure
                    // reaches the outer IllegalArgumentException handler and can still take the
                    // file-rewrite fallback.
                    throw e;
                }
            }

            // Extraemos la información del XML
            final XmlDocExtractor xmlDocExtractor = XmlDocExtractorFactory.getExtractor(certType);

            logger.debug(DiagnosisServlet$AbstractServlet$1.Q(""));

            // Extraction starts only once validation has passed, either on the first try or on the
            // second try plus normalize. In the second case the extractor receives the tree that
            // normalize was given.
            final XmlDoc xmlDoc = xmlDocExtractor.extract(doc);

            // The same XmlDoc is passed to two debug calls, each with its own format string.
            logger.debug(DiagnosisServlet$AbstractServlet$1.Q(""), xmlDoc);
            logger.debug(DiagnosisServlet$AbstractServlet$1.Q(""), xmlDoc);

            // Valor de referencia de la configuración para comprobar los campos
            final String reference = Configuration.getInstance().getString(DiagnosisServlet$AbstractServlet$1.Q(""));

            // A missing domain fails at once with its own message. This also keeps null away from
            // matchesPattern, lengthOf and the compatibility helpers below.
            final String domain = xmlDoc.getDomain();
            if (domain == null) {
                throw new IllegalArgumentException(DiagnosisServlet$AbstractServlet$1.Q(""));
            }
            // The domain must be accepted by both the pattern helper and the validator's own
            // isValidDomain. The pattern test runs first, and || short-circuits, so isValidDomain
            // is skipped when the pattern test fails.
            if (!matchesPattern(DiagnosisServlet$AbstractServlet$1.Q(""), domain)
                    || !xmlDocValidator.isValidDomain(domain)) {
                // The message is built by nested builder helpers, innermost first. appendValue
                // receives a new StringBuilder and the domain, appendSuffix adds a second text,
                // and toText turns the finished builder into the message string.
                throw new IllegalArgumentException(
                        toText(appendSuffix(appendValue(new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")),
                                domain), DiagnosisServlet$AbstractServlet$1.Q(""))));
            }

            final String certCode = xmlDoc.getCode();
            // The branch is chosen by the int that lengthOf returns for the domain. Exactly 10
            // takes the first branch, with matchesFormat and isCompatible; any other value, for
            // example 9 or 11, takes the second, with matchesShortFormat and isCompatibleAlt.
            if (lengthOf(domain) == 10) {
                // In both branches the code is tested before compatibility, so a bad code is
                // reported even when the domain would also fail the reference test.
                if (!matchesFormat(DiagnosisServlet$AbstractServlet$1.Q(""), certCode)) {
                    throw new IllegalArgumentException(
                            toDescription(appendBody(appendPrefix(new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")),
                                    certCode), DiagnosisServlet$AbstractServlet$1.Q(""))));
                }

                // Only this branch passes the configured reference through substringOf with index
                // 2 before comparing. The other branch compares against the whole reference.
                if (!isCompatible(domain, substringOf(reference, 2))) {
                    // This message embeds the domain, a text and the full reference, not the
                    // shortened one used in the test. It is nested innermost-first like the other
                    // messages.
                    throw new IllegalArgumentException(toNote(appendQuote(appendSpacer(appendCode(
                            appendSerial(new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")), domain),
                            DiagnosisServlet$AbstractServlet$1.Q("")),
                            reference), DiagnosisServlet$AbstractServlet$1.Q(""))));
                }
            } else {
                // Counterpart of the format test for domains whose length value is not 10, again
                // checked before compatibility.
                if (!matchesShortFormat(DiagnosisServlet$AbstractServlet$1.Q(""), certCode)) {
                    throw new IllegalArgumentException(
                            toDetail(appendColon(appendMark(new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")),
                                    certCode), DiagnosisServlet$AbstractServlet$1.Q(""))));
                }

                // Compares the domain with the reference exactly as read from configuration,
                // without the index-2 cut used in the other branch.
                if (!isCompatibleAlt(domain, reference)) {
                    throw new IllegalArgumentException(toHint(appendOrigin(appendLimit(appendNote(
                            appendSerialAlt(new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")), domain),
                            DiagnosisServlet$AbstractServlet$1.Q("")),
                            reference), DiagnosisServlet$AbstractServlet$1.Q(""))));
                }
            }

            // headTag is required. Its null check comes before sizeOf, so the size helper never
            // receives null.
            final String headTag = xmlDoc.getHeadTag();
            if (headTag == null) {
                throw new IllegalArgumentException(DiagnosisServlet$AbstractServlet$1.Q(""));
            }
            // The limit is inclusive: a size value of 255 goes to matchesCode, and 256 or more
            // goes to matchesLongCode. Each side throws with a message that embeds the tag.
            if (sizeOf(headTag) <= 255) {
                if (!matchesCode(DiagnosisServlet$AbstractServlet$1.Q(""), headTag)) {
                    throw new IllegalArgumentException(toSummary(appendHeader(appendFooter(
                            new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")),
                            headTag), DiagnosisServlet$AbstractServlet$1.Q(""))));
                }
            } else if (!matchesLongCode(DiagnosisServlet$AbstractServlet$1.Q(""), headTag)) {
                throw new IllegalArgumentException(toTail(appendLength(appendStart(
                        new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")),
                        headTag), DiagnosisServlet$AbstractServlet$1.Q(""))));
            }

            // issuer, serial and date are tested only for presence, in that order. When several
            // are missing, the first absent one decides the message.
            if (xmlDoc.getIssuer() == null) {
                throw new IllegalArgumentException(DiagnosisServlet$AbstractServlet$1.Q(""));
            }

            if (xmlDoc.getSerial() == null) {
                throw new IllegalArgumentException(DiagnosisServlet$AbstractServlet$1.Q(""));
            }

            if (xmlDoc.getDate() == null) {
                throw new IllegalArgumentException(DiagnosisServlet$AbstractServlet$1.Q(""));
            }

            // Unlike the three fields above, email must be both present and accepted by
            // matchesSignature. The null test comes first, so the helper never receives null.
            final String email = xmlDoc.getEmail();
            if (email == null) {
                throw new IllegalArgumentException(DiagnosisServlet$AbstractServlet$1.Q(""));
            }
            if (!matchesSignature(DiagnosisServlet$AbstractServlet$1.Q(""), email)) {
                throw new IllegalArgumentException(toLabel(appendReason(appendMore(
                        new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")),
                        email), DiagnosisServlet$AbstractServlet$1.Q(""))));
            }

            // The validator's own field checks run last, after every presence and format check in
            // this method has passed. An IllegalArgumentException thrown here goes to the handler
            // below like the others.
            xmlDocValidator.validateFields(xmlDoc);

            xmlDoc.getHolder();

        } catch (XPathException | IllegalArgumentException e) {

            // Reached by failures from every step above, including a rethrown first-pass
            // validation error and a failed second pass. The error is logged before any fallback
            // is attempted.
            logger.error(DiagnosisServlet$AbstractServlet$1.Q(""), e);

            // Si la configuración lo permite, se devuelve el documento tal como se ha leído
            if (doc != null && rootMessage(e) != null
                    && containsText(messageText(e), DiagnosisServlet$AbstractServlet$1.Q(""))
                    && Configuration.getInstance().getBoolean(DiagnosisServlet$AbstractServlet$1.Q(""), true)) {

                // Reached only when doc is non-null, rootMessage(e) is non-null, containsText
                // accepts messageText(e) with another text, and the configuration flag read with
                // true as its second argument is set. Otherwise control goes straight to the
                // wrap-and-throw below.
                logger.info(DiagnosisServlet$AbstractServlet$1.Q(""));

                // The caught exception is stored on the request, so a fallback response still
                // leaves the failure available to later handling of the same request.
                request.setAttribute(DiagnosisServlet$AbstractServlet$1.Q(""), e);

                // Guardamos el documento serializado en el fichero
                try {

                    // The parsed document is serialized, not the raw upload. The file is
                    // overwritten (append is false), so the stored copy is rebuilt from the same
                    // string that is returned.
                    final String xmlString = XmlDoc.toXmlString(doc);
                    FileUtils.writeStringToFile(file, xmlString, StandardCharsets.UTF_8, false);
                    // getBytes receives the same string and charset as the file write. Its Object
                    // result is cast to byte[], and returning here skips the final read of the
                    // file.
                    return (byte[]) getBytes(xmlString, StandardCharsets.UTF_8);

                } catch (final Exception e2) {
                    // A failure during serialization or writing is logged and swallowed. Control
                    // then falls through, so the original validation error, not this one, is what
                    // gets thrown.
                    logger.error(DiagnosisServlet$AbstractServlet$1.Q(""), e2);
                }
            }

            // Wrapping keeps the caught exception as the cause, so callers see an
            // IllegalArgumentException for both XPath and validation failures.
            throw new IllegalArgumentException(e);

        } catch (final ParserConfigurationException | SAXException e) {

            // The log text includes the uploaded part's file name, the only place filename is used
            // in this method.
            logger.error(toReport(appendTitle(appendTail(new StringBuilder(DiagnosisServlet$AbstractServlet$1.Q("")),
                    filename), DiagnosisServlet$AbstractServlet$1.Q(""))), e);

            // Parser setup and XML syntax failures are also surfaced as IllegalArgumentException
            // with the original as cause, but no fallback is attempted for them.
            throw new IllegalArgumentException(e);
        }

        // Devolvemos el contenido del fichero
        return IOUtils.toByteArray(toUri(file));

    }

    /**
     * Links a call site for the helpers. The first eight chars of name form four int key words.
     * reference is a char payload decoded in place in blocks of eight, with four running state
     * values advanced through 48 mixing rounds before each block. The decoded chars give a kind
     * marker, the owner class, the method name and the descriptor. The resolved handle is adapted
     * to type and wrapped in a ConstantCallSite, and any exception on the way ends in
     * BootstrapMethodError.
     */
    private static Object bootstrap(Object caller, Object name, Object type, Object reference) {
        // pending is cleared at the start of the attempt, so a continue from the catch re-tests
        // false and leaves the loop. There is exactly one attempt, and a failed attempt reaches
        // the throw after the loop.
        boolean pending = true;
        while (pending) {
            MethodHandle handle;
            try {
                pending = false;

                // The four state values start at zero on each call and carry over from block to
                // block, so each block of eight chars is combined with a different state.
                int mixA = 0;
                int mixB = 0;
                int mixC = 0;
                int mixD = 0;
                int[] key = new int[4];

                // La clave llega como char[] o como String
                char[] keyChars;
                // A char[] argument is used directly; any other type makes this cast fail, and the
                // catch falls back to a String cast. A null name passes the char[] cast and then
                // fails on indexing, which ends in BootstrapMethodError.
                try {
                    keyChars = (char[]) name;
                } catch (Exception e) {
                    keyChars = ((String) name).toCharArray();
                }
                // Each key word packs two chars, with the odd-index char in the high 16 bits. For
                // example, chars 0x0061 and 0x0062 give key[0] = 0x00620061. A name shorter than
                // eight chars throws an index error here.
                key[0] = keyChars[1] << 16 | keyChars[0];
                key[1] = keyChars[3] << 16 | keyChars[2];
                key[2] = keyChars[5] << 16 | keyChars[4];
                key[3] = keyChars[7] << 16 | keyChars[6];

                char[] data;
                // When reference is a char[], the payload is decoded inside that same array, which
                // changes it for the caller. A String is first copied by toCharArray.
                try {
                    data = (char[]) reference;
                } catch (Exception e) {
                    data = ((String) reference).toCharArray();
                }

                // Descifrado en bloques de 8 caracteres de la referencia al método destino
                int length = data.length;
                for (int i = 0; i < length; i++) {
                    // Mixing runs before positions 0, 8, 16 and so on. For a 10-char payload it
                    // runs twice, before char 0 and before char 8, so chars 8 and 9 use the state
                    // left after 96 rounds in total.
                    if (i % 8 == 0) {
                        for (int round = 0; round <= 47; round++) {
                            // Each round updates the pairs mixA/mixB and mixC/mixD using shifts,
                            // XOR, and the key word picked by round % 4 plus the round number.
                            // Overflow wraps silently, as Java int arithmetic always does.
                            mixB += mixA + (mixA << 6 ^ mixA >> 8) + (key[round % 4] + round);
                            mixA += mixB + (mixB << 6 ^ mixB >> 8) + (key[round % 4] + round);
                            mixD += mixC + (mixC << 6 ^ mixC >> 8) + (key[round % 4] + round);
                            mixC += mixD + (mixD << 6 ^ mixD >> 8) + (key[round % 4] + round);
                        }
                    }
                    // Positions 0 and 4 take the high 16 bits of mixA, and 2 and 6 take the high
                    // 16 bits of mixC. Positions 1 and 5 take mixB, and 3 and 7 take mixD, keeping
                    // only the low 16 bits through the char cast. i is never negative, so the
                    // default case cannot be reached.
                    switch (i % 8) {
                        case 0:
                            data[i] = (char) (mixA >> 16 ^ data[i]);
                            break;
                        case 1:
                            data[i] = (char) (mixB ^ data[i]);
                            break;
                        case 2:
                            data[i] = (char) (mixC >> 16 ^ data[i]);
                            break;
                        case 3:
                            data[i] = (char) (mixD ^ data[i]);
                            break;
                        case 4:
                            data[i] = (char) (mixA >> 16 ^ data[i]);
                            break;
                        case 5:
                            data[i] = (char) (mixB ^ data[i]);
                            break;
                        case 6:
                            data[i] = (char) (mixC >> 16 ^ data[i]);
                            break;
                        case 7:
                            data[i] = (char) (mixD ^ data[i]);
                            break;
                        default:
                            break;
                    }
                }

                // Formato: tipo de llamada, longitud y nombre de clase, longitud y nombre de método, descriptor
                Class<?> owner = Class.forName(new String(data, 2, data[1]));
                MethodHandle found;
                // One marker value of data[0] selects findStatic, and every other value selects
                // findVirtual, whose handle takes the receiver as its first parameter. Both
                // resolve the descriptor with this class's loader and use the caller's lookup for
                // access.
                switch (data[0]) {
                    case '\u00b8':
                        found = ((MethodHandles.Lookup) caller)
                                .findStatic(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                                data.length - (data[1] + data[data[1] + 2] + 3)), XmlServlet.class.getClassLoader()));
                        break;
                    default:
                        found = ((MethodHandles.Lookup) caller)
                                .findVirtual(owner, new String(data, data[1] + 3, data[data[1] + 2]),
                                        MethodType.fromMethodDescriptorString(new String(data, data[1] + data[data[1] + 2] + 3,
                                                data.length - (data[1] + data[data[1] + 2] + 3)), XmlServlet.class.getClassLoader()));
                        break;
                }
                // asType converts the found handle to the type the helper asked for. A conversion
                // that is not possible throws and ends in BootstrapMethodError.
                handle = found.asType((MethodType) type);
            } catch (Exception e) {
                continue;
            }
            // ConstantCallSite fixes the target permanently, so each helper's slot keeps one
            // handle for as long as the class is loaded.
            return new ConstantCallSite(handle);
        }
        // Reached only after a failed attempt, because success returns from inside the loop.
        throw new BootstrapMethodError();
    }

    /**
     * Methods used to implement the invokedynamic calls.
     */
    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method, and the first caller resolves it. A
        // ReflectiveOperationException is mapped to a LinkageError by failure, and a LinkageError
        // is stored as it is. Either way, a failed resolution is remembered and rethrown by
        // cell.get on every later call.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(XmlServlet.class, "" , bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Four Object parameters and an Object result, the same shape as bootstrap. This lets the
     * lookup in bootstrapHandle find it by type, and lets invokeWithArguments pass lookup, name,
     * type and reference straight through.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class, // caller
                Object.class, // name
                Object.class, // type
                Object.class, // reference
        };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Slot 5. Like every helper below, it reads its slot and, if the slot is empty, links a call
     * site through Linkage.site and stores it with keep. The target is then called with
     * invokeExact, which requires the cast return type and declared argument types to equal the
     * call-site type exactly, here (Object, Object)Document. Anything the target throws is passed
     * on unchanged through Linkage.pass.
     */
    private static Document parseXml(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", documentOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                // A linking failure is stored in the slot as well, so it repeats on each later
                // call instead of linking again.
                cell = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Document)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            // pass never returns; putting throw in front tells the compiler the method ends here.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Call-site type for parseXml: two Object arguments and a Document result.
     */
    private static MethodType documentOfTwoObjects() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
                Object.class,
        };
        return MethodType.methodType(Document.class, parameterTypes);
    }

    /**
     * Slot 6, (Object)String. Applied to the first-pass exception; a null result rules out the
     * second validation pass.
     */
    private static String messageOf(Object obj) {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a String result, shared by every String-returning helper except
     * substringOf.
     */
    private static MethodType stringOfObject() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
        };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Slot 7, (Object, Object)boolean. Its answer is one of the four conditions for the second
     * validation pass.
     */
    private static boolean containsMessage(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(7);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(7, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by all boolean helpers. The primitive boolean return matches the (boolean) cast that
     * invokeExact needs.
     */
    private static MethodType booleanOfTwoObjects() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
                Object.class,
        };
        return MethodType.methodType(boolean.class, parameterTypes);
    }

    /**
     * Slot 8, (Object)String. Its result is the first argument handed to containsMessage.
     */
    private static String causeMessage(Object obj) {
        Linkage cell = Linkage.cells.get(8);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9. Receives a text and the domain; a false result rejects the domain before
     * isValidDomain is consulted.
     */
    private static boolean matchesPattern(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(9);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(9, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10. Turns the builder finished by appendSuffix into the message for a rejected domain.
     */
    private static String toText(Object obj) {
        Linkage cell = Linkage.cells.get(10);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11, (Object, Object)StringBuilder. The outer step of the domain message: it takes the
     * builder from appendValue plus a second text.
     */
    private static StringBuilder appendSuffix(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(11);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(11, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Two Object arguments and a StringBuilder result, the shape of every builder helper in the
     * message chains.
     */
    private static MethodType builderOfTwoObjects() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
                Object.class,
        };
        return MethodType.methodType(StringBuilder.class, parameterTypes);
    }

    /**
     * Slot 12. The innermost step of the domain message, receiving the new StringBuilder and the
     * domain.
     */
    private static StringBuilder appendValue(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(12);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(12, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 13, (Object)int. Comparing its result with 10 chooses the code and compatibility
     * branch.
     */
    private static int lengthOf(Object obj) {
        Linkage cell = Linkage.cells.get(13);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(13, null, error);
            }
        }
        try {
            return (int)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and an int result, used by lengthOf and sizeOf.
     */
    private static MethodType intOfObject() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
        };
        return MethodType.methodType(int.class, parameterTypes);
    }

    /**
     * Slot 14. Code test used only when the domain length value is 10.
     */
    private static boolean matchesFormat(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(14);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(14, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 15. Turns the builder from appendBody into the message for a code rejected by
     * matchesFormat.
     */
    private static String toDescription(Object obj) {
        Linkage cell = Linkage.cells.get(15);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 16. The middle step of that message, adding a text after appendPrefix has added the
     * code.
     */
    private static StringBuilder appendBody(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(16);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(16, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 17. The first step of that message, receiving the new builder and certCode.
     */
    private static StringBuilder appendPrefix(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(17);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(17, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18. Compares the domain with the reference cut at index 2.
     */
    private static boolean isCompatible(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(18);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(18, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19. The only helper with a primitive argument; index stays an int to match the exact
     * (Object, int)String type.
     */
    private static String substringOf(Object obj, int index) {
        Linkage cell = Linkage.cells.get(19);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObjectAndInt(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj, index);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object and one int argument with a String result, used only by substringOf.
     */
    private static MethodType stringOfObjectAndInt() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
                int.class,
        };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Slot 20. Final conversion of the compatibility message in the length-10 branch.
     */
    private static String toNote(Object obj) {
        Linkage cell = Linkage.cells.get(20);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21. The outermost append in that chain, adding a text after the reference.
     */
    private static StringBuilder appendQuote(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(21);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(21, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 22. Appends the full reference to the chain.
     */
    private static StringBuilder appendSpacer(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(22);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(22, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 23. Appends a text after the domain.
     */
    private static StringBuilder appendCode(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(23);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(23, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 24. The first step of the compatibility message, receiving the new builder and the
     * domain.
     */
    private static StringBuilder appendSerial(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(24);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(24, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 25. Code test for the branch taken when the domain length value is not 10.
     */
    private static boolean matchesShortFormat(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(25);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(25, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 26. Final conversion of the message for a code rejected by matchesShortFormat.
     */
    private static String toDetail(Object obj) {
        Linkage cell = Linkage.cells.get(26);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 27. Adds the closing text to that message.
     */
    private static StringBuilder appendColon(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(27);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(27, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 28. The first step of that message, receiving the new builder and certCode.
     */
    private static StringBuilder appendMark(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(28);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(28, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 29. Compares the domain with the whole reference in the branch for lengths other than
     * 10.
     */
    private static boolean isCompatibleAlt(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(29);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(29, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30. Final conversion of the compatibility message in that branch.
     */
    private static String toHint(Object obj) {
        Linkage cell = Linkage.cells.get(30);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 31. The outermost append in that chain, adding a text after the reference.
     */
    private static StringBuilder appendOrigin(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(31);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(31, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 32. Appends the whole reference.
     */
    private static StringBuilder appendLimit(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(32);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(32, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 33. Appends a text after the domain.
     */
    private static StringBuilder appendNote(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(33);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(33, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 34. The first step of that chain, receiving the new builder and the domain.
     */
    private static StringBuilder appendSerialAlt(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(34);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(34, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 35, (Object)int. Comparing its result with 255 picks matchesCode or matchesLongCode.
     */
    private static int sizeOf(Object obj) {
        Linkage cell = Linkage.cells.get(35);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", intOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(35, null, error);
            }
        }
        try {
            return (int)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 36. Tag test used while the size value is 255 or less.
     */
    private static boolean matchesCode(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(36);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(36, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 37. Final conversion of the message for a tag rejected by matchesCode.
     */
    private static String toSummary(Object obj) {
        Linkage cell = Linkage.cells.get(37);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 38. Appends the closing text of that message.
     */
    private static StringBuilder appendHeader(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(38);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(38, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 39. The first step of that message, receiving the new builder and the tag.
     */
    private static StringBuilder appendFooter(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(39);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(39, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 40. Tag test for size values above 255.
     */
    private static boolean matchesLongCode(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(40);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(40, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 41. Final conversion of the message for a tag rejected by matchesLongCode.
     */
    private static String toTail(Object obj) {
        Linkage cell = Linkage.cells.get(41);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(41, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 42. Appends the closing text of that message.
     */
    private static StringBuilder appendLength(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(42);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(42, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 43. The first step of that message, receiving the new builder and the tag.
     */
    private static StringBuilder appendStart(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(43);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(43, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 44. Email test, reached only once the email is known to be non-null.
     */
    private static boolean matchesSignature(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(44);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(44, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 45. Final conversion of the message for a rejected email.
     */
    private static String toLabel(Object obj) {
        Linkage cell = Linkage.cells.get(45);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(45, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 46. Appends the closing text of the email message.
     */
    private static StringBuilder appendReason(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(46);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(46, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 47. The first step of the email message, receiving the new builder and the email.
     */
    private static StringBuilder appendMore(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(47);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(47, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 48. Applied to the caught exception in the outer handler; a null result rules out the
     * fallback.
     */
    private static String rootMessage(Object obj) {
        Linkage cell = Linkage.cells.get(48);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(48, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 49. Part of the fallback condition, taking the result of messageText and another text.
     */
    private static boolean containsText(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(49);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", booleanOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(49, null, error);
            }
        }
        try {
            return (boolean)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 50. Its result is the first argument handed to containsText.
     */
    private static String messageText(Object obj) {
        Linkage cell = Linkage.cells.get(50);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(50, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 51, (Object, Object)Object. The invokeExact result needs no cast because the site type
     * returns Object; the caller casts it to byte[].
     */
    private static Object getBytes(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(51);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", objectOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(51, null, error);
            }
        }
        try {
            return ((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Two Object arguments and an Object result, used only by getBytes.
     */
    private static MethodType objectOfTwoObjects() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
                Object.class,
        };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Slot 52. Turns the builder from appendTitle into the log text for parser failures.
     */
    private static String toReport(Object obj) {
        Linkage cell = Linkage.cells.get(52);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(52, null, error);
            }
        }
        try {
            return (String)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 53. Appends the closing text after the file name.
     */
    private static StringBuilder appendTitle(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(53);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(53, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 54. The first step of the parser-failure text, receiving the new builder and filename.
     */
    private static StringBuilder appendTail(Object obj, Object obj2) {
        Linkage cell = Linkage.cells.get(54);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", builderOfTwoObjects(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(54, null, error);
            }
        }
        try {
            return (StringBuilder)((CallSite) cell.get()).getTarget().invokeExact(obj, obj2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 55, (Object)URI. Turns the saved file into the URI that IOUtils.toByteArray reads for
     * the normal response.
     */
    private static URI toUri(Object obj) {
        Linkage cell = Linkage.cells.get(55);
        if (cell == null) {
            try {
                cell = Linkage.keep(
                        55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", uriOfObject(), ""), null);
            } catch (LinkageError error) {
                cell = Linkage.keep(55, null, error);
            }
        }
        try {
            return (URI)((CallSite) cell.get()).getTarget().invokeExact(obj);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One Object argument and a URI result, used only by toUri.
     */
    private static MethodType uriOfObject() {
        Class<?>[] parameterTypes = new Class<?>[] {
                Object.class,
        };
        return MethodType.methodType(URI.class, parameterTypes);
    }

    /**
     * Holds the outcome of linking one slot: either the linked object or the error that stopped
     * it.
     */
    private static final class Linkage {
        /**
         * 56 slots, indices 0 to 55; this class uses slot 1 and slots 5 through 55, each fixed to
         * one helper. Reusing a number would hand one helper the call site linked for another.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(56);

        /**
         * A MethodHandle in slot 1 and a CallSite in the others. Each keep call in this class
         * passes exactly one non-null of value and error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, and the slot is then reread. When
         * threads race, all of them return the first stored Linkage and later results are
         * discarded; an error stored first stays for good.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so one linking failure makes every later use
         * of that helper fail the same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name, type and reference. It then checks that the
         * result is a CallSite whose target type equals the requested type, arguments[2]. Errors
         * pass through unchanged; any other throwable becomes a BootstrapMethodError, including
         * the ClassCastException and WrongMethodTypeException raised by these checks.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) created).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return created;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0)) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError. If the cause is already a
         * LinkageError, that cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException get their Error counterparts, anything
         * else gets IncompatibleClassChangeError, and the cause is set to the original's cause or
         * the exception itself.
         */
        static LinkageError failure(java.lang.ReflectiveOperationException caught) {
            if (caught.getCause() instanceof LinkageError) return (LinkageError) caught.getCause();
            LinkageError error = new IncompatibleClassChangeError(caught.getMessage());
            if (caught instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(caught.getMessage());
            if (caught instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(caught.getMessage());
            if (caught instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(caught.getMessage());
            error.initCause(caught.getCause() == null ? caught : caught.getCause());
            return error;
        }

        /**
         * Throws cause unchanged. T is inferred as an unchecked type at the call sites, so checked
         * throwables leave the helpers without being declared or wrapped. It never returns; the
         * RuntimeException return type only lets callers write throw before the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }

}
