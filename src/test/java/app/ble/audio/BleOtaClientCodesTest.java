/*
 * Pins the results of two static BleOtaClient helpers: the CRC over a file's bytes, and the
 * two-character pair code made from two strings.
 */
package app.ble.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BleOtaClientCodesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileCrcStartsAtFfffAndFollowsCrc16() throws Exception {
        // An empty file gives back the start value 0xFFFF unchanged.
        assertEquals(0xFFFF, BleOtaClient.computeFileCrc(tmp.newFile()));
        File file = tmp.newFile();
        Files.write(file.toPath(), "123456789".getBytes(StandardCharsets.US_ASCII));
        // CRC-16, polynomial 0x1021, start 0xFFFF, computed bit by bit apart from the code
        assertEquals(0x29B1, BleOtaClient.computeFileCrc(file));
    }

    @Test
    public void pairCodeIsTwoBase62CharsAndNeedsTwoCharsOfEachInput() {
        assertEquals("0U", BleOtaClient.computePairCode("AB", "CD"));
        // A first input of one character must be refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> BleOtaClient.computePairCode("A", "CD"));
    }
}
