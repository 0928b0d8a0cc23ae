/*
 * Sets up the AI agent SDK for the connected device and turns recorded audio into text. initApi
 * stores the context, output language and provider type, then builds a device config from the
 * lowercased device address and saved watch-face resolution and starts the SDK initializer with a
 * key and payload picked by that provider type. audio2TextByJson gets a speech controller for the
 * audio source, converts the PCM file to OGG in the cache directory, runs the request and reports
 * text or an error through the listener. initApi must run first, since the conversion path uses
 * the stored context.
 */
package com.yc.nadalsdk.ble.open;

import com.google.gson.Gson;

import android.content.Context;
import android.text.TextUtils;

import com.adf.oa.OTek;
import com.adf.oa.core.agent.AgentApi;
import com.adf.oa.core.agent.AgentCallback;
import com.adf.oa.core.agent.data.AgentError;
import com.adf.oa.core.agent.data.AgentRequest;
import com.adf.oa.core.agent.data.AgentResult;
import com.adf.oa.core.data.InputFormat;
import com.adf.oa.core.data.InputType;
import com.adf.oa.core.init.data.DeviceConfig;
import com.adf.oa.core.init.data.InitConfig;
import com.adf.oa.ffmpeg.FFmpegAudioConverter;
import com.yc.nadalsdk.bean.Audio2TextBean;
import com.yc.nadalsdk.listener.AiApiInitListener;
import com.yc.nadalsdk.listener.Audio2TextListener;
import com.yc.nadalsdk.log.LogUtils;
import com.yc.nadalsdk.utils.open.SPUtil;
import com.yc.nadalsdk.watchface.bean.WatchFaceParams;

import java.io.File;
import java.io.FileInputStream;

public class AiApiUtils {
    /**
     * volatile so the unlocked first check in getInstance cannot see a partly built instance.
     */
    public static volatile AiApiUtils instance;
    public Context context;
    public String sdkKey = null;
    public boolean initialized = false;
    public String deviceAddress = null;
    /**
     * Static, so every instance shares the provider type that picks the key and payload.
     */
    public static int providerType = 0;
    /**
     * 输出音频时，语言
     */
    public int outputLanguage = 1;


    /**
     * Values passed as audioSource to audio2TextByJson.
     */
    public static final int AUDIO_TYPE_GPT_WATCH = 0;
    public static final int AUDIO_TYPE_WHATS_NAVI = 1;

    public static AiApiUtils getInstance() {
        if (instance == null) {
            synchronized (AiApiUtils.class) {
                if (instance == null) {
                    instance = new AiApiUtils();
                }
            }
        }
        return instance;
    }

    /**
     * AI功能初始化
     *
     * @param type     AI服务器类型
     * @param language 输出语言
     * @param listener 初始化结果回调
     */
    public void initApi(Context context, int type, int language, AiApiInitListener listener) {
        LogUtils.i("AiApiUtils--", "initApi  t=" + type + ",l=" + language);
        this.context = context;
        setOutputLanguage(language);
        setAIProviderType(type);
        String deviceId = getLowerDeviceAddress();
        DeviceConfig deviceConfig = new DeviceConfig(deviceId);
        //可选，设置分辨率
        String resolution = getResolution();
        // The resolution is set only when watch-face parameters were saved.
        if (!TextUtils.isEmpty(resolution)) {
            deviceConfig.setResolution(resolution);
        }

        LogUtils.i("AiApiUtils--", "初始化  deviceConfig =" + new Gson().toJson(deviceConfig));

        //OTek是单例
        InitConfig initConfig = new InitConfig(getAppKey(), getProviderPayload(), deviceConfig);
        // Both callbacks return null because their callback types expect a return value.
        OTek.INSTANCE.initialize(
                context,
                initConfig,
                () -> {//成功回调
                    LogUtils.i("AiApiUtils--", "初始化 onSuccess");
                    // The address is read again at success time and kept for later use.
                    deviceAddress = getLowerDeviceAddress();
                    initialized = true;
                    AdControllerUtils.getInstance(context).clearAndResetCode();
                    if (listener != null) {
                        listener.onSuccess();
                    }
                    return null;
                },
                (code, msg) -> {//失败回调
                    LogUtils.i("AiApiUtils--", "onFailure code=" + code + ",message=" + msg);
                    // A failed initialization clears the flag even if an earlier one had
                    // succeeded.
                    initialized = false;
                    if (listener != null) {
                        listener.onFail(code, msg);
                    }
                    return null;
                }
        );
    }

