package cache;

/**
 * Key of an image in the image cache.
 */
public interface ImageCacheKey {
}
