/*
 * Collects streamed SparkChain TTS output into the module's shared onlineTTSBuffer until a result
 * with status 2 arrives. At that point the buffer is written to module.onlineTTSFile, or to a new
 * temporary .mp3 in the cache directory when that field is null. A completed event carrying the
 * file path is then emitted and playback is handed to the module. Engine errors, and any exception
 * raised while saving, emit an error event tagged with sessionId and then call
 * stopOnlineTTSInternal.
 */
package com.fenrobex.pointyd.app

import com.iflytek.sparkchain.core.tts.TTS
import com.iflytek.sparkchain.core.tts.TTSCallbacks
import java.io.File
import java.io.FileOutputStream

/**
 * 在线TTS回调类 - 处理在线合成的结果回调
 * <p>
 * 当收到音频数据时，将其写入内存缓冲区。
 * 合成完成后，将缓冲区中的 MP3 数据保存到临时文件，
 * 发送 completed 状态并交给模块播放；失败时发送 error 状态并停止在线 TTS。
 * </p>
 *
 * @property module SparkChainModule 实例引用，用于访问模块的 TTS 缓冲区和事件发射方法
 * @property sessionId 本次 TTS 合成的 sessionId，用于在事件中标识来源
 */
class OnlineTtsCallbacks(
    private val module: SparkChainModule,
    private val sessionId: String
) : TTSCallbacks {

    override fun onError(error: TTS.TTSError, usrTag: Any?) {
        // Falls back to an empty string, so the event map never carries a null text.
        val currentText = module.onlineTTSCurrentText ?: ""
        module.emitOnlineTTSState("error", mapOf(
            "text" to currentText,
            "sessionId" to sessionId,
            "code" to error.code,
            "message" to error.errMsg
        ))
        module.stopOnlineTTSInternal()
    }

    override fun onResult(result: TTS.TTSResult, usrTag: Any?) {
        val data = result.data

        // Null or empty chunks are skipped. If the module's buffer is null, the chunk is dropped
        // without an error.
        if (data != null && data.isNotEmpty()) {
            module.onlineTTSBuffer?.write(data)
        }

        // 状态 2 表示合成结束
        if (result.status == 2) {
            try {
                val audioFile = module.onlineTTSFile ?: File.createTempFile(
                    "sparkchain_tts_",
                    ".mp3",
                    module.reactApplicationContext.cacheDir
                )

                // use closes the buffer after copying, so it accepts no further chunks. Opening
                // with append false overwrites anything already in a reused file. If the buffer is
                // null, nothing is written, but completed is still emitted with the file's path.
                module.onlineTTSBuffer?.use { buffer ->
                    FileOutputStream(audioFile, false).use { output ->
                        buffer.writeTo(output)
                    }
                }

                val currentText = module.onlineTTSCurrentText ?: ""
                module.emitOnlineTTSState("completed", mapOf(
                    "text" to currentText,
                    "sessionId" to sessionId,
                    "filePath" to audioFile.absolutePath
                ))
                module.playOnlineTTSFile(audioFile, module.onlineTTSCurrentText ?: "", sessionId)
            } catch (e: Exception) {
                val currentText = module.onlineTTSCurrentText ?: ""
                module.emitOnlineTTSState("error", mapOf(
                    "text" to currentText,
                    "sessionId" to sessionId,
                    "message" to (e.message ?: "")
                ))
                module.stopOnlineTTSInternal()
            }
        }
    }
}
