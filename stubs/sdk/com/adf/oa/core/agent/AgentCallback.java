// Stand-in for the OTek AI agent SDK's AgentCallback.
package com.adf.oa.core.agent;

import com.adf.oa.core.agent.data.AgentError;
import com.adf.oa.core.agent.data.AgentResult;

public interface AgentCallback {
    void onResult(AgentResult result);

    void onError(AgentError error);

    void onRecognitionStopped();
}
