/*
 * A reference and every duplicate made from it share one count array, and all changes to the count
 * lock on that array. Each reference counts down once, however often it is closed, and its get()
 * fails after that. With an original and two duplicates the count reaches 3, and only the third
 * distinct close hands the value to the releaser.
 */
package references;

import java.io.Closeable;
import java.util.function.Consumer;

/**
 * Counted reference to a resource: duplicates share it, and the last close hands it to the releaser.
 */
public class ResourceReference<T> implements Closeable {
    private final T value;
    private final Consumer<T> releaser;
    private final int[] count;
    private boolean closed;

    public ResourceReference(T value, Consumer<T> releaser) {
        this(value, releaser, new int[]{1});
    }

    private ResourceReference(T value, Consumer<T> releaser, int[] count) {
        this.value = value;
        this.releaser = releaser;
        this.count = count;
    }

    public synchronized T get() {
        if (closed) {
            throw new IllegalStateException("reference closed");
        }
        return value;
    }

    public ResourceReference<T> duplicate() {
        get();
        synchronized (count) {
            count[0]++;
        }
        return new ResourceReference<>(value, releaser, count);
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        synchronized (count) {
            if (--count[0] == 0) {
                releaser.accept(value);
            }
        }
    }

    public static void closeSafely(ResourceReference reference) {
        if (reference != null) {
            reference.close();
        }
    }
}
