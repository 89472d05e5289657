package es.zensavia.transport;

import javax.servlet.http.Part;

/**
 * Utilidades de las partes de una petición multipart.
 */
public final class PartUtils {

    private PartUtils() {
    }

    /**
     * @return el nombre del fichero subido en la parte
     */
    public static String getFileName(final Part part) {
        // This is the name as the client sent it. It is null when the part has no file name.
        return part.getSubmittedFileName();
    }
}
