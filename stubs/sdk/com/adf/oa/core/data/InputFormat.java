// Stand-in for the OTek AI agent SDK's request input formats.
package com.adf.oa.core.data;

public enum InputFormat {
    OGG
}
