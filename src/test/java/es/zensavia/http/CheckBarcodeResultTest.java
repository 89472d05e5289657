/*
 * Checks that a CheckBarcodeResult built with code 0 keeps its message and reports no error.
 */
package es.zensavia.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class CheckBarcodeResultTest {

    @Test
    void resultWithCodeZeroCarriesItsMessageAndNoError() {
        final CheckBarcodeResult result = new CheckBarcodeResult(0, "ok");

        assertEquals("ok", result.getMessage());
        // With code 0, both the flag and the error value must show that there is no error.
        assertFalse(result.hasError());
        assertNull(result.getError());
    }
}
