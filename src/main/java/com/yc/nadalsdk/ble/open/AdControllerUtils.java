/*
 * Keeps at most one AgentApi per accepted audio source, made on the first request and reused until
 * clearAndResetCode empties the map. While AiApiUtils reports it is not initialized, or for any
 * source other than the two accepted ones, a request gets null and no agent is made.
 */
package com.yc.nadalsdk.ble.open;

import android.content.Context;

import com.adf.oa.core.agent.AgentApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one speech to text agent per audio source (AiApiUtils.AUDIO_TYPE_*), made once the AI
 * service is initialised.
 */
public class AdControllerUtils {
    private static AdControllerUtils instance;
    /**
     * A plain HashMap, touched only inside the synchronized methods below.
     */
    private final Map<Integer, AgentApi> speechTextControllers = new HashMap<>();

    public static synchronized AdControllerUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AdControllerUtils();
        }
        return instance;
    }

    /**
     * Drops the agents of the previous initialisation; the next request makes new ones.
     */
    public synchronized void clearAndResetCode() {
        speechTextControllers.clear();
    }

    /**
     * The agent for the source, or null while the AI service is not initialised or the source is
     * unknown.
     */
    public synchronized AgentApi getSpeechTextController(int audioSource) {
        if (!AiApiUtils.getInstance().initialized
                || (audioSource != AiApiUtils.AUDIO_TYPE_GPT_WATCH && audioSource != AiApiUtils.AUDIO_TYPE_WHATS_NAVI)) {
            return null;
        }
        // computeIfAbsent makes the agent on the first call for a source and returns that same
        // agent on later calls.
        return speechTextControllers.computeIfAbsent(audioSource, s -> new AgentApi());
    }
}
