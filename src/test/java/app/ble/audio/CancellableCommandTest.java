/*
 * Checks that a CancellableCommand cancelled while it waits in a CommandExecutor never runs, and
 * that its callback hears exactly one CancellationException although cancel is called twice. The
 * executor's gate stays shut until both cancels are done. A plain command submitted after the gate
 * opens marks the point where the cancelled one has had its turn. The main looper is then idled so
 * the callback's report can arrive.
 */
package app.ble.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rallero.ble.Callback;
import com.rallero.command.AbstractCommand;
import com.rallero.command.CancelToken;
import com.rallero.command.CommandExecutor;
import com.rallero.command.CommandTask;

import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import testing.Outcome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CancellableCommandTest {

    @Test
    public void commandCancelledWhileQueuedNeverRunsAndItsCallbackHearsCancellationOnce() throws Exception {
        Outcome<Object> target = new Outcome<>();
        // As BleOtaClient's public methods do: one wrapper is both the cancel and the result target.
        Callback.WrapCallback<Object> wrapped = target.wrap();
        AtomicBoolean ran = new AtomicBoolean();
        CommandExecutor executor = new CommandExecutor("test");
        // A client without a master is enough here, because the overriding doExecute uses neither
        // client nor device.
        CommandTask task = executor.submit(new BleOtaClient(null).new CancellableCommand(null, wrapped) {
            @Override
            protected void doExecute(CancelToken token) {
                ran.set(true);
                wrapped.onSuccess("ran");
            }
        });
        task.cancel();
        task.cancel();

        executor.openGate();
        CountDownLatch next = new CountDownLatch(1);
        executor.submit(new AbstractCommand() {
            @Override
            protected void doExecute(CancelToken token) {
                next.countDown();
            }
        });
        // Once this later command has run, the cancelled command ahead of it has had its turn.
        assertTrue(next.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ran.get());
        assertEquals(1, target.heard.size());
        assertTrue(target.heard.get(0) instanceof CancellationException);
        executor.shutdown();
    }
}
