/*
 * Robolectric tests of OtaFileService over a real WsServer. One lists a Recorder's files after it
 * connects on loopback; the other checks that an interrupted OTA request reports exactly once.
 * Both collect callbacks in Outcome objects, whose results arrive through the main looper.
 */
package com.rallero.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.ble.audio.FileChunk;
import app.ble.audio.FileGroup;

import com.rallero.ble.ws.WsServer;
import com.rallero.command.CancelToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

import recorder.Recorder;
import testing.Outcome;

@RunWith(RobolectricTestRunner.class)
public class OtaFileServiceTest {

    @Test
    public void listsTheRecorderFilesPageByPageOverLoopback() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            // The port is read from a socket that is closed at once, leaving the number for the
            // WsServer to bind.
            port = free.getLocalPort();
        }
        WsServer server = new WsServer(port);
        server.start();
        OtaFileService service = new OtaFileService(server);
        Recorder recorder = new Recorder("C0:FF:EE:00:00:02");
        for (int i = 0; i < 12; i++) {
            // Twelve recordings get ids 1 700 000 000 to 1 700 000 011, sizes 100 to 111 and
            // scenes cycling 0, 1, 2. Every entry checked below is therefore distinct in place and
            // value.
            recorder.addRecording(1_700_000_000 + i, i % 3, new byte[100 + i]);
        }
        recorder.start();
        try {
            assertTrue(recorder.connectWifi(port));
            Outcome<FileGroup> files = new Outcome<>();
            service.getFiles(files);

            FileGroup group = files.await().value;
            assertEquals(12, group.chunks.size());
            for (int i = 0; i < 12; i++) {
                FileChunk file = group.chunks.get(i);
                assertEquals(1_700_000_000 + i, file.id);
                assertEquals(100 + i, file.size);
                assertEquals(i % 3, file.scene);
            }
        } finally {
            recorder.stop();
            service.close();
            server.stop();
        }
    }

    @Test
    public void anOtaWhoseWaitForTheRequestIsInterruptedReportsOnce() throws Exception {
        OtaFileService service = new OtaFileService(new WsServer(0));
        File file = File.createTempFile("ota", ".bin");
        file.deleteOnExit();
        Outcome<WsPdu> callback = new Outcome<>();
        // The interrupt flag is set before doExecute, so its wait for the request fails at once.
        // Thread.interrupted() clears the flag afterwards, so it does not reach the looper idle.
        Thread.currentThread().interrupt();
        new RequestOtaCommand(service, callback, 1, (char) 1, 0, 0, 0, file, callback).doExecute(new CancelToken());
        Thread.interrupted();
        shadowOf(Looper.getMainLooper()).idle();

        // The same Outcome fills both callback slots, so one entry in heard means no second report
        // came through either.
        assertEquals(1, callback.heard.size());
        assertTrue(callback.heard.get(0) instanceof InterruptedException);
        service.close();
    }
}
