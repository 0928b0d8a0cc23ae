/*
 * The bitmap that process returns and the cache key belong together: a non-null key is where that
 * result goes in the cache, and getName gives the step a name.
 */
package image.postprocess;

import android.graphics.Bitmap;

import bitmaps.BitmapAllocator;
import cache.ImageCacheKey;
import references.ResourceReference;

/**
 * Makes a new bitmap from a decoded one; the result is a reference the caller closes.
 */
public interface Postprocessor {
    ResourceReference process(Bitmap sourceBitmap, BitmapAllocator bitmapAllocator);

    /**
     * Key under which the postprocessed image is cached, or null when it is not cached.
     */
    ImageCacheKey getPostprocessorCacheKey();

    String getName();
}
