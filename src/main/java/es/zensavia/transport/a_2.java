package es.zensavia.transport;

import javax.servlet.http.Part;

/**
 * Utilidades de las partes de una petición multipart.
 */
public final class a_2 {

    private a_2() {
    }

    /**
     * @return el nombre del fichero subido en la parte
     */
    public static String a(final Part part) {
        return part.getSubmittedFileName();
    }
}
