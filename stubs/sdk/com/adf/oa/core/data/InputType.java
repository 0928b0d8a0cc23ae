// Stand-in for the OTek AI agent SDK's request input types.
package com.adf.oa.core.data;

public enum InputType {
    AUDIO_FILE_BYTES
}
