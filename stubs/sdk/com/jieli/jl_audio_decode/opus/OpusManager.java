// Stand-in for the JieLi audio decode SDK's opus decoder (a file, or a stream written in pieces,
// to 16-bit mono PCM). The recorder stand-in records its samples as plain 16-bit PCM, the transfer
// taking off the framing, so decoding here hands on whole samples: a byte left over waits for the
// next piece of a stream, and an odd last byte (of a file or a stream) is dropped.
package com.jieli.jl_audio_decode.opus;

import com.jieli.jl_audio_decode.callback.OnDecodeStreamCallback;
import com.jieli.jl_audio_decode.callback.OnStateCallback;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

public class OpusManager {
    public static final int ERR_IO = 1;

    private OnDecodeStreamCallback stream;
    private byte[] pending = new byte[0];

    /** Decodes inPath into outPath on a thread of its own; the callback hears of the outcome. */
    public void decodeFile(String inPath, String outPath, OnStateCallback callback) {
        new Thread(() -> {
            callback.onStart();
            try {
                byte[] in = Files.readAllBytes(new File(inPath).toPath());
                Files.write(new File(outPath).toPath(), Arrays.copyOf(in, in.length & ~1));
                callback.onComplete(outPath);
            } catch (IOException e) {
                callback.onError(ERR_IO, e.toString());
            }
        }, "jl-opus-decode").start();
    }

    public synchronized void startDecodeStream(OnDecodeStreamCallback callback) {
        stream = callback;
        pending = new byte[0];
        callback.onStart();
    }

    public synchronized void writeAudioStream(byte[] data) {
        if (stream == null) {
            throw new IllegalStateException("no stream decode started");
        }
        byte[] all = Arrays.copyOf(pending, pending.length + data.length);
        System.arraycopy(data, 0, all, pending.length, data.length);
        int whole = all.length & ~1;
        pending = Arrays.copyOfRange(all, whole, all.length);
        if (whole > 0) {
            stream.onDecodeStream(Arrays.copyOf(all, whole));
        }
    }

    public synchronized void stopDecodeStream() {
        if (stream == null) {
            return;
        }
        OnDecodeStreamCallback done = stream;
        stream = null;
        done.onComplete(null);
    }
}
