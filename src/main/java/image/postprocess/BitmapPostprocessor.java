/*
 * Copies a source bitmap into a newly allocated bitmap of the same size and config, then gives
 * subclasses a hook on the copy. process allocates the bitmap through the allocator and runs
 * copyAndNotify. It returns a duplicate reference and closes its own reference. copyBitmap uses a
 * native copy, found by reflection, when native code is available and the configs match; otherwise
 * it draws the source onto a Canvas.
 */
package image.postprocess;

import bitmaps.BitmapAllocator;
import cache.ImageCacheKey;
import natives.NativeCodeSetup;
import references.ResourceReference;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.facebook.imagepipeline.nativecode.Bitmaps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class BitmapPostprocessor implements Postprocessor {
    public static final Bitmap.Config defaultConfig = Bitmap.Config.ARGB_8888;
    /**
     * Static field that caches the reflective method. It is shared by all instances and looked up
     * on the first native copy.
     */
    private static Method copyMethod;

    private static void copyBitmap(Bitmap destBitmap, Bitmap sourceBitmap) {

        // The native path needs identical configs, so copying ARGB_8888 into RGB_565 falls through
        // to the Canvas draw.
        if (NativeCodeSetup.isAvailable() && destBitmap.getConfig() == sourceBitmap.getConfig()) {
            try {

                if (copyMethod == null) {
                    // Reading a static field initializes Bitmaps before its method is looked up.
                    int unused = Bitmaps.a;
                    copyMethod =
                            Bitmaps.class.getDeclaredMethod("copyBitmap", Bitmap.class, Bitmap.class);
                }
                copyMethod.invoke(null, destBitmap, sourceBitmap);
                return;

            } catch (IllegalAccessException e) {
                throw new RuntimeException("Wrong Native code setup, reflection failed.", e);
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Wrong Native code setup, reflection failed.", e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException("Wrong Native code setup, reflection failed.", e);
            }

        } else {
            new Canvas(destBitmap).drawBitmap(sourceBitmap, 0, 0, null);
        }
    }

    @Override
    public ImageCacheKey getPostprocessorCacheKey() {
        return null;
    }

    @Override
    public ResourceReference process(Bitmap sourceBitmap, BitmapAllocator bitmapAllocator) {
        Bitmap.Config config = sourceBitmap.getConfig();
        // When getConfig gives null, the destination falls back to ARGB_8888.
        Bitmap.Config destConfig = config != null ? config : defaultConfig;
        ResourceReference<Bitmap> reference = bitmapAllocator.allocate(sourceBitmap.getWidth(), sourceBitmap.getHeight(), destConfig);

        try {
            copyAndNotify(reference.get(), sourceBitmap);
            // The duplicate gives the caller its own reference. The finally block closes the local
            // reference on both the success path and the exception path.
            return reference.duplicate();
        } finally {
            ResourceReference.closeSafely(reference);
        }
    }

    /**
     * No-op hook that runs after the copy with the destination bitmap; subclasses override it to
     * change the pixels.
     */
    public void onCopied(Bitmap bitmap) {
    }

    public void copyAndNotify(Bitmap dest, Bitmap source) {
        copyBitmap(dest, source);
        onCopied(dest);
    }


    @Override
    public String getName() {
        return "Unknown postprocessor";
    }
}
