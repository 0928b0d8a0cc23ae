// Stand-in for the JieLi audio decode SDK: a stream decode's callback, which also gets the PCM.
package com.jieli.jl_audio_decode.callback;

public interface OnDecodeStreamCallback extends OnStateCallback {
    void onDecodeStream(byte[] pcm);
}
