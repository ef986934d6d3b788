package com.pritanex.utils;

public class ConcurrentBoolean {
    private final Object monitor = new Object();
    /**
     * Volatile so isTrue and isFalse can read without taking the monitor.
     */
    private volatile boolean state = false;

    /**
     * Initializes an instance with a false state
     */
    public ConcurrentBoolean() {
    }

    /**
     * Initializes an instance with state
     *
     * @param state
     */
    public ConcurrentBoolean(boolean state) {
        this.state = state;
    }

    /**
     * see {@link #waitForTrue()}
     *
     * @throws InterruptedException
     */
    public void waitWhileFalse() throws InterruptedException {
        waitForTrue();
    }

    public void waitForTrue() throws InterruptedException {
        synchronized (monitor) {
            // A loop rather than an if, so spurious wakeups and changes that flip back before this
            // thread holds the monitor go back to waiting.
            while (!state) {
                monitor.wait();
            }
        }
    }

    /**
     * see {@link #waitForFalse()}
     *
     * @throws InterruptedException
     */
    public void waitWhileTrue() throws InterruptedException {
        waitForFalse();
    }

    public void waitForFalse() throws InterruptedException {
        synchronized (monitor) {
            while (state) {
                monitor.wait();
            }
        }
    }

    /**
     * see {@link #waitForTrue(long)}
     *
     * @param milliseconds
     */
    public boolean waitWhileFalse(long milliseconds) throws InterruptedException {
        return waitForTrue(milliseconds);
    }

    /**
     * Waits on the monitor, which the caller holds, while the state is still the given one, for
     * at most the given time altogether; 0 waits with no time limit.
     */
    private void waitWhile(boolean current, long milliseconds) throws InterruptedException {
        long start = System.nanoTime();
        long remaining = milliseconds;
        do {
            monitor.wait(remaining);
            if (milliseconds != 0) {
                remaining = milliseconds - (System.nanoTime() - start) / 1000000L;
                if (remaining <= 0) {
                    break;
                }
            }
        } while (state == current);
    }

    public boolean waitForTrue(long milliseconds) throws InterruptedException {
        synchronized (monitor) {
            if (state) {
                return true;
            } else {
                waitWhile(false, milliseconds);
                // Waits again after a spurious wakeup or a notify for a change that has already
                // been undone, until the time runs out. A wait of 0 milliseconds waits with
                // no time limit.
                return state;
            }
        }
    }

    /**
     * see {@link #waitForFalse(long)}
     *
     * @param milliseconds
     */
    public boolean waitWhileTrue(long milliseconds) throws InterruptedException {
        return waitForFalse(milliseconds);
    }

    public boolean waitForFalse(long milliseconds) throws InterruptedException {
        synchronized (monitor) {
            if (!state) {
                return false;
            } else {
                waitWhile(true, milliseconds);
                // Returns the raw state, so true means the wait timed out while still
                // true, unlike waitForFalse's early false.
                return state;
            }
        }
    }

    /**
     * Updates state when set.
     *
     * @param state
     */
    public void setState(boolean state) {
        synchronized (monitor) {
            this.state = state;
            // Wakes every waiter, since threads wait for either value on the one monitor.
            monitor.notifyAll();
        }
    }

    /**
     * Gets a false condition.
     */
    public boolean isFalse() {
        return !state;
    }

    /**
     * Gets a true condition
     */
    public boolean isTrue() {
        return state;
    }
}
