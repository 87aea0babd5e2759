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

    /** Runs the main looper and moves the clock on, so that ConditionVariable.block timeouts end too. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** Moves the clock on from a background thread while the test thread itself is blocked (e.g. in ConditionVariable.block). */
    static Thread runClock() {
        Thread clock = new Thread(() -> {
            try {
                while (true) {
                    ShadowSystemClock.advanceBy(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
            } catch (InterruptedException done) {
                // stopped by the test
            }
        });
        clock.start();
        return clock;
    }
}
