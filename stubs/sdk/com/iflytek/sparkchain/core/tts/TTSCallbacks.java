// Stand-in for the iFlytek SparkChain SDK (cloud text to speech): the callbacks of a synthesis.
package com.iflytek.sparkchain.core.tts;

public interface TTSCallbacks {
    void onResult(TTS.TTSResult result, Object usrTag);

    void onError(TTS.TTSError error, Object usrTag);
}
