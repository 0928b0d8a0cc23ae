/*
 * Drives RecPointModule the way JavaScript would. call invokes a method by name through the app's
 * React Native host, with a RecordingPromise as the last argument, and pumps the main looper until
 * the promise settles. Every event the module emits is kept in order. Recorders made here are
 * stopped by close after a disconnect.
 */
package com.fenrobex.pointyd.app

import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.RecordingPromise
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import recorder.Recorder
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Calls RecPointModule by its JS names through the host stand-in, against recorder stand-ins. */
class RecPointHarness {
    val host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
    /**
     * Looked up anew on every read of module.
     */
    val module get() = host.getNativeModule("RecPointModule") as RecPointModule
    /**
     * CopyOnWriteArrayList lets event() iterate a snapshot while the listener keeps adding.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    private val recorders = mutableListOf<Recorder>()

    init {
        // Data that is not a ReadableMap is stored as an empty map, so filters always get a map.
        host.reactApplicationContext.addEventListener { name, data ->
            events.add(name to ((data as? ReadableMap)?.toHashMap() ?: emptyMap()))
        }
    }

    /**
     * setup runs before start(), so the recorder begins with its settings in place.
     */
    fun recorder(address: String, setup: Recorder.() -> Unit = {}) =
        Recorder(address).apply(setup).start().also { recorders += it }

    /** Pumps the main looper (where results are posted; its clock goes on as time does) until done() or 20 s. */
    fun pump(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", done())
    }

    fun call(method: String, vararg args: Any?): RecordingPromise {
        val promise = RecordingPromise()
        host.invoke("RecPointModule", method, *args, promise)
        pump { promise.isSettled }
        return promise
    }

    /** The resolved value as a plain map. */
    fun value(method: String, vararg args: Any?): Map<String, Any?> {
        val promise = call(method, *args)
        assertTrue(promise.toString(), promise.isResolved)
        return (promise.value as ReadableMap).toHashMap()
    }

    fun connect(recorder: Recorder) = value("connect", recorder.address)

    fun event(name: String, where: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
        pump { events.any { it.first == name && where(it.second) } }
        // The last match is returned, so a repeated event gives its latest data.
        return events.last { it.first == name && where(it.second) }.second
    }

    fun close() {
        call("disconnect")
        recorders.forEach { it.stop() }
    }
}
