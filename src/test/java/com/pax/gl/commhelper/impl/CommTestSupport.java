package com.pax.gl.commhelper.impl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Runs the paused main looper and clock for code that waits on background threads. */
final class CommTestSupport {

    private CommTestSupport() {
    }

    /** The singletons keep the first test's Context; each test starts from fresh ones. */
    static void dropSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{PaxGLComm.class, BtServer.class, CommBleServer.class, BluetoothScanner.class, BleScanner.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Runs the main looper and moves the clock on, so that ConditionVariable.block timeouts end too,
     * until the condition holds; fails after 30 s of real time (a loaded machine is slow, not stuck).
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.nanoTime() + 30_000_000_000L;
        while (!done.call()) {
            assertTrue("condition not reached within 30 s", System.nanoTime() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /** Moves the clock on from a background thread while the test thread itself is blocked (e.g. in ConditionVariable.block). */
    static Thread runClock() {
        Thread clock = new Clock();
        clock.start();
        return clock;
    }

    /**
     * interrupt() stops it for sure (a flag, not only the interrupt status that the clock's own calls
     * may clear) and waits until it has stopped, so that it never moves a later test's clock.
     */
    private static final class Clock extends Thread {
        private volatile boolean stopped;

        @Override
        public void run() {
            try {
                while (!stopped) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
            } catch (InterruptedException done) {
                // stopped by the test
            }
        }

        @Override
        public void interrupt() {
            stopped = true;
            super.interrupt();
            try {
                join(30000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
