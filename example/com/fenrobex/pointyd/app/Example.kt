/*
 * Drives the React Native host the way JavaScript would: it builds the native modules, records
 * every device event as "name data", and calls RecPointModule's connect, battery and disconnect
 * methods against a local Recorder. It then starts and stops online speech through
 * SparkChainModule and finally runs LibraryExample. Each call waits for its promise to settle.
 */
package com.fenrobex.pointyd.app

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.RecordingPromise
import com.fenrobex.pointyd.example.LibraryExample
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import recorder.Recorder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Does the JavaScript side's part: makes the modules through the host, calls RecPointModule
 * by its JS names against the recorder stand-in and SparkChainModule for a spoken text, then runs
 * the library pieces.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        val events = CopyOnWriteArrayList<String>()
        host.reactApplicationContext.addEventListener { name, data -> events.add("$name $data") }
        host.nativeModules.keys.forEach { println("module: $it") }

        val recorder = Recorder("C0:FF:EE:00:00:01").start()
        // Polls done, idling the Robolectric main looper between checks because work posted to the
        // main handler only runs when the looper is idled. It gives up silently after 30 seconds.
        fun waitFor(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 30_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
        fun call(module: String, method: String, vararg args: Any?) {
            val promise = RecordingPromise()
            host.invoke(module, method, *args, promise)
            waitFor { promise.isSettled }
            println("$module.$method: $promise")
        }
        call("RecPointModule", "connect", recorder.address)
        call("RecPointModule", "getBatteryStatus")
        call("RecPointModule", "disconnect")
        recorder.stop()

        call("SparkChainModule", "startOnlineTTS", "你好，录音笔")
        // Waits for the playing state event so the stop call lands while speech is active.
        waitFor { events.any { it.startsWith("OnlineTTSState {state=playing") } }
        call("SparkChainModule", "stopOnlineTTS")
        events.forEach { println("event: $it") }

        LibraryExample.run(RuntimeEnvironment.getApplication())
    }
}
