/*
 * Turns the decoder's asynchronous callbacks into values a waiting thread can read. Completion
 * stores the output path, and failure stores the code and message. Each of these counts down the
 * shared latch once, so a thread awaiting it must check which atomics were set.
 */
package com.fenrobex.pointyd.app

import com.jieli.jl_audio_decode.callback.OnStateCallback
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

class JlOpusDecodeStateCallback(
    private val completedPath: AtomicReference<String?>,
    private val latch: CountDownLatch,
    private val errorCode: AtomicInteger,
    private val errorMessage: AtomicReference<String?>
) : OnStateCallback {
    override fun onStart() = Unit

    override fun onComplete(path: String?) {
        // The path may be null, since the callback's parameter is nullable.
        completedPath.set(path)
        latch.countDown()
    }

    override fun onError(code: Int, message: String?) {
        errorCode.set(code)
        errorMessage.set(message)
        latch.countDown()
    }
}
