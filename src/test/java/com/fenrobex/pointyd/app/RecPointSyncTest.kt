/*
 * Robolectric tests of syncing recordings into files through RecPointModule. They cover an
 * explicit syncFile, the sync that follows startRecording, a new sync replacing the running one,
 * stopSync, the JL fallback and the stream to RTASR. The last test builds
 * RecPointModuleSyncCallback directly to see how it settles promises for stale, salvageable,
 * incomplete and failed results.
 */
package com.fenrobex.pointyd.app

import app.ble.audio.FileChunk
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.RecordingPromise
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import recorder.Recorder
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** BLE file sync, the automatic sync after a start, stopping a sync and the live stream (part 2). */
@RunWith(RobolectricTestRunner::class)
class RecPointSyncTest {
    private val rp = RecPointHarness()

    @After
    fun tearDown() = rp.close()

    /**
     * Finds the recording by its session, which is addRecording's first argument, and reads it
     * whole.
     */
    private fun bytesOf(rec: Recorder, session: Int) =
        rec.recordings.first { it.session == session }.let { it.bytes(0, it.size()) }

    /**
     * Byte i is i * 7 + i / 300 cut to a byte; for example byte 300 is 2101, stored as 53.
     */
    private fun recording(size: Int) = ByteArray(size) { (it * 7 + it / 300).toByte() }

    @Test
    fun syncedFileHoldsTheRecording() {
        val rec = rp.recorder("C0:FF:EE:00:06:01") { addRecording(1000, 1, recording(3000)) }
        rp.connect(rec)
        val synced = rp.value("syncFile", 1000, 3000, 1, "BLE")
        assertArrayEquals(bytesOf(rec, 1000), File(synced["filePath"] as String).readBytes())
        // The last progress event must report 100 once the file is complete.
        assertEquals(100, rp.event("FileDownloadProgress")["progress"])
    }

    @Test
    fun autoSyncAfterStartEndsWithTheWholeRecordingAlsoAfterALongPause() {
        val rec = rp.recorder("C0:FF:EE:00:06:02")
        rp.connect(rec)
        val session = rp.value("startRecording", 1, "BLE")["session_id"] as Int
        Thread.sleep(300)
        rp.value("pauseRecording", session)
        rp.pump { !rp.module.isBleSyncInFlight } // no data for 3 s ends the first attempt
        rp.value("resumeRecording", session)
        Thread.sleep(300)
        val size = rp.value("stopRecording")["file_size"] as Int
        // The filter waits for the event whose size equals the stopped recording's, passing over
        // any event from the earlier attempt.
        val synced = rp.event("FileDownloaded") { it["fileSize"] == size }
        assertEquals(listOf(session, size), listOf(synced["sessionId"], synced["fileSize"]))
        assertArrayEquals(bytesOf(rec, session), File(synced["filePath"] as String).readBytes())
    }

    @Test
    fun streamWritesItsDumpMp3AndDecodedPcm() {
        val rec = rp.recorder("C0:FF:EE:00:06:03") { jl = true; addRecording(1000, 1, recording(40_000)) }
        rp.connect(rec)
        val out = rp.value("streamFileToRTASR", 1000, 40_000)
        val file = { key: String -> File(out[key] as String).readBytes() }
        assertArrayEquals(bytesOf(rec, 1000), file("rawPath"))
        assertArrayEquals(bytesOf(rec, 1000), file("pcmPath"))
        val mp3 = file("mp3Path")
        // Besides having more than 1000 bytes, the MP3 must start with a frame sync: 0xFF, then a
        // byte with its top three bits set.
        assertTrue(mp3.size > 1000 && mp3[0] == 0xFF.toByte() && mp3[1].toInt() and 0xE0 == 0xE0)
    }

