/*
 * Exercises two library entry points in the order their callers use them. For speech to text,
 * saved watch-face parameters and a device address are set first and a synthesized PCM file is
 * written. AiApiUtils is then initialised and asked to transcribe that file, and both listeners
 * only print what they get. For the bitmap copy, a 2x2 source is processed through a
 * BitmapPostprocessor whose allocator wraps each new bitmap in a ResourceReference that recycles
 * it. The copy's four pixels are printed and the reference is closed.
 */
package com.fenrobex.pointyd.example;

import android.content.Context;
import android.graphics.Bitmap;

import com.yc.nadalsdk.bean.Audio2TextBean;
import com.yc.nadalsdk.ble.open.AiApiUtils;
import com.yc.nadalsdk.ble.open.UteBleClient;
import com.yc.nadalsdk.listener.AiApiInitListener;
import com.yc.nadalsdk.listener.Audio2TextListener;
import com.yc.nadalsdk.utils.open.SPUtil;
import com.yc.nadalsdk.watchface.bean.WatchFaceParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import image.postprocess.BitmapPostprocessor;
import references.ResourceReference;

/**
 * The two library pieces as their callers use them: speech to text through AiApiUtils, and a
 * BitmapPostprocessor copy. Run alone with -Dtest=LibraryExample, or call run(context).
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
    @Test
    public void example() throws Exception {
        run(RuntimeEnvironment.getApplication());
    }

    public static void run(Context context) throws Exception {
        // A watch is connected and its watch-face parameters were saved.
        SPUtil.init(context);
        SPUtil.getInstance().setWatchFaceParams(new WatchFaceParams(466, 466, 1));
        UteBleClient.getUteBleClient().setDeviceAddress("C0:FF:EE:00:12:34");
        // 1.5 s of a rising tone, 16 kHz mono 16-bit PCM, as the watch records it.
        ByteBuffer pcm = ByteBuffer.allocate(48000).order(ByteOrder.LITTLE_ENDIAN);
        // 24000 samples at 16000 per second give 1.5 s, and at two bytes each they fill the
        // 48000-byte buffer exactly. The little-endian order writes each short low byte first. The
        // frequency term inside the sine rises from 200 at the first sample to 600 at the last.
        for (int i = 0; i < 24000; i++) {
            pcm.putShort((short) (6000 * Math.sin(2 * Math.PI * (200 + i / 60.0) * i / 16000)));
        }
        File voice = File.createTempFile("voice", ".pcm");
        Files.write(voice.toPath(), pcm.array());

        // The transcription request below is issued right after initApi, without waiting for
        // onSuccess.
        AiApiUtils.getInstance().initApi(context, 1, 1, new AiApiInitListener() {
            @Override
            public void onSuccess() {
                System.out.println("AiApiUtils.initApi: success, resolution " + AiApiUtils.getInstance().getResolution());
            }

            @Override
            public void onFail(int code, String message) {
                System.out.println("AiApiUtils.initApi: failed " + code + " " + message);
            }
        });
        AiApiUtils.getInstance().audio2TextByJson(false, voice, AiApiUtils.AUDIO_TYPE_WHATS_NAVI, new Audio2TextListener() {
            @Override
            public void onSuccess(boolean flag, Audio2TextBean bean) {
                System.out.println("AiApiUtils.audio2TextByJson: text \"" + bean.getAudioMessage() + "\"");
            }

            @Override
            public void onFail(boolean flag, int code, String message) {
                System.out.println("AiApiUtils.audio2TextByJson: failed " + code + " " + message);
            }
        });

        Bitmap source = Bitmap.createBitmap(new int[]{0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFFFF}, 2, 2,
                Bitmap.Config.ARGB_8888);
        BitmapPostprocessor postprocessor = new BitmapPostprocessor() {
            @Override
            public void onCopied(Bitmap bitmap) {
                System.out.println("BitmapPostprocessor.onCopied: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        };
        // The lambda allocates a bitmap of the requested size and config and makes Bitmap::recycle
        // the reference's release action.
        ResourceReference result = postprocessor.process(source,
                (w, h, config) -> new ResourceReference<>(Bitmap.createBitmap(w, h, config), Bitmap::recycle));
        // result is a raw ResourceReference, so get() needs a cast.
        Bitmap copy = (Bitmap) result.get();
        System.out.printf("BitmapPostprocessor.process: %s, pixels %08X %08X %08X %08X%n", postprocessor.getName(),
                copy.getPixel(0, 0), copy.getPixel(1, 0), copy.getPixel(0, 1), copy.getPixel(1, 1));
        // Closing the reference runs its release action, which recycles the copy once no other
        // holder remains.
        ResourceReference.closeSafely(result);
    }
}
