/*
 * Robolectric tests that drive BleOtaClient through a real BleMaster connection to a Recorder
 * running in the test process. connect() gives every test a fresh recorder and a configured
 * master, and release() tears both down. Each client call reports into an Outcome, whose value or
 * error the test reads after await(). The transfer tests compare received bytes with the
 * recorder's copy.
 */
package app.ble.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallero.ble.VoidResult;
import com.rallero.ble.master.BleMaster;
import com.rallero.command.CancelToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import recorder.Recorder;
import testing.Outcome;

@RunWith(RobolectricTestRunner.class)
public class BleOtaClientTest {
    private Recorder recorder;
    private BleMaster master;
    private BleOtaClient client;

    @Before
    public void connect() throws InterruptedException {
        recorder = new Recorder("C0:FF:EE:00:00:01");
        // Set before start() so the battery test can compare against 1 and 63.
        recorder.charging = 1;
        recorder.volume = 63;
        recorder.start();
        master = new BleMaster(RuntimeEnvironment.getApplication(), recorder.address);
        // Up to 500 rounds with 10 ms sleeps, about 5 s. The main looper is idled each round
        // because work posted there runs here only when the test idles it.
        for (int i = 0; i < 500 && master.getCurrentState() != BleMaster.StateName.CONFIG_SUCCESS; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(BleMaster.StateName.CONFIG_SUCCESS, master.getCurrentState());
        client = new BleOtaClient(master);
    }

    @After
    public void release() {
        master.release();
        recorder.stop();
    }

    @Test
    public void readsTheBatteryOfTheDevice() throws InterruptedException {
        Outcome<Map<String, Object>> battery = new Outcome<>();
        client.getBatteryStatus(battery);

        assertNull(battery.await().error);
        // The map holds Byte values, so the test compares with (byte) 1; a Byte never equals the
        // Integer 1.
        assertEquals((byte) 1, battery.value.get("charging"));
        assertEquals((byte) 63, battery.value.get("volume"));
    }

    @Test
    public void aReplyThatNeverComesIsATimeout() throws InterruptedException {
        // The test expects the client to end the call with the timeout message.
        recorder.unanswered = 9;
        Outcome<Map<String, Object>> battery = new Outcome<>();
        client.getBatteryStatus(battery);

        assertEquals("Device did not respond in time.", battery.await().error.getMessage());
    }

    @Test
    public void aFileListOverSeveralPagesIsMergedInDeviceOrder() throws InterruptedException {
        // Thirteen recordings with ids 1001 to 1013, where recording i holds i bytes, so each
        // chunk's order and size can be checked.
        for (int i = 1; i <= 13; i++) {
            recorder.addRecording(1000 + i, 1, new byte[i]);
        }
        Outcome<FileGroup> files = new Outcome<>();
        client.getFiles(files);

        FileGroup group = files.await().value;
        assertEquals(13, group.chunkCount);
        assertEquals(13, group.chunks.size());
        // Chunk i must have id 1001 + i and size i + 1: chunk 0 is 1001 with 1 byte, and chunk 12
        // is 1013 with 13 bytes.
        for (int i = 0; i < 13; i++) {
            assertEquals(1001 + i, group.chunks.get(i).id);
            assertEquals(i + 1, group.chunks.get(i).size);
        }
    }

    @Test
    public void aSyncResumesFromThePartOnDisk() throws Exception {
        byte[] audio = new byte[3000];
        // Byte i is i * 7 cut to a byte, so byte 37 is 259, stored as 3; a shifted or dropped byte
        // would break the match.
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        recorder.addRecording(42, 1, audio);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // A first run left 1000 bytes on disk, the last 10 of them wrong: the device sends the rest.
        byte[] partial = Arrays.copyOf(audio, 1000);
        Arrays.fill(partial, 990, 1000, (byte) 0);
        // The name joins syncFile's first argument t and chunk id 42, which is how this partial
        // file belongs to the sync below.
        Files.write(new File(dir, "received_audio_t_42.opus").toPath(), partial);
        FileChunk chunk = new FileChunk();
        chunk.id = 42;
        chunk.size = audio.length;
        Outcome<File> synced = new Outcome<>();
        client.syncFile("t", chunk, dir, synced);

        // Bytes 990 to 999 stay zero in the result, which shows the first 1000 bytes were kept
        // from disk and only bytes 1000 to 2999 came from the device.
        byte[] expected = audio.clone();
        Arrays.fill(expected, 990, 1000, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(synced.await().value.toPath()));
    }

    /** A recording of size bytes on the device (JL layout or plain), as a chunk of the file list. */
    private FileChunk recording(int size, boolean jl) {
        byte[] audio = new byte[size];
        for (int i = 0; i < size; i++) {
            audio[i] = (byte) (i * 7);
        }
        recorder.jl = jl;
        recorder.addRecording(42, 1, audio);
        FileChunk chunk = new FileChunk();
        chunk.id = 42;
        chunk.size = size;
        return chunk;
    }

    private byte[] onDevice() {
        // The whole first recording as the recorder holds it, which the received file must equal
        // byte for byte.
        Recorder.Recording r = recorder.recordings.get(0);
        return r.bytes(0, r.size());
    }

    @Test
    public void aSyncTakesBlocksOf128BytesOrMore() throws Exception {
        FileChunk chunk = recording(3000, false);
        // 200 is above the floor of 128 named by the test; 3000 bytes make 15 such blocks.
        recorder.plainBlock = 200;
        Outcome<File> synced = new Outcome<>();
        client.syncFile("t", chunk, RuntimeEnvironment.getApplication().getFilesDir(), synced);

        assertArrayEquals(onDevice(), Files.readAllBytes(synced.await().value.toPath()));
    }

    @Test
    public void aJlSyncTakesTheResendOfALostBlock() throws Exception {
        FileChunk chunk = recording(3000, true);
        recorder.lostBlock = 400;
        Outcome<File> synced = new Outcome<>();
        client.syncFileForJieVersion("t", chunk, RuntimeEnvironment.getApplication().getFilesDir(), synced);

        assertArrayEquals(onDevice(), Files.readAllBytes(synced.await().value.toPath()));
    }

    @Test
    public void aJlSyncEndsWhenTheFileOnDiskPassesTheSizeTheDeviceGives() throws Exception {
        FileChunk chunk = recording(3000, true);
        chunk.size = 0;
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // The 3500 bytes already on disk pass the 3000 the device holds, and the chunk gives no
        // size, so the test expects this file back with nothing appended.
        Files.write(new File(dir, "received_audio_t_42.mp3").toPath(), new byte[3500]);
        Outcome<File> synced = new Outcome<>();
        client.syncFileForJieVersion("t", chunk, dir, synced);

        assertEquals(3500, synced.await().value.length());
    }

    @Test
    public void aStreamTakesTheResendOfALostBlock() throws Exception {
        FileChunk chunk = recording(3000, true);
        recorder.lostBlock = 400;
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        Outcome<VoidResult> done = new Outcome<>();
        // streamed::write gets each block in turn, so the stream's bytes are the blocks joined in
        // arrival order.
        client.streamForJieVersion(chunk, streamed::write, done);

        assertNull(done.await().error);
        assertArrayEquals(onDevice(), streamed.toByteArray());
    }

    @Test
    public void jlTransfersEndWhenTheDeviceStopsSending() throws Exception {
        FileChunk chunk = recording(12000, true);
        Outcome<VoidResult> streamed = new Outcome<>();
        // The device answers the stream's first request (0 to 9000) and no later one, the sync's neither.
        client.streamForJieVersion(chunk, block -> recorder.unanswered = 28, streamed);
        assertEquals("File receiving failed.", streamed.await().error.getMessage());

        // The recorder's unanswered setting is still in force, so this sync must fail with the
        // same message.
        Outcome<File> synced = new Outcome<>();
        client.syncFileForJieVersion("t", chunk, RuntimeEnvironment.getApplication().getFilesDir(), synced);
        assertEquals("File receiving failed.", synced.await().error.getMessage());
    }

    @Test
    public void anOtaInterruptedWhileAwaitingItsReplyReportsOnceAndStaysInterrupted() throws Exception {
        Outcome<Object> listener = new Outcome<>();
        File image = File.createTempFile("ota", ".bin");
        // The interrupt flag is set before doExecute, so the wait for the device's reply is
        // interrupted at once.
        Thread.currentThread().interrupt();
        new OtaUpdate(client, master, listener, 0, 7, (byte) 1, 0, 0, image, listener).doExecute(new CancelToken());

        // Thread.interrupted() checks that doExecute left the flag set and also clears it for the
        // next test.
        assertTrue(Thread.interrupted());
        // Reports reach the listener only once the main looper runs; exactly one report must
        // arrive, and it must be an InterruptedException.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, listener.heard.size());
        assertTrue(listener.heard.get(0) instanceof InterruptedException);
    }
}
