/*
 * Lets one thread block until another thread sets any bit from a chosen set of flags. Setters call
 * addFlags, which ORs bits into a shared int under one lock and wakes all waiters; waitForFlags
 * checks the bits again after each wake-up and tracks how much time remains. Bits stay set until
 * clearFlags is called, so a caller normally clears them before starting the operation it will
 * wait on.
 */
package com.ralvario.finosdk.helpers.device;

public class FlagWaiter {
    private final String tag = FlagWaiter.class.getSimpleName();
    String name = "";

    /**
     * Guards flags, and is also the monitor that waitForFlags sleeps on and addFlags notifies.
     */
    Object lock = new Object();
    int flags = 0;

    public FlagWaiter(String name) {
        this.name = name;
    }

    public int clearFlags() {
        synchronized (lock) {
            flags = 0;
        }
        return 0;
    }

    public int addFlags(int flagBits) {

        synchronized (lock) {

            flags |= flagBits;
            lock.notifyAll();
        }

        return 0;
    }

    /**
     * Waits until one of the expected flag bits is set.
     * A timeout of 0 only polls, -1 waits forever.
     * Returns 0 on success, -1 on failure or interrupt, -100 on timeout.
     */
    public int waitForFlags(int expectedFlagBits, int[] outFlagBits,
                            int timeoutMillis) {

        // Only -1 skips the deadline check further down.
        boolean hasTimeout = (timeoutMillis == -1) ? false : true;
        long totalElapsedTime = 0;
        long startWaitTime = System.currentTimeMillis();
        int rc = 0;
        int sleepTime = timeoutMillis;

        while (true) {

            try {
                synchronized (lock) {
                    if (timeoutMillis == 0) {
                        if ((flags & expectedFlagBits) != 0) {
                            // The whole flag word is copied out, not just the matched bits;
                            // outFlagBits needs at least one element.
                            outFlagBits[0] = flags;
                            rc = 0;
                            break;
                        } else {
                            rc = -1;
                            break;
                        }
                    }

                    if ((flags & expectedFlagBits) != 0) {
                        outFlagBits[0] = flags;
                        rc = 0;
                        break;
                    } else {
                        if (timeoutMillis == -1) {
                            lock.wait();
                        } else {
                            lock.wait(sleepTime);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                rc = -1;
                break;
            }

            if ((flags & expectedFlagBits) != 0) {
                outFlagBits[0] = flags;
                rc = 0;
                break;
            }
            if (hasTimeout) {
                // Example: with a 500 ms limit and 320 ms gone, the next wait is 180 ms; once 500
                // ms or more have passed the method returns -100.
                totalElapsedTime = (int) (System.currentTimeMillis() - startWaitTime);
                sleepTime = timeoutMillis - (int) totalElapsedTime;
                if (sleepTime <= 0) {
                    rc = -100;
                    break;
                }
            }
        }
        return rc;
    }

}
