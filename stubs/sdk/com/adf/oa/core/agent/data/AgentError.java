// Stand-in for the OTek AI agent SDK's AgentError.
package com.adf.oa.core.agent.data;

public class AgentError {
    private final int code;
    private final String message;

    public AgentError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