    @Test
    fun aNewSyncStopsTheRunningOneAndStopSyncEndsIt() {
        val rec = rp.recorder("C0:FF:EE:00:06:04")
        rp.connect(rec)
        val session = rp.value("startRecording", 1, "BLE")["session_id"] as Int
        // The sync that startRecording started, kept so it can be told apart from the one syncFile
        // starts.
        val auto = rp.module.lastBleSyncPriorityCommand
        val sync = RecordingPromise()
        // Invoked directly so the test can go on while this sync is still running.
        rp.host.invoke("RecPointModule", "syncFile", session, 0, 1, "BLE", sync)
        rp.pump { rp.module.lastBleSyncPriorityCommand.let { it != null && it !== auto } }
        assertTrue(rp.call("stopSync").isResolved)
        // stopSync must make the pending syncFile reject with E_SYNC_CANCELLED and leave no sync
        // in flight.
        rp.pump { sync.isSettled }
        assertEquals("E_SYNC_CANCELLED", sync.code)
        assertFalse(rp.module.isBleSyncInFlight)
    }

    @Test
    fun aJieDeviceFallsBackOnceToTheJieSync() {
        val rec = rp.recorder("C0:FF:EE:00:06:05") { jl = true; addRecording(1000, 1, recording(3000)) }
        rp.connect(rec)
        // With mode JL the result comes from the JL sync, an .mp3 file, and the module afterwards
        // prefers that sync.
        val synced = rp.value("syncFile", 1000, 3000, 1, "JL")
        assertTrue(synced["filePath"].toString().endsWith(".mp3"))
        assertArrayEquals(bytesOf(rec, 1000), File(synced["filePath"] as String).readBytes())
        assertTrue(rp.module.preferJieCompatBleSync)
    }

    @Test
    fun syncCallbackCancelsStaleResultsSalvagesALandedFileAndRejectsAnIncompleteOne() {
        rp.connect(rp.recorder("C0:FF:EE:00:06:06"))
        val m = rp.module
        val dir = Files.createTempDirectory("sync").toFile()
        // The name matches the callback's JL and 7 arguments, and its 100 bytes are checked
        // against each callback's expected size.
        val file = File(dir, "received_audio_JL_7.opus").apply { writeBytes(ByteArray(100)) }
        // gen defaults to the module's current sync generation, and jieSpent is the start value of
        // the AtomicBoolean that follows the two true flags.
        fun callback(promise: Promise, expected: Int, gen: Int = m.bleSyncGeneration.get(), jieSpent: Boolean = false) =
            RecPointModuleSyncCallback(
                AtomicBoolean(false), "Test", 7, false, m, 0L, gen, expected, promise, true, true,
                AtomicBoolean(jieSpent), dir, false, FileChunk(), m.bleCmdManager!!, AtomicInteger(), AtomicLong(),
                AtomicInteger(), "JL",
            )
        fun settle(action: (RecordingPromise) -> Unit) = RecordingPromise().also { action(it); rp.pump { it.isSettled } }

        // A generation one behind the module's makes the result stale, so success and error alike
        // reject with E_SYNC_CANCELLED.
        assertEquals("E_SYNC_CANCELLED", settle { callback(it, 100, m.bleSyncGeneration.get() - 1).onSuccess(file) }.code)
        assertEquals("E_SYNC_CANCELLED", settle { callback(it, 100, m.bleSyncGeneration.get() - 1).onError(IOException()) }.code)

        // With jieSpent set and the expected 100 bytes on disk, a late error still resolves with
        // the file that landed.
        val salvaged = settle { callback(it, 100, jieSpent = true).onError(IOException("late error")) }
        assertEquals(file.absolutePath, (salvaged.value as ReadableMap).getString("filePath"))
        // When 200 bytes are expected, the 100 on disk count as incomplete on success, and an
        // error with jieSpent set rejects with the exception code.
        assertEquals("E_SYNC_FILE_INCOMPLETE", settle { callback(it, 200).onSuccess(file) }.code)
        assertEquals("E_SYNC_FILE_EXCEPTION", settle { callback(it, 200, jieSpent = true).onError(IOException()) }.code)
    }
}
