/*
 * Reports how AI service initialisation ended: success, or a failure code and message.
 */
package com.yc.nadalsdk.listener;

public interface AiApiInitListener {
    void onSuccess();

    void onFail(int code, String message);
}
