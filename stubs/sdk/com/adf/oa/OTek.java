// Stand-in for the OTek AI agent SDK's entry point (a Kotlin object, hence INSTANCE): the cloud
// service cannot be reached here, so initialisation checks what it is given and answers at once.
package com.adf.oa;

import android.content.Context;
import android.text.TextUtils;

import com.adf.oa.core.init.data.InitConfig;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class OTek {
    public static final OTek INSTANCE = new OTek();

    private OTek() {
    }

    public void initialize(Context context, InitConfig config, Function0<Unit> onSuccess,
                           Function2<Integer, String, Unit> onFailure) {
        if (TextUtils.isEmpty(config.getAppKey())) {
            onFailure.invoke(401, "app key is empty");
            return;
        }
        if (TextUtils.isEmpty(config.getPayload())) {
            onFailure.invoke(402, "payload is empty");
            return;
        }
        if (TextUtils.isEmpty(config.getDeviceConfig().getDeviceId())) {
            onFailure.invoke(403, "device id is empty");
            return;
        }
        onSuccess.invoke();
    }
}
