/*
 * Robolectric tests of RecPointModule through RecPointHarness, with one recorder per test at its
 * own address. They cover scan, connect and binding, device settings, recording and file
 * management, and the ways a connection or command is rejected. JUnit makes a new instance per
 * test, so each test has its own harness, and tearDown disconnects and stops its recorders.
 */
package com.fenrobex.pointyd.app

import android.os.Looper
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.RecordingPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class RecPointModuleTest {
    private val rp = RecPointHarness()

    @After
    fun tearDown() = rp.close()

    @Test
    fun scanReportsTheRecorder() {
        val rec = rp.recorder("C0:FF:EE:00:05:01")
        rp.call("startScan")
        val found = rp.event("DeviceDiscovered")
        // The scan event must carry the recorder's address as peripheralUUID, together with its
        // name and serial.
        assertEquals(listOf(rec.address, rec.name, rec.serial), listOf(found["peripheralUUID"], found["name"], found["sn"]))
        assertEquals(1, rp.call("stopScan").value)
    }

    @Test
    fun connectBindsAndDisconnectIsHeard() {
        val rec = rp.recorder("C0:FF:EE:00:05:02")
        val bind = rp.connect(rec)
        assertEquals(listOf(rec.serial, rec.fwVersion), listOf(bind["ssn"], bind["fw_version_value"]))
        // Connecting also sets the device clock and reports the outcome for that serial in a
        // SetTimeResult event.
        assertEquals(mapOf("success" to true, "sn" to rec.serial), rp.event("SetTimeResult"))
        assertEquals(0, rp.value("confirmBinding")["refuse_cause"])
        rp.call("disconnect")
        assertEquals(rec.serial, rp.event("BluetoothDisconnected")["sn"])
    }

    @Test
    fun readsAndWritesTheDevice() {
        val rec = rp.recorder("C0:FF:EE:00:05:03") { charging = 1; volume = 63 }
        rp.connect(rec)
        // Values the recorder was made with come back as plain ints.
        assertEquals(mapOf("charging" to 1, "volume" to 63), rp.value("getBatteryStatus"))
        assertEquals(rec.wifiMac, rp.value("getCommonInfo")["wifi_mac"])
        assertEquals(rec.serial, rp.value("getDeviceSsn")["ssn"])
        assertEquals(rec.totalKb.toDouble(), rp.value("getStorageInfo")["total_kb"])
        val settings = mapOf("rec_secret" to 1, "rec_scene" to 2, "rec_mode" to 1, "mic_gain" to 12, "adc_gain" to 0x1E, "auto_shutdown" to 300)
        rp.value("writeCommonSettings", Arguments.createMap().apply { settings.forEach { (k, v) -> putInt(k, v) } })
        // adc_gain is written as the int 0x1E, which is 30, and read back as the hex string "1E";
        // every other setting reads back as written.
        assertEquals(settings + ("adc_gain" to "1E"), rp.value("readSettings"))
        val time = rp.value("syncDeviceTime")
        // The device time, in seconds, must be within 5 s of the host clock.
        assertTrue(abs((time["time_stamp"] as Int) - System.currentTimeMillis() / 1000) < 5)
        assertEquals(mapOf("result" to 0.0, "usb_config" to 1.0, "usbms_ctl" to 1.0), rp.value("enableUDiskAbility", true))
    }

    @Test
    fun recordsListsDeletesAndResets() {
        val rec = rp.recorder("C0:FF:EE:00:05:04") { addRecording(1000, 1, ByteArray(300)) }
        rp.connect(rec)
        val session = rp.value("startRecording", 2, "BLE")["session_id"] as Int
        assertEquals(0, rp.value("pauseRecording", session)["result"])
        assertEquals(0, rp.value("resumeRecording", session)["result"])
        // The pause lets the recording gather bytes, so stop must report a file size above 0.
        Thread.sleep(300)
        val stop = rp.value("stopRecording")
        assertEquals(session, stop["session_id"])
        assertTrue(stop["file_size"] as Int > 0)
        val files = { (rp.value("getFileList")["fileList"] as List<*>).map { (it as Map<*, *>)["sessionId"] } }
        // The older recording 1000 is listed first, then the new session.
        assertEquals(listOf(1000, session), files())
        assertEquals(0, rp.value("deleteFile", 1000)["result"])
        assertEquals(listOf(session), files())
        assertTrue(rp.call("factoryReset").isResolved)
        assertEquals(emptyList<Any>(), files())
    }

    @Test
    fun connectRejectsWhenConfiguringFailsOrTimeIsUp() {
        val rec = rp.recorder("C0:FF:EE:00:05:05") { notifiable = false }
        // With notifiable false the configuration fails, so connect rejects and the failure event
        // names CONFIG_FAILED.
        assertEquals("E_CONNECTION_FAILED", rp.call("connect", rec.address).code)
        assertEquals("CONFIG_FAILED", rp.event("BluetoothConnectionFailed")["reason"])

        // No recorder has this address. The method is invoked directly instead of through call(),
        // so the looper clock can be moved on by CONNECT_TIMEOUT_MS at once instead of being
        // pumped in real time.
        val promise = RecordingPromise()
        rp.host.invoke("RecPointModule", "connect", "C0:FF:EE:00:05:FF", promise)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecPointModule.CONNECT_TIMEOUT_MS))
        assertEquals("E_CONNECT_TIMEOUT", promise.code)
    }

    @Test
    fun aRefusedConnectionClosesItsClientBeforeTheRetry() {
        val rec = rp.recorder("C0:FF:EE:00:05:09") { refusing = true }
        val promise = RecordingPromise()
        rp.host.invoke("RecPointModule", "connect", rec.address, promise)
        // A refused connect is retried; once a second client exists, the first must already be
        // closed.
        rp.pump { rec.clients.size > 1 }
        assertTrue(shadowOf(rec.clients[0]).isClosed)
        // The retries keep being refused, so the promise still ends on the connect timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RecPointModule.CONNECT_TIMEOUT_MS))
        assertEquals("E_CONNECT_TIMEOUT", promise.code)
    }

    @Test
    fun bindRejectsAnEmptySerialAndOutlivesAFailedClock() {
        assertEquals("E_SN_EMPTY", rp.call("connect", rp.recorder("C0:FF:EE:00:05:06") { serial = "" }.address).code)

        // Unanswered replies make setting the clock fail, yet connect still resolves with the
        // serial and binding still confirms.
        val rec = rp.recorder("C0:FF:EE:00:05:07") { unanswered = 4 }
        assertEquals(rec.serial, rp.connect(rec)["ssn"])
        assertEquals(false, rp.event("SetTimeResult")["success"])
        assertEquals(0, rp.value("confirmBinding")["refuse_cause"])
    }

    @Test
    fun commandsRejectWithoutADeviceOrAReply() {
        // Before any connect, commands reject with E_NOT_CONNECTED; once connected, a reply that
        // never comes gives a code specific to the command.
        assertEquals("E_NOT_CONNECTED", rp.call("getBatteryStatus").code)
        val rec = rp.recorder("C0:FF:EE:00:05:08")
        rp.connect(rec)
        rec.unanswered = 9
        assertEquals("E_GET_BATTERY_FAILED", rp.call("getBatteryStatus").code)
    }
}
