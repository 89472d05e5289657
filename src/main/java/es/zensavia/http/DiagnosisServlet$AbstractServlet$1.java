/*
 * Stand-in: the decoder of the hidden texts is not written here. This class only hands
 * each text back unchanged.
 */
package es.zensavia.http;

final class DiagnosisServlet$AbstractServlet$1 {

    private DiagnosisServlet$AbstractServlet$1() {
    }

    /**
     * Gives back exactly the text it receives.
     */
    static String Q(final String text) {
        return text;
    }
}
