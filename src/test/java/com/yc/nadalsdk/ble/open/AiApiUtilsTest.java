/*
 * One Robolectric test calls AiApiUtils.initApi and audio2TextByJson twice, first with no device
 * address set on UteBleClient and then with one. It collects every listener result in order.
 */
package com.yc.nadalsdk.ble.open;

import static org.junit.Assert.assertEquals;

import com.yc.nadalsdk.bean.Audio2TextBean;
import com.yc.nadalsdk.listener.AiApiInitListener;
import com.yc.nadalsdk.listener.Audio2TextListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AiApiUtilsTest {
    private final List<String> events = new ArrayList<>();

    private final AiApiInitListener initListener = new AiApiInitListener() {
        @Override
        public void onSuccess() {
            events.add("init ok");
        }

        @Override
        public void onFail(int code, String message) {
            events.add("init " + code);
        }
    };

    private final Audio2TextListener textListener = new Audio2TextListener() {
        @Override
        public void onSuccess(boolean flag, Audio2TextBean bean) {
            events.add(flag + " " + bean.getAudioMessage());
        }

        @Override
        public void onFail(boolean flag, int code, String message) {
            events.add(flag + " fail " + code);
        }
    };

    @Test
    public void audio2TextByJsonRecognisesThePcmFileOnlyOnceInitialised() throws Exception {
        // One second of a 440 Hz tone at 16 kHz mono, 16-bit little endian.
        ByteBuffer pcm = ByteBuffer.allocate(32000).order(ByteOrder.LITTLE_ENDIAN);
        // 16 000 16-bit samples make 32 000 bytes, which is one second. An amplitude of 8000 has
        // an RMS near 5657, about -15 dBFS against 32768, the level the expected text names.
        for (int i = 0; i < 16000; i++) {
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000)));
        }
        File file = File.createTempFile("voice", ".pcm");
        Files.write(file.toPath(), pcm.array());
        AiApiUtils api = AiApiUtils.getInstance();

        UteBleClient.getUteBleClient().setDeviceAddress(null);
        api.initApi(RuntimeEnvironment.getApplication(), 0, 1, initListener);
        api.audio2TextByJson(true, file, AiApiUtils.AUDIO_TYPE_GPT_WATCH, textListener);

        UteBleClient.getUteBleClient().setDeviceAddress("AA:BB:CC:DD:EE:FF");
        api.initApi(RuntimeEnvironment.getApplication(), 0, 1, initListener);
        api.audio2TextByJson(false, file, AiApiUtils.AUDIO_TYPE_GPT_WATCH, textListener);

        // Without an address, initApi fails with 403 and recognition fails with 501. With an
        // address, init succeeds and recognition returns the text. The boolean first argument
        // comes back as each result's flag.
        assertEquals(List.of("init 403", "true fail 501", "init ok", "false 1000 ms of speech at -15 dBFS"), events);
    }
}
