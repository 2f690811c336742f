/*
 * enqueue adds an Op under the queue's own lock and starts a worker thread only when none is
 * recorded. The worker removes one Op at a time under that lock but runs it outside the lock. It
 * clears serviceThread in the same locked block that finds the queue empty, so a concurrent
 * enqueue either lands before that check or starts a fresh worker. clearQueue drops pending Ops
 * but leaves the running one alone.
 */
package com.brisalio.threading;

import com.brisalio.util.Debug;

import java.util.PriorityQueue;

// Runs queued operations one at a time on a background thread, highest priority first.
public class OperationQueue {
    private static class Op implements Comparable<Op> {
        public final Runnable runnable;
        public final int priority;

        public Op(Runnable r, int p) {
            runnable = r;
            priority = p;
        }

        /**
         * Subtracting in reverse puts larger priorities first: PRIO_HIGH against PRIO_LOW gives
         * 200 - 1000 = -800, so the high Op sorts ahead. Equal priorities have no guaranteed
         * order.
         */
        @Override
        public int compareTo(Op op) {
            // Higher numbers should come first
            return op.priority - priority;
        }
    }

    public static final int PRIO_HIGH = 1000;
    public static final int PRIO_MED = 500;
    public static final int PRIO_LOW = 200;

    private PriorityQueue<Op> queue = new PriorityQueue<Op>();
    private Op runningOp;
    private Thread serviceThread = null;
    private void runOperations() {
        while(true) {
            Op op;
            synchronized(this) {
                if (queue.size() == 0) {
                    serviceThread = null;
                    return;
                }
                op = queue.remove();
                runningOp = op;
            }
            Debug.print("OperationQueue Running: " + op.runnable);
            try {
                op.runnable.run();
            } catch (RuntimeException e) {
                Debug.print("OperationQueue Failed: " + op.runnable + " " + e);
            }
            synchronized(this) {
                runningOp = null;
            }
        }
    }

    public void enqueue(Runnable r, int priority) {
        synchronized(this) {
            queue.add(new Op(r, priority));
            if (serviceThread == null) {
                serviceThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOperations();
                    }
                });
                serviceThread.start();
            }
        }
    }

    public synchronized Runnable clearQueue() {
        queue.clear();
        return runningOp != null ? runningOp.runnable : null;
    }
}
