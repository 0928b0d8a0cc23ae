/*
 * Robolectric tests run SparkChainModule's online speech synthesis through the application's React
 * host. They follow it by its OnlineTTSState events, queued in arrival order, and by the
 * MediaPlayers Robolectric creates. A run must emit started, then completed with a saved audio
 * file, then playing, and stopOnlineTTS must emit stopped and end the player. An SDK error must be
 * emitted and must leave the module's buffer and text cleared.
 */
package com.fenrobex.pointyd.app

import android.media.MediaPlayer
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.RecordingPromise
import com.iflytek.sparkchain.core.tts.TTS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SparkChainModuleTest {
    /**
     * A blocking queue, so next can wait for events that arrive after the invoking call has
     * returned.
     */
    private val events = LinkedBlockingQueue<Map<String, Any?>>()
    private val players = CopyOnWriteArrayList<MediaPlayer>()
    private lateinit var host: ReactNativeHost

    @Before
    fun setUp() {
        host = (RuntimeEnvironment.getApplication() as ReactApplication).reactNativeHost
        host.reactApplicationContext.addEventListener { name, data ->
            if (name == "OnlineTTSState") events.add((data as ReadableMap).toHashMap())
        }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    private fun next(state: String): Map<String, Any?> {
        // Fails with a NullPointerException if no event comes within 5 s, and the state check
        // makes the order of events part of every test.
        val event = events.poll(5, TimeUnit.SECONDS)!!
        assertEquals(state, event["state"])
        return event
    }

    @Test
    fun synthesisIsSavedPlayedAndStopped() {
        val promise = RecordingPromise()
        host.invoke("SparkChainModule", "startOnlineTTS", "你好!", promise)
        val sessionId = promise.value
        assertEquals(sessionId, next("started")["sessionId"])
        val completed = next("completed")
        assertEquals(sessionId, completed["sessionId"])
        val audio = File(completed["filePath"] as String).readBytes()
        assertEquals(3 * 417, audio.size) // one frame per character
        // Three characters give three 417-byte frames, each starting with 0xFF, at offsets 0, 417
        // and 834.
        for (frame in 0 until 3) assertEquals(0xFF.toByte(), audio[frame * 417])
        assertEquals(completed["filePath"], next("playing")["filePath"])
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.single()).state)

        host.invoke("SparkChainModule", "stopOnlineTTS", RecordingPromise())
        assertEquals("你好!", next("stopped")["text"])
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
    }

    @Test
    fun sdkErrorIsEmittedAndStops() {
        host.invoke("SparkChainModule", "startOnlineTTS", "", RecordingPromise())
        next("started")
        val error = next("error")
        assertEquals(TTS.ERROR_EMPTY_TEXT, (error["code"] as Number).toInt())
        assertEquals("text is empty", error["message"])
        val module = host.getNativeModule("SparkChainModule") as SparkChainModule
        val deadline = System.currentTimeMillis() + 5000
        // The buffer is cleared some time after the error event, so this polls every 10 ms for up
        // to 5 s before asserting.
        while (module.onlineTTSBuffer != null && System.currentTimeMillis() < deadline) Thread.sleep(10)
        assertNull(module.onlineTTSBuffer)
        assertNull(module.onlineTTSCurrentText)
    }
}
