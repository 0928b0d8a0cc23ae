/*
 * Robolectric tests drive RecPointModule's Wi-Fi calls through a RecPointHarness and the Recorder
 * objects it makes. They cover resolving the recorder's Wi-Fi MAC, joining its hotspot, syncing
 * recordings, and firmware updates over BLE and then Wi-Fi. Each test builds a recorder, joins it
 * and checks how the call promises settle. Where the module waits on timers, a test advances the
 * paused main looper, and it counts module log lines to see retries and dropped callbacks.
 */
package com.fenrobex.pointyd.app

import android.os.Looper
import com.facebook.react.bridge.RecordingPromise
import com.google.gson.Gson
import com.rallero.business.WsPdu
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import recorder.Recorder
import java.io.File
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RecPointWifiTest {
    private val rp = RecPointHarness()

    init {
        // JUnit makes a new instance for each test, so each test gets its own port.
        // ServerSocket(0) has the system pick a free port, and use closes the socket at once,
        // leaving the number free for whatever reads the setting.
        System.setProperty(RecPointModule.WS_PORT_SETTING, ServerSocket(0).use { it.localPort }.toString())
    }

    @After
    fun tearDown() {
        rp.call("disableWiFi")
        rp.close()
    }

    /** Joins the recorder's hotspot and waits until the recorder is on the app's Wi-Fi service. */
    private fun join(rec: Recorder) {
        assertEquals(true, rp.call("connectToWiFi", rec.ssid, null).value)
        rp.event("WifiDeviceConnected")
    }

    /**
     * Module timers posted to the paused main looper fire only when its clock moves. This advances
     * the clock by ms and runs whatever falls due, so the no-progress and retry delays pass
     * without real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun logged(text: String) = ShadowLog.getLogsForTag("RecPointModule").count { text in it.msg }

    /**
     * Uses a promise made here rather than rp.call, so the test gets it back while the sync still
     * runs. It can then start another sync or move the clock before checking how this one settled.
     */
    private fun sync(session: Int, size: Int) = RecordingPromise().also {
        rp.host.invoke("RecPointModule", "wifiSyncFile", session, size, 1, "t", false, it)
    }

    @Test
    fun enableWiFiModeResolvesTheMacWithAndWithoutACommandClient() {
        val rec = rp.recorder("C0:FF:EE:00:07:01")
        // The Recorder's wifiMac "A0B1C2D3E4F5" must come back as "A0:B1:C2:D3:E4:F5", and the
        // repeated call must give the same answer.
        assertEquals("A0:B1:C2:D3:E4:F5", rp.call("enableWiFiMode", rec.address, false).value)
        assertEquals("A0:B1:C2:D3:E4:F5", rp.call("enableWiFiMode", rec.address, false).value)
    }

    @Test
    fun connectToWiFiJoinsTheRecorderAndRejectsAnUnknownSsid() {
        join(rp.recorder("C0:FF:EE:00:07:02"))
        assertEquals(true, rp.call("disableWiFi").value)
        assertEquals("E_WIFI_UNAVAILABLE", rp.call("connectToWiFi", "NO-SUCH-AP", "a0-b1-c2-d3-e4-f5").code)
    }

    @Test
    fun wifiSyncFetchesTheRecordingAndDropsASupersededSync() {
        val bytes = ByteArray(20_000) { (it * 7).toByte() }
        val rec = rp.recorder("C0:FF:EE:00:07:03") { addRecording(1_700_000_100, 2, bytes) }
        join(rec)
        val listed = (rp.value("getWifiFileList")["fileList"] as List<*>).single() as Map<*, *>
        assertEquals(listOf(1_700_000_100, 20_000), listOf(listed["sessionId"], listed["fileSize"]))

        val first = sync(1_700_000_100, 20_000)
        val second = rp.call("wifiSyncFile", 1_700_000_100, 20_000, 2, "t", false)
        assertArrayEquals(bytes, File(second.value as String).readBytes())
        assertEquals(100, rp.event("FileDownloadProgress")["progress"])
        // The superseded sync rejects with E_WIFI_SYNC_CANCELLED, and a settleCount of 1 on both
        // shows that neither promise was settled twice.
        assertEquals(listOf("E_WIFI_SYNC_CANCELLED", 1, 1), listOf(first.code, first.settleCount, second.settleCount))
    }

    @Test
    fun aSyncWithoutProgressIsStoppedAndRetriedOnceSettlingOnce() {
        val rec = rp.recorder("C0:FF:EE:00:07:04")
        join(rec)
        // The recording shows up only after the device acknowledged the stop: only the retry can fetch it.
        val late = sync(4242, 500)
        idleFor(RecPointModule.WIFI_SYNC_NO_PROGRESS_MS)
        rp.pump { logged("开始重试") == 1 }
        rec.addRecording(4242, 1, ByteArray(500) { it.toByte() })
        idleFor(RecPointModule.WIFI_SYNC_RETRY_DELAY_MS)
        rp.pump { late.isSettled }
        assertEquals(listOf(500, 1), listOf(File(late.value as String).length().toInt(), late.settleCount))

        // Never there: the retry gives up; both attempts' late failures are dropped.
        val never = sync(4343, 500)
        idleFor(RecPointModule.WIFI_SYNC_NO_PROGRESS_MS)
        // Log counts add up over the whole test, so 2 here means one retry for each of the two
        // syncs.
        rp.pump { logged("开始重试") == 2 }
        idleFor(RecPointModule.WIFI_SYNC_RETRY_DELAY_MS)
        idleFor(RecPointModule.WIFI_SYNC_NO_PROGRESS_MS)
        rp.pump { logged("丢弃过期失败回调 sessionId=4343") == 2 }
        assertEquals(listOf("E_WIFI_SYNC_NO_PROGRESS", 1), listOf(never.code, never.settleCount))
    }

    @Test
    fun firmwareGoesToTheRecorderOverBleAndOverWifi() {
        val rec = rp.recorder("C0:FF:EE:00:07:05")
        val version = rec.fwVersion
        val image = File.createTempFile("fota", ".bin").apply { writeBytes(ByteArray(3_000) { (it % 251).toByte() }) }
        rp.connect(rec)
        val ble = rp.value("startBleFota", image.path, 1)
        // The Recorder raises fwVersion by one for each image whose CRC matches. The BLE update
        // therefore reports version + 1, and the Wi-Fi update after it leaves version + 2.
        assertEquals(listOf(0, version + 1), listOf(ble["result"], ble["version_value"]))

        join(rec)
        val reply = Gson().fromJson(rp.value("startWiFiFota", image.path, 1)["json"] as String, WsPdu.JsonData::class.java)
        assertEquals(listOf(0, version + 2), listOf(reply.result, rec.fwVersion))
    }
}
