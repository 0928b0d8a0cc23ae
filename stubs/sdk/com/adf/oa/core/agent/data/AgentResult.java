// Stand-in for the OTek AI agent SDK's AgentResult (the agent's answer as bytes).
package com.adf.oa.core.agent.data;

public class AgentResult {
    private final String id;
    private final byte[] data;

    public AgentResult(String id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