    public final String getProviderPayload() {
        String ret;
        // Type 2 gets its own payload; every other type, including 0 and 1, shares the second one.
        if (providerType == 2) {
            ret = "Fndvr8z7k/AVGFbJoDckFrI7+aTEPjX9y2eqYZyRO/ucR0kcPc0/38RpMpH1mhOKlBZgfG1f01jOTcm0MxTOPoPoV3ixZM6aKRBDNqeGLyRsgLw7+aY+4bQVL4SK7fLmVlJ6ue0dxwxZN+19gchosj8V9A==";
        } else {
            ret = "rgbWV9X6eyDEuctnoKf/gRwa9keqYKo0aMDAlwwiHtq169UJgeXrr/Ux1kFlHb/BhfEPkmyC715+6ncPoHO7o5cdx++THvAAtDdP7OJSBuzwQSItlkdBwbnZQ9+4n5SfJ6U0O1soAAm9iL6DULjnyz0MvA==";
        }
        return ret;
    }

    public final String getAppKey() {
        String ret;
        if (providerType == 2) {
            ret = "YOUR_APP_KEY_2";
        } else {
            ret = "YOUR_APP_KEY";
        }

        return ret;
    }

    /**
     * Built as width*height, for example 466 and 466 giving "466*466"; empty when no watch-face
     * parameters are saved.
     */
    public final String getResolution() {
        String resolution = "";
        WatchFaceParams params = SPUtil.getInstance().getWatchFaceParams();
        if (params != null) {
            int width = params.getWidth();
            int height = params.getHeight();
            resolution = width + "*" + height;
        } else {
            resolution = "";
        }
        return resolution;
    }

    /**
     * 重新初始化API
     */
    public void reInitApi() {
        // Reuses the stored context, provider type and language with no listener, so it depends on
        // an earlier initApi call.
        initApi(context, providerType, outputLanguage, null);

    }

    /**
     * 设置AI服务器类型
     *
     * @param type AI服务器类型
     */
    public void setAIProviderType(int type) {
        AiApiUtils.providerType = type;
    }

