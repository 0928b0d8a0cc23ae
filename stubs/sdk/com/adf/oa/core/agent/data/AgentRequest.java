// Stand-in for the OTek AI agent SDK's AgentRequest (a Kotlin class, hence Companion.builder()).
package com.adf.oa.core.agent.data;

import com.adf.oa.core.data.InputFormat;
import com.adf.oa.core.data.InputType;

/**
 * The builder keeps only the data bytes; the input type, format, output language and context id it
 * is given are dropped.
 */
public class AgentRequest {
    public static final Companion Companion = new Companion();

    private final byte[] data;

    private AgentRequest(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public static final class Companion {
        public Builder builder() {
            return new Builder();
        }
    }

    public static final class Builder {
        private byte[] data;

        public Builder setInputType(InputType type) {
            return this;
        }

        public Builder setInputFormat(InputFormat format) {
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public Builder setOutputLanguage(String language) {
            return this;
        }

        public Builder setContextId(String contextId) {
            return this;
        }

        public AgentRequest build() {
            return new AgentRequest(data);
        }
    }
}
