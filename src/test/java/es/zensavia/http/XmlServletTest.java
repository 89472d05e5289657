/*
 * Calls XmlServlet.doPost with proxy-built request, session and part objects. It checks that the
 * uploaded bytes end up as exactly one file in a folder named after the session id, under the
 * system temporary directory, and then removes that folder.
 */
package es.zensavia.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class XmlServletTest {

    @Test
    void uploadIsSavedUnderTheSessionFolder() throws Exception {
        // The nanoTime suffix gives each run its own folder, so leftovers from earlier runs cannot
        // upset the one-file count.
        final String sessionId = "test-" + System.nanoTime();
        final byte[] xml = "<certificate/>".getBytes(StandardCharsets.UTF_8);
        final Part part = proxy(Part.class,
                Map.of("getInputStream", new ByteArrayInputStream(xml), "getSubmittedFileName", "c.xml"));
        final HttpSession session = proxy(HttpSession.class, Map.of("getId", sessionId));
        final HttpServletRequest request = proxy(HttpServletRequest.class, Map.of("getSession", session, "getPart", part));
        final File folder = new File(System.getProperty("java.io.tmpdir"), sessionId);
        try {
            // The stand-in decoder leaves the XML parse unlinked, so the request stops after the upload.
            assertThrows(Throwable.class, () -> new XmlServlet().doPost(request, null));

            final File[] saved = folder.listFiles();
            assertEquals(1, saved.length);
            assertArrayEquals(xml, Files.readAllBytes(saved[0].toPath()));
        } finally {
            // Deleting in finally keeps the temporary directory clear even when an assertion
            // fails.
            FileUtils.deleteDirectory(folder);
        }
    }

    /**
     * The unchecked cast holds because Proxy returns an instance of exactly the requested
     * interface.
     */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(final Class<T> type, final Map<String, Object> answers) {
        // Each call answers with the map value for the method name, whatever the arguments, so
        // getPart gives the same part for any name. Any method not in the map returns null, which
        // fails with NullPointerException where the return type is primitive.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answers.get(method.getName()));
    }
}
