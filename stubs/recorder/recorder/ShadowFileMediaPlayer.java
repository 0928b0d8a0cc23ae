// Stand-in for the phone's audio output (see the class comment).
package recorder;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the phone's audio output: any file set as a MediaPlayer's data source plays, for as
 * long as its MPEG Layer III frames last (a file without frames ends at once). A source that a test
 * has already described to ShadowMediaPlayer keeps that description; a missing file throws, as on
 * the phone.
 */
@Implements(MediaPlayer.class)
public class ShadowFileMediaPlayer extends ShadowMediaPlayer {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    @Implementation
    protected void setDataSource(String path) throws IOException {
        DataSource source = DataSource.toDataSource(path);
        if (getMediaInfo(source) == null) {
            // Only MPEG Layer III frames count, so other audio such as AAC or WAV gets a 0 ms
            // duration here, while a phone's MediaPlayer plays it for its real length.
            addMediaInfo(source, new MediaInfo(durationMs(Files.readAllBytes(Paths.get(path))), 0));
        }
        super.setDataSource(path);
    }

    /** Adds up the play time of the frames, skipping any bytes that do not start one. */
    static int durationMs(byte[] data) {
        double seconds = 0;
        int i = 0;
        while (i + 4 <= data.length) {
            int b1 = data[i + 1] & 0xFF;
            int b2 = data[i + 2] & 0xFF;
            int version = (b1 >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5, 1: reserved
            int bitrateIndex = b2 >> 4;
            int rateIndex = (b2 >> 2) & 3;
            if ((data[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1 || ((b1 >> 1) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                i++;
                continue;
            }
            int sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int samples = version == 3 ? 1152 : 576;
            i += samples / 8 * bitrate / sampleRate + ((b2 >> 1) & 1);
            seconds += (double) samples / sampleRate;
        }
        return (int) Math.round(seconds * 1000);
    }
}
