/*
 * Plain holder for recognised text in one mutable field, null until setAudioMessage is called.
 */
package com.yc.nadalsdk.bean;

/**
 * Text recognised from a voice message.
 */
public class Audio2TextBean {
    private String audioMessage;

    public String getAudioMessage() {
        return audioMessage;
    }

    public void setAudioMessage(String audioMessage) {
        this.audioMessage = audioMessage;
    }
}
