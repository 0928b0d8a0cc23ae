/*
 * Tests BitmapPostprocessor.process. It gets a bitmap from the allocator passed in, copies the
 * source into it, tells onCopied, and returns a reference that owns the bitmap.
 */
package image.postprocess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import references.ResourceReference;

@RunWith(RobolectricTestRunner.class)
public class BitmapPostprocessorTest {
    @Test
    public void processCopiesTheSourceIntoTheAllocatedBitmap() {
        Bitmap source = Bitmap.createBitmap(new int[]{0xFF112233, 0xFF445566, 0xFF778899, 0xFFAABBCC}, 2, 2,
                Bitmap.Config.ARGB_8888);
        Bitmap[] copied = new Bitmap[1];
        BitmapPostprocessor postprocessor = new BitmapPostprocessor() {
            @Override
            public void onCopied(Bitmap bitmap) {
                copied[0] = bitmap;
            }
        };

        // The allocator wraps each new bitmap in a ResourceReference whose release recycles it, so
        // isRecycled shows when the last reference has closed.
        ResourceReference result = postprocessor.process(source,
                (w, h, config) -> new ResourceReference<>(Bitmap.createBitmap(w, h, config), Bitmap::recycle));

        Bitmap bitmap = (Bitmap) result.get();
        assertSame(copied[0], bitmap);
        int[] pixels = new int[4];
        // A stride of 2 reads the 2x2 bitmap row by row into the four ints.
        bitmap.getPixels(pixels, 0, 2, 0, 0, 2, 2);
        assertArrayEquals(new int[]{0xFF112233, 0xFF445566, 0xFF778899, 0xFFAABBCC}, pixels);
        // The allocator's own reference was closed; the returned one still holds the bitmap.
        assertFalse(bitmap.isRecycled());
        result.close();
        assertTrue(bitmap.isRecycled());
    }
}
