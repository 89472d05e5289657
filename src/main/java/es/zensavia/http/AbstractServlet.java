/*
 * The member class DiagnosisServlet below is a stand-in for the decoder of the hidden texts:
 * it hands each text back unchanged.
 */
package es.zensavia.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

/**
 * Clase AbstractServlet.
 * <p>
 * Base de los servlets que reciben un fichero: guarda lo subido en la carpeta de la sesión
 * y devuelve como respuesta lo que calcula la subclase.
 *
 */
public abstract class AbstractServlet extends HttpServlet {

    /**
     * Procesa la petición de la sesión indicada.
     *
     * @return el cuerpo de la respuesta
     */
    protected abstract byte[] a(String sessionId, HttpServletRequest request) throws ServletException, IOException;

    /** {@inheritDoc} */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException {
        // getSession() creates a session when the request has none, so every upload gets a session
        // folder.
        final byte[] body = a(request.getSession().getId(), request);
        // The subclass's bytes go out as the whole body. Nothing is added around them.
        response.getOutputStream().write(body);
    }

    /**
     * Vuelca el stream a un fichero nuevo en la carpeta de la sesión, bajo el directorio temporal.
     *
     * @return el fichero escrito
     */
    protected File saveToFile(final String sessionId, final InputStream in) throws IOException {
        // One folder per session id under the temporary directory keeps the uploads of different
        // sessions apart.
        final File folder = new File(System.getProperty("java.io.tmpdir"), sessionId);
        // forceMkdir creates missing parents and does nothing if the folder exists. It fails if a
        // plain file has that name.
        FileUtils.forceMkdir(folder);
        // createTempFile picks a new unique name ("upload…xml"), so repeated uploads in one
        // session never overwrite each other.
        final File file = File.createTempFile("upload", ".xml", folder);
        FileUtils.copyInputStreamToFile(in, file);
        return file;
    }

    /**
     * Stand-in: the decoder of the hidden texts is not written here; each text comes back unchanged.
     */
    static final class DiagnosisServlet {

        private DiagnosisServlet() {
        }

        static String s(final String text) {
            return text;
        }
    }
}
