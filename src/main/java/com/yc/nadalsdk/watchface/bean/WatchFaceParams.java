/*
 * The three values are set only by the constructor and read through getters; SPUtil saves and
 * restores instances as JSON with Gson, which works on these private fields.
 */
package com.yc.nadalsdk.watchface.bean;

/**
 * Screen of the connected watch: width and height in pixels and the screen type.
 */
public class WatchFaceParams {
    private int width;
    private int height;
    private int screenType;

    public WatchFaceParams(int width, int height, int screenType) {
        this.width = width;
        this.height = height;
        this.screenType = screenType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getScreenType() {
        return screenType;
    }
}
