// Stand-in for fresco's native Bitmaps helper: its static initialiser (which loads the native
// library in the original) sets `a`, and copyBitmap copies the pixels in Java.
package com.facebook.imagepipeline.nativecode;

import android.graphics.Bitmap;

public class Bitmaps {
    /**
     * Bytes per pixel of the copies it makes (ARGB_8888); set when the class initialises.
     */
    public static int a;

    static {
        a = 4;
    }

    /**
     * Copies the source's pixels into the destination, which is at least as large.
     */
    public static void copyBitmap(Bitmap dest, Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        if (dest.getWidth() < w || dest.getHeight() < h) {
            throw new IllegalArgumentException("destination smaller than source");
        }
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        dest.setPixels(pixels, 0, w, 0, 0, w, h);
    }
}
