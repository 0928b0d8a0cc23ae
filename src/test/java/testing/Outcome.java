/*
 * Results may be recorded on a thread other than the one in await. So every field is volatile and
 * heard is copy-on-write. done is written after value or error, so once await sees done, the
 * result is visible as well.
 */
package testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallero.ble.Callback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records how a command ended, and in heard every result and error in order; await() pumps the main looper (where results are posted) until then.
 */
public class Outcome<T> implements Callback<T> {
    public volatile T value;
    public volatile Throwable error;
    public final List<Object> heard = new CopyOnWriteArrayList<>();
    private volatile boolean done;

    @Override
    public void onSuccess(T result) {
        heard.add(result);
        value = result;
        done = true;
    }

    @Override
    public void onError(Throwable t) {
        heard.add(t);
        error = t;
        done = true;
    }

    public Outcome<T> await() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; !done && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle after done runs anything posted behind the outcome, so a second report
        // would show up in heard.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no outcome", done);
        return this;
    }
}
