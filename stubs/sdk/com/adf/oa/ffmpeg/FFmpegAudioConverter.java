// Stand-in for the OTek AI agent SDK's FFmpeg converter: encodes 16-bit little-endian PCM to Ogg
// Opus with the pure-Java Opus encoder (concentus) and Ogg writer (vorbis-java-core).
package com.adf.oa.ffmpeg;

import android.util.Log;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;
import org.gagravarr.opus.OpusInfo;
import org.gagravarr.opus.OpusTags;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Encodes the whole little-endian 16-bit PCM file as Ogg Opus in 20 ms frames; granules and
 * pre-skip count 48 kHz samples, so 16000 Hz gives 320-sample frames and scale 3. Any exception is
 * logged and gives false.
 */
public final class FFmpegAudioConverter {
    private FFmpegAudioConverter() {
    }

    public static boolean convertPcmToOgg(String pcmPath, String oggPath, int sampleRate, int channels) {
        try {
            byte[] raw = Files.readAllBytes(new File(pcmPath).toPath());
            short[] pcm = new short[raw.length / 2];
            ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
            OpusEncoder encoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            int frame = sampleRate / 50, total = pcm.length / channels, scale = 48000 / sampleRate;
            OpusInfo info = new OpusInfo();
            info.setSampleRate(sampleRate);
            info.setNumChannels(channels);
            info.setPreSkip(encoder.getLookahead() * scale);
            File out = new File(oggPath);
            out.getParentFile().mkdirs();
            OpusFile opus = new OpusFile(new FileOutputStream(out), info, new OpusTags());
            byte[] packet = new byte[1275];
            // The encoder's look-ahead (the pre-skip) is flushed with silence past the end.
            int end = total + encoder.getLookahead();
            for (int pos = 0; pos < end; pos += frame) {
                short[] in = Arrays.copyOfRange(pcm, pos * channels, (pos + frame) * channels);
                int len = encoder.encode(in, 0, frame, packet, 0, packet.length);
                OpusAudioData data = new OpusAudioData(Arrays.copyOf(packet, len));
                data.setGranulePosition((long) Math.min(pos + frame, end) * scale);
                opus.writeAudioData(data);
            }
            opus.close();
            return true;
        } catch (Exception e) {
            Log.e("FFmpegAudioConverter", "convertPcmToOgg failed", e);
            return false;
        }
    }
}
