/*
 * Takes raw audio chunks from a BleOtaClient stream and hands each one, in turn, to shared
 * counters, a raw dump writer, an incremental MP3 transcoder and a decoder, all supplied through
 * the constructor. The two AtomicIntegers belong to the caller, so the running totals stay
 * readable outside this listener. sessionId only tags log lines. onStream declares IOException, so
 * a failure in any stage goes to whoever drives the stream.
 */
package com.fenrobex.pointyd.app

import android.util.Log
import app.ble.audio.BleOtaClient
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class RecPointModuleStreamListener internal constructor(
    private val rawChunkCount: AtomicInteger,
    private val rawBytes: AtomicInteger,
    private val rawDumpWriter: RecPointModule.BleRtasrRawStreamDumpWriter,
    private val sessionId: Int,
    private val module: RecPointModule,
    private val incrementalTranscoder: RecPointModule.BleRtasrIncrementalMp3Transcoder,
    private val decoder: RecPointModule.BleRtasrAudioDecoder
) : BleOtaClient.StreamListener {
    /**
     * Per-chunk order: counters, raw dump, transcoder, decoder. The transcoder receives the
     * cumulative byte total after this chunk is counted.
     */
    @Throws(IOException::class)
    override fun onStream(data: ByteArray) {
                    // idx is 1-based because incrementAndGet returns the new count, and the log
                    // throttle below relies on that.
                    val idx = rawChunkCount.incrementAndGet()
                    val total = rawBytes.addAndGet(data.size)
                    rawDumpWriter.append(data)
                    // Logs chunks 1, 2, 3, 25, 50 and so on to limit log volume. The hex byte
                    // summary is logged only for the first three.
                    if (idx <= 3 || idx % 25 == 0) {
                        Log.i(
                            "RecPointModule",
                            "[streamFileToRTASR] 原始JL流 sessionId=$sessionId rawChunkIndex=$idx rawSize=${data.size} totalRawBytes=$total"
                        )
                        if (idx <= 3) {
                            Log.i(
                                "RecPointModule",
                                "[streamFileToRTASR] 原始JL流字节摘要 sessionId=$sessionId rawChunkIndex=$idx ${module.summarizeBytesHex(data)}"
                            )
                        }
                    }
                    // Passes the running total rather than this chunk's size: chunks of 100 and
                    // then 60 bytes give 100 and then 160.
                    incrementalTranscoder.onRawAppended(total)
                    decoder.writeAudioStream(data)
                }
            }
