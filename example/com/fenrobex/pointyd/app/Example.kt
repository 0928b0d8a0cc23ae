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

/**
 * Does the JavaScript side's part: makes the modules through the host and calls RecPointModule
 * by its JS names against the recorder stand-in, then runs the library pieces.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        val events = mutableListOf<String>()
        host.reactApplicationContext.addEventListener { name, data -> events.add("$name $data") }
        host.nativeModules.keys.forEach { println("module: $it") }

        val recorder = Recorder("C0:FF:EE:00:00:01").start()
        fun call(method: String, vararg args: Any?) {
            val promise = RecordingPromise()
            host.invoke("RecPointModule", method, *args, promise)
            val deadline = System.currentTimeMillis() + 30_000
            while (!promise.isSettled && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            println("RecPointModule.$method: $promise")
        }
        call("connect", recorder.address)
        call("getBatteryStatus")
        call("disconnect")
        recorder.stop()
        events.forEach { println("event: $it") }

        LibraryExample.run(RuntimeEnvironment.getApplication())
    }
}
