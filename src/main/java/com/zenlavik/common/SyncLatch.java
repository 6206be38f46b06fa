/*
 * A one-shot handoff: the waiting thread blocks in await or awaitTimeout until succeed or fail is
 * called, or until the timeout, and the outcome is then readable. notified becomes true after the
 * first of these, so later waits return at once and later signals wake no one.
 */
package com.zenlavik.common;

public class SyncLatch {
    private final Object lock = new Object();
    private boolean notified = false;
    private boolean succeeded = false;
    private boolean timedOut = false;
    private Object result;

    /**
     * timedOut is true when the wait returned without a signal, which also covers a spurious
     * wakeup. A timeout of 0 waits indefinitely.
     */
    public void awaitTimeout(long timeout) {
        synchronized (lock) {
            if (!notified) {
                try {
                    lock.wait(timeout);
                    timedOut = !notified;
                    notified = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * An extra value slot; reads and writes of it do not take the lock.
     */
    public void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }

    public void await() {
        synchronized (lock) {
            if (!notified) {
                try {
                    lock.wait();
                    timedOut = !notified;
                    notified = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public boolean isSucceeded() {
        return succeeded;
    }

    public boolean isNotified() {
        return notified;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Only the first of succeed, fail or a timeout wakes the waiter, but a later succeed still
     * sets succeeded.
     */
    public void succeed() {
        synchronized (lock) {
            succeeded = true;
            if (!notified) {
                notified = true;
                lock.notify();
            }
        }
    }

    public void fail() {
        synchronized (lock) {
            succeeded = false;
            if (!notified) {
                notified = true;
                lock.notify();
            }
        }
    }
}
