/*
 * Pins the handshake between Notifier, Mailbox and MailboxTask. A wake-up that arrives before the
 * waiter blocks is kept. Mail pushed from another thread wakes the notifier and pops in push
 * order. A MailboxTask hands each mail to onMailReceived on its handler's thread. Operation's
 * protected wait and notifier are reached through a small subclass, and the main looper is idled
 * by hand so the handler's work runs.
 */
package com.brisalio.threading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.brisalio.autour.loader.Operation;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NotifierMailboxTest {
    /**
     * Exposes Operation's protected waitAndCheckComplete and getNotifier; run is empty because the
     * operation itself is never run here.
     */
    private static class WaitingOperation extends Operation {
        @Override public void run() {}
        boolean waitOnce() { return waitAndCheckComplete(); }
        Notifier notifier() { return getNotifier(); }
    }

    @Test(timeout = 5000)
    public void wakeUpBeforeBlockIsNotLost() {
        final WaitingOperation op = new WaitingOperation();
        // A response lands before the operation waits: the wait returns at once, not complete.
        op.notifier().wakeUp();
        // False means the wait ended because of the earlier wake-up, not because the operation was
        // complete.
        assertFalse(op.waitOnce());
        // Several wake-ups before a block count once; the next block waits for a new one.
        op.notifier().wakeUp();
        op.notifier().wakeUp();
        // Returns at once on the wake-ups stored above. The operation is then marked complete, so
        // the next wait reports true.
        op.notifier().block();
        op.markComplete();
        assertTrue(op.waitOnce());
    }

    @Test(timeout = 5000)
    public void mailFromAnotherThreadWakesTheReceiverInOrder() throws Exception {
        final Notifier notifier = new Notifier();
        // Built with -1 as the first argument; the one-item box below uses 1 and refuses a second
        // push by returning false.
        final Mailbox<String> mailbox = new Mailbox<String>(-1, notifier);
        Thread sender = new Thread() {
            @Override public void run() {
                mailbox.push("first");
                mailbox.push("second");
            }
        };
        sender.start();
        // Blocks until a push wakes the notifier. join then ensures that both pushes are done
        // before popping, since the wake-up may come after only the first.
        notifier.block();
        sender.join();
        assertEquals("first", mailbox.pop());
        assertEquals("second", mailbox.pop());
        // An empty mailbox pops null rather than blocking.
        assertNull(mailbox.pop());

        // No notifier is given here; pushes still succeed up to the limit.
        Mailbox<String> one = new Mailbox<String>(1, null);
        assertTrue(one.push("a"));
        assertFalse(one.push("b"));
    }

    /** Collects mail on the handler's thread until "done" arrives. */
    private static class CollectingTask extends MailboxTask<String, List<String>> {
        final List<String> received = new ArrayList<String>();
        final boolean sendMail;
        Mailbox<String> mailbox;

        CollectingTask(boolean sendMail) {
            super(new Handler(Looper.getMainLooper()));
            this.sendMail = sendMail;
        }

        /**
         * Returning null means there is no mail source, and the test then expects one
         * onMailReceived call with null. Otherwise a separate thread pushes two mails, so delivery
         * has to cross threads.
         */
        @Override protected Mailbox<String> setupEvent(Notifier notifier) {
            if (!sendMail) return null;
            mailbox = new Mailbox<String>(notifier);
            final Mailbox<String> box = mailbox;
            new Thread() {
                @Override public void run() {
                    box.push("part");
                    box.push("done");
                }
            }.start();
            return mailbox;
        }

        @Override protected boolean onMailReceived(String mail) {
            // Fails if mail arrives on any thread other than the main looper's, the one the
            // Handler was built on.
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            received.add(mail);
            if (mail == null || mail.equals("done")) {
                // Null or "done" ends the collection by completing, with the list so far, the
                // future that start returned.
                future.set(received);
                return true;
            }
            return false;
        }
    }

    @Test(timeout = 10000)
    public void mailboxTaskHandsMailToTheHandlerThread() throws Exception {
        CollectingTask task = new CollectingTask(true);
        ListenableFuture<List<String>> result = task.start();
        // No loop cap here; the 10 s test timeout bounds the wait.
        while (!result.isDone()) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertEquals(2, result.get().size());
        assertEquals("done", result.get().get(1));

        // Nothing to wait for: the task still reports, with null mail.
        CollectingTask nothing = new CollectingTask(false);
        ListenableFuture<List<String>> empty = nothing.start();
        ShadowLooper.idleMainLooper();
        assertEquals(1, empty.get().size());
        assertNull(empty.get().get(0));

        // A cancelled task hands over no more mail.
        CollectingTask cancelled = new CollectingTask(false);
        // Cancelled before start: after idling, onMailReceived is never called, not even with the
        // null that an uncancelled task without mail gets.
        cancelled.cancel();
        cancelled.start();
        ShadowLooper.idleMainLooper();
        assertTrue(cancelled.received.isEmpty());
    }
}
