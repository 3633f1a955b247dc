/*
 * Runs Main.main with System.out captured, then checks that the single printed line carries two
 * Base64 PKCS#7 samples as pkcs7A and pkcs7B parameters and that neither sample was cut short.
 */
package uz.rs;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {
    @Test
    void printsBothSamplesAsParameters() {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Output is redirected only around the call, and the finally block restores the real
        // stream even if main throws, so later tests still print normally.
        System.setOut(new PrintStream(printed));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        Matcher m = Pattern.compile("pkcs7A=(MII[A-Za-z0-9+/=]+)&pkcs7B=(MII[A-Za-z0-9+/=]+)")
                .matcher(printed.toString().trim());
        assertTrue(m.matches(), printed.toString());
        // Both samples come through whole: each decodes to a DER sequence of its full length.
        for (int i = 1; i <= 2; i++) {
            byte[] der = Base64.getDecoder().decode(m.group(i));
            // This assumes a two-byte long-form DER length in der[2] and der[3], so the whole
            // encoding is 4 header bytes plus that length; for example, 0x05 and 0x10 give 4 +
            // 1296 = 1300 bytes, and any truncation breaks the equality.
            assertEquals(der.length, 4 + ((der[2] & 0xff) << 8 | der[3] & 0xff));
        }
    }
}
