// Stand-in for the OTek AI agent SDK's AgentApi (a cloud speech agent): run() decodes the Ogg Opus
// audio it is sent and answers with text measured from it (length and level), or no text for silence.
package com.adf.oa.core.agent;

import com.adf.oa.core.agent.data.AgentError;
import com.adf.oa.core.agent.data.AgentRequest;
import com.adf.oa.core.agent.data.AgentResult;

import io.github.jaredmdobson.concentus.OpusDecoder;

import org.gagravarr.ogg.OggFile;
import org.gagravarr.opus.OpusAudioData;
import org.gagravarr.opus.OpusFile;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class AgentApi {
    private AgentCallback callback;

    public void setCallback(AgentCallback callback) {
        this.callback = callback;
    }

    public String run(AgentRequest request) {
        String id = UUID.randomUUID().toString();
        String text;
        try {
            text = recognise(request.getData());
        } catch (Exception e) {
            callback.onError(new AgentError(400, "unreadable audio: " + e));
            return id;
        }
        callback.onResult(new AgentResult(id, text.getBytes(StandardCharsets.UTF_8)));
        callback.onRecognitionStopped();
        return id;
    }

    private static String recognise(byte[] ogg) throws Exception {
        OpusFile opus = new OpusFile(new OggFile(new ByteArrayInputStream(ogg)));
        OpusDecoder decoder = new OpusDecoder(48000, opus.getInfo().getNumChannels());
        short[] pcm = new short[5760 * opus.getInfo().getNumChannels()];
        double energy = 0;
        long samples = 0, granule = 0;
        for (OpusAudioData p; (p = opus.getNextAudioPacket()) != null; ) {
            int n = decoder.decode(p.getData(), 0, p.getData().length, pcm, 0, 5760, false)
                    * opus.getInfo().getNumChannels();
            for (int i = 0; i < n; i++) {
                energy += (double) pcm[i] * pcm[i];
            }
            samples += n;
            granule = Math.max(granule, p.getGranulePosition());
        }
        double dbfs = samples == 0 ? -120 : 10 * Math.log10(energy / samples / (32768.0 * 32768.0));
        if (dbfs < -50) {
            return "";
        }
        long ms = (granule - opus.getInfo().getPreSkip()) / 48;
        return String.format(Locale.ROOT, "%d ms of speech at %d dBFS", ms, Math.round(dbfs));
    }
}
