/*
 * One-shot latch: one thread waits and another releases it with signal, after which any wait
 * returns at once. signaled records a release caused by signal, and awaited records a wait that
 * ended without one.
 */
package com.zenlavik.fnmulticam.transfer;

public class Waiter {
    private final Object lock = new Object();
    private boolean released = false;
    private boolean signaled = false; // released by signal
    private boolean awaited = false; // released by timeout

    public void awaitTimeout(long timeout) {
        synchronized (lock) {
            if (released) {
                return;
            }
            try {
                lock.wait(timeout);
                // signal sets released before notifying, so an unset released here means the wait
                // ended by timeout or a spurious wakeup.
                awaited = !released;
                released = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void await() {
        synchronized (lock) {
            if (released) {
                return;
            }
            try {
                lock.wait();
                awaited = !released;
                released = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isSignaled() {
        return signaled;
    }

    /**
     * A signal that comes before the wait still counts, because released makes the later wait
     * return at once.
     */
    public void signal() {
        synchronized (lock) {
            signaled = true;
            if (!released) {
                released = true;
                lock.notify();
            }
        }
    }
}
