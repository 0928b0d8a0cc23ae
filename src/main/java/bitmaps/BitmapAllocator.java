/*
 * Single-method factory: callers own each returned reference and must close it to free the bitmap.
 */
package bitmaps;

import android.graphics.Bitmap;

import references.ResourceReference;

/**
 * Hands out bitmaps of a given size and config, each in a reference that frees it on its last close.
 */
public interface BitmapAllocator {
    ResourceReference<Bitmap> allocate(int width, int height, Bitmap.Config config);
}
