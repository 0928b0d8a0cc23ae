// Stand-in for the iFlytek SparkChain SDK (cloud text to speech): instead of the cloud, a worker
// thread computes one MPEG audio frame per character of the text and delivers the frames as
// chunks, the last with status 2; an empty text ends in onError.
package com.iflytek.sparkchain.core.tts;

public class TTS {
    public static final int ERROR_EMPTY_TEXT = 10109;
    static final int FRAME_SIZE = 417; // MPEG-1 Layer III, 128 kbit/s, 44.1 kHz

    private TTSCallbacks callbacks;
    private volatile boolean stopped;

    public TTS(String vcn) { // the voice (vcn) is not modelled
    }

    public void registerCallbacks(TTSCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public int aRun(String text) {
        Thread worker = new Thread(() -> {
            if (text == null || text.isEmpty()) {
                if (!stopped) callbacks.onError(new TTSError(ERROR_EMPTY_TEXT, "text is empty"), null);
                return;
            }
            int[] chars = text.codePoints().toArray();
            for (int i = 0; i < chars.length && !stopped; i++) {
                byte[] frame = new byte[FRAME_SIZE];
                frame[0] = (byte) 0xFF; frame[1] = (byte) 0xFB; frame[2] = (byte) 0x90; frame[3] = 0x64;
                for (int j = 4; j < FRAME_SIZE; j++) frame[j] = (byte) (chars[i] * 31 + j);
                callbacks.onResult(new TTSResult(frame, i == chars.length - 1 ? 2 : 1), null);
            }
        }, "sparkchain-tts");
        worker.start();
        return 0;
    }

    public void stop() {
        stopped = true;
    }

    public static class TTSResult {
        private final byte[] data;
        private final int status;

        TTSResult(byte[] data, int status) {
            this.data = data;
            this.status = status;
        }

        public byte[] getData() { return data; }

        public int getStatus() { return status; }
    }

    public static class TTSError {
        private final int code;
        private final String errMsg;

        TTSError(int code, String errMsg) {
            this.code = code;
            this.errMsg = errMsg;
        }

        public int getCode() { return code; }

        public String getErrMsg() { return errMsg; }
    }
}
