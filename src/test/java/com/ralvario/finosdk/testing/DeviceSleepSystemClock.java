package com.ralvario.finosdk.testing;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Robolectric's paused clock, except that SystemClock.sleep off the main thread takes its time as
 * on a device before the clock moves on. Otherwise the libraries' polling loops (a connect
 * watchdog sleeping 100 ms until a real-time deadline, for example) spin at full speed and move
 * the shared clock by minutes, so that the timers of whatever test runs next fire at random.
 * Registered for every test in robolectric.properties.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class DeviceSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.getMainLooper() == null || Looper.getMainLooper().getThread() != Thread.currentThread()) {
            boolean interrupted = false;
            long end = System.nanoTime() + millis * 1_000_000L;
            for (long left = millis; left > 0; left = (end - System.nanoTime()) / 1_000_000L) {
                try {
                    Thread.sleep(left);
                } catch (InterruptedException e) {
                    interrupted = true; // like SystemClock.sleep: not interruptible, the status is kept
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowPausedSystemClock.sleep(millis);
    }
}
