/*
 * Connects React Native JavaScript to online speech synthesis. Each start call tears down the
 * previous session, builds a fresh TTS engine and buffer, and returns a random session ID. The
 * public @Volatile fields hold the current session's text, audio buffer and output file.
 * stopOnlineTTSInternal and playOnlineTTSFile are synchronized on the module, so teardown and
 * player swaps don't interleave. Every event reaches JS through emitOnlineTTSState.
 */
package com.fenrobex.pointyd.app

import android.media.MediaPlayer
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.iflytek.sparkchain.core.tts.TTS
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID

/**
 * 在线语音合成模块：JS 调用 startOnlineTTS 合成一段文本，OnlineTtsCallbacks 收集音频、写入 MP3 文件后交回本模块播放；
 * 各阶段通过 OnlineTTSState 事件（state = started / completed / playing / error / stopped）通知 JS。
 */
class SparkChainModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    @Volatile var onlineTTSCurrentText: String? = null
    @Volatile var onlineTTSBuffer: ByteArrayOutputStream? = null
    @Volatile var onlineTTSFile: File? = null
    private var onlineTTS: TTS? = null
    private var onlineTTSPlayer: MediaPlayer? = null

    override fun getName(): String = "SparkChainModule"

    @ReactMethod
    fun startOnlineTTS(text: String, promise: Promise) {
        // Ends any running session first without emitting stopped, so JS sees only a started event
        // for the new one.
        stopOnlineTTSInternal()
        val sessionId = UUID.randomUUID().toString()
        onlineTTSCurrentText = text
        onlineTTSBuffer = ByteArrayOutputStream()
        val tts = TTS("xiaoyan")
        // The callbacks get this module and the new session ID, which ties what they report to
        // this run.
        tts.registerCallbacks(OnlineTtsCallbacks(this, sessionId))
        onlineTTS = tts
        emitOnlineTTSState("started", mapOf("text" to text, "sessionId" to sessionId))
        tts.aRun(text)
        // Resolves as soon as aRun returns, with only the session ID, so completion and playback
        // are reported through events and not through this promise.
        promise.resolve(sessionId)
    }

    @ReactMethod
    fun stopOnlineTTS(promise: Promise) {
        // Reads the text before stopping clears it; with no session running, the stopped event
        // carries an empty string.
        val text = onlineTTSCurrentText ?: ""
        stopOnlineTTSInternal()
        emitOnlineTTSState("stopped", mapOf("text" to text))
        promise.resolve(null)
    }

    /** 停止合成与播放并清空本次会话的文本和缓冲，不发事件；onlineTTSFile 留给下次合成复用。 */
    @Synchronized
    fun stopOnlineTTSInternal() {
        onlineTTS?.stop()
        onlineTTS = null
        onlineTTSPlayer?.release()
        onlineTTSPlayer = null
        onlineTTSCurrentText = null
        onlineTTSBuffer = null
    }

    fun emitOnlineTTSState(state: String, data: Map<String, Any?>) {
        val params = Arguments.createMap()
        params.putString("state", state)
        // Only null and Int keep their type; any other value, a Boolean for example, is sent as
        // its toString() text.
        for ((key, value) in data) {
            when (value) {
                null -> params.putNull(key)
                is Int -> params.putInt(key, value)
                else -> params.putString(key, value.toString())
            }
        }
        Log.i("SparkChainModule", "OnlineTTSState: $state $data")
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("OnlineTTSState", params)
    }

    /** 播放合成好的 MP3；失败时抛出，由调用方报告 error。 */
    @Synchronized
    fun playOnlineTTSFile(file: File, text: String, sessionId: String) {
        // Releases any earlier player before creating a new one, so at most one player is held at
        // a time.
        onlineTTSPlayer?.release()
        val player = MediaPlayer()
        onlineTTSPlayer = player
        onlineTTSFile = file
        player.setDataSource(file.absolutePath)
        // The player is already stored in onlineTTSPlayer, so if setDataSource, prepare or start
        // throws, the next stop or play still releases it.
        player.prepare()
        player.start()
        emitOnlineTTSState("playing", mapOf("text" to text, "sessionId" to sessionId, "filePath" to file.absolutePath))
    }
}