    /**
     * 获取当前AI服务器类型
     *
     * @return 类型为1或2时返回1，否则返回0
     */
    public int getAIProviderType() {
        int type = AiApiUtils.providerType;
        LogUtils.d("AiApiUtils--", "getAIProviderType providerType = " + type);

        // Types 1 and 2 collapse to 1 and anything else to 0: type 2 returns 1, type 3 returns 0.
        if (type == 1 || type == 2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 初始化时设置的AI服务器类型
     *
     * @return AI服务器类型
     */
    public int getAIProviderTypeClass() {
        // Returns the raw stored value, unlike getAIProviderType.
        return AiApiUtils.providerType;
    }

    /**
     * 设置音频消息参数设置时，设置理想的语言选择
     *
     * @param language 输出语言
     */
    public void setOutputLanguage(int language) {
        outputLanguage = language;
    }

    /**
     * 获取音频消息参数设置时，设置理想的语言选择
     *
     * @return 输出语言
     */
    public int getOutputLanguage() {
        return outputLanguage;
    }


    /**
     * 语音转文本
     * @param flag         回调时原样返回的标志
     * @param audioFile    语音文件
     * @param audioSource  音频来源，0/GPT手表，1/Navi+WhatsApp
     * @param listener     监听
     */
    public void audio2TextByJson(boolean flag, File audioFile, int audioSource, Audio2TextListener listener) {
        AgentApi speechTextController = AdControllerUtils.getInstance(context).getSpeechTextController(audioSource);
        // A missing controller ends the call with code 501 before any audio is converted.
        if (speechTextController == null) {
            listener.onFail(flag, 501, "AI服务器繁忙");
            return;
        }
        String language = AdFlashLanguageUtils.getLanguageForAdFlash(outputLanguage);
        LogUtils.d("AiApiUtils--", "SpeechText file = " + audioFile.getPath() + ",audioSource=" + audioSource);

        byte[] oggBytes = convertAndReadOgg(audioFile);
        // A null result from the conversion and read ends the call with code 4.
        if (oggBytes == null) {
            listener.onFail(flag, 4, "读取音频失败");
            return;
        }
        AgentRequest request = AgentRequest.Companion.builder()
                .setInputType(InputType.AUDIO_FILE_BYTES)
                .setInputFormat(InputFormat.OGG)
                .setData(oggBytes)

                .setOutputLanguage(language)
                .setContextId("")
                .build();
        // The callback is set on the controller before run so the result of this request reaches
        // this listener.
        speechTextController.setCallback(new AgentCallback() {
            @Override
            public void onResult(AgentResult result) {
                LogUtils.d("AiApiUtils--", "SpeechText onResult " + new Gson().toJson(result));
                String text = null;
                if (result.getData() != null) {
                    // The result bytes are decoded with the platform default charset.
                    text = new String(result.getData());
                    LogUtils.d("AiApiUtils--", "SpeechText text = " + text);
                }
                //返回文本
                if (TextUtils.isEmpty(text)) {
                    listener.onFail(flag, 4, "");
                } else {
                    Audio2TextBean textBean = new Audio2TextBean();
                    textBean.setAudioMessage(text);
                    listener.onSuccess(flag, textBean);
                }
            }

            @Override
            public void onError(AgentError error) {
                LogUtils.e("AiApiUtils--", "SpeechText onError " + new Gson().toJson(error));
                // SDK errors pass their code and message through unchanged.
                listener.onFail(flag, error.getCode(), error.getMessage());
            }

            @Override
            public void onRecognitionStopped() {
                LogUtils.d("AiApiUtils--", "SpeechText onRecognitionStopped");
            }
        });
        String id = speechTextController.run(request);
        LogUtils.e("AiApiUtils--", "audio2TextByJson msgID =" + id);
    }

    /**
     * 读取文件内容
     *
     * @param filePath 读取文件
     * @return 内容
     */
    public final byte[] readFileBytes(String filePath) {
        byte[] data = null;
        try {
            FileInputStream fileInputStream = new FileInputStream(filePath);
            // The array is sized from available() and filled by one read; any exception is logged
            // and turns into null.
            int size = fileInputStream.available();
            data = new byte[size];
            fileInputStream.read(data);
            fileInputStream.close();
        } catch (Exception e) {
            LogUtils.e("AiApiUtils--", "读取文件错误 e = " + new Gson().toJson(e));
            return null;
        }
        return data;
    }

    public final String getLowerDeviceAddress() {
        String address = UteBleClient.getUteBleClient().getDeviceAddress();
        if (!TextUtils.isEmpty(address)) {
            address = address.toLowerCase();
        }
        // A null or empty address is returned as is.
        return address;
    }

    /**
     * The PCM input is converted as 16 kHz mono audio.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNEL_COUNT = 1;

    public final byte[] convertAndReadOgg(File pcmFile) {
        // Every call writes to the same temporary file in the chat folder of the external cache
        // directory, overwriting the previous conversion.
        String oggPath = context.getExternalCacheDir() + "/chat/" + "tempVoice.ogg";
        //转换音频文件为ogg
        FFmpegAudioConverter.convertPcmToOgg(pcmFile.getPath(), oggPath, SAMPLE_RATE, CHANNEL_COUNT);
        return readFileBytes(oggPath);
    }

}
