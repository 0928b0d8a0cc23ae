/*
 * Takes the outcome of a request: an Audio2TextBean with the text, otherwise an error code and
 * message.
 */
package com.yc.nadalsdk.listener;

import com.yc.nadalsdk.bean.Audio2TextBean;

/**
 * Result of a speech to text request; flag is handed back as the caller gave it.
 */
public interface Audio2TextListener {
    void onSuccess(boolean flag, Audio2TextBean bean);

    void onFail(boolean flag, int code, String message);
}
