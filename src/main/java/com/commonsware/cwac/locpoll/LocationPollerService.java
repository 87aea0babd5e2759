/*
 * Gets one location fix in the background for a caller who passes a broadcast intent, provider
 * names and a timeout inside LocationPollerExtras. The static entry method takes a shared partial
 * wake lock and starts the service; each start command spawns a PollerThread holding that lock.
 * The thread arms a timeout, requests updates from each enabled provider, and whichever comes
 * first, a fix or the timeout, fills the caller's intent, broadcasts it and ends the thread, after
 * which the service stops itself.
 */
package com.commonsware.cwac.locpoll;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * Polls the providers named in LocationPollerExtras for one fix, under a partial wake lock, and
 * broadcasts the caller's intent with the fix, or on timeout with the last known location and an
 * error.
 */
public class LocationPollerService extends Service {
  public static final String EXTRA_LOCATION="com.commonsware.cwac.locpoll.EXTRA_LOCATION";
  public static final String EXTRA_LASTKNOWN="com.commonsware.cwac.locpoll.EXTRA_LASTKNOWN";
  public static final String EXTRA_ERROR="com.commonsware.cwac.locpoll.EXTRA_ERROR";
  private static final String LOCK_NAME="com.commonsware.cwac.locpoll:LocationPollerService";
  /**
   * One lock shared by every start and every PollerThread; created on first use by getLock.
   */
  static PowerManager.WakeLock lock=null;

  /**
   * Synchronized so that concurrent first calls cannot create two locks; the application context
   * is used by the entry method so the lock is not tied to a short-lived component.
   */
  private static synchronized PowerManager.WakeLock getLock(Context ctxt) {
    if (lock == null) {
      PowerManager mgr=(PowerManager)ctxt.getSystemService(Context.POWER_SERVICE);

      lock=mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
      // Reference counted: each acquire needs its own release, so several overlapping polls keep
      // the CPU awake until the last one lets go.
      lock.setReferenceCounted(true);
    }
    return lock;
  }

  /**
   * Takes the wake lock and starts the service with the extras of the received intent.
   */
  static void a(Context ctxt, Intent i) {
    getLock(ctxt.getApplicationContext()).acquire();
    Intent start=new Intent(ctxt, LocationPollerService.class);

    // Without extras the service still starts, and onStartCommand then works from an empty Bundle.
    if (i.getExtras() != null) {
      start.putExtras(i.getExtras());
    }
    ctxt.startService(start);
  }

  @Override
  public IBinder onBind(Intent i) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The intent can be null on a restart, so an empty Bundle is used and LocationPollerExtras
    // never gets null.
    Bundle extras=intent == null ? null : intent.getExtras();

    new PollerThread(getLock(this), new LocationPollerExtras(extras == null ? new Bundle() : extras))
        .start();
    // If the process dies mid-poll the system restarts the service with the same intent, so the
    // poll runs again.
    return START_REDELIVER_INTENT;
  }

  private class PollerThread extends WakefulThread {
    private final LocationPollerExtras extras;
    private final LocationManager mgr;
    private Handler handler;
    /**
     * First result wins: a fix arriving after the timeout fired, or the reverse, is ignored by
     * finish.
     */
    private boolean done=false;

    private final LocationListener listener=new LocationListener() {
      @Override
      public void onLocationChanged(Location location) {
        // With no result intent in the extras nothing is broadcast, but finish still removes the
        // updates and ends the thread.
        Intent result=extras.getIntent();

        if (result != null) {
          result.putExtra(EXTRA_LOCATION, location);
        }
        finish(result);
      }

      @Override
      public void onStatusChanged(String provider, int status, Bundle b) {
      }

      @Override
      public void onProviderEnabled(String provider) {
      }

      @Override
      public void onProviderDisabled(String provider) {
      }
    };

    private final Runnable onTimeout=new Runnable() {
      @Override
      public void run() {
        Intent result=extras.getIntent();
        Location last=null;

        // Keeps the newest known location over all providers, e.g. a gps fix stamped 1000 and a
        // network fix stamped 2000 gives the network one; with none known the intent carries null.
        for (String provider : providers()) {
          Location loc=mgr.getLastKnownLocation(provider);

          if (loc != null && (last == null || loc.getTime() > last.getTime())) {
            last=loc;
          }
        }
        if (result != null) {
          result.putExtra(EXTRA_LASTKNOWN, last);
          result.putExtra(EXTRA_ERROR, "Timeout!");
        }
        finish(result);
      }
    };

    PollerThread(PowerManager.WakeLock lock, LocationPollerExtras extras) {
      super(lock, "LocationPoller-PollerThread");
      this.extras=extras;
      this.mgr=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
    }

    private String[] providers() {
      String[] providers=extras.getProviders();

      return providers == null ? new String[0] : providers;
    }

    @Override
    protected void onStarted() {
      // The handler and the location updates share this thread's looper, so the timeout and the
      // listener run on one thread and done needs no locking.
      handler=new Handler(getLooper());
      // Armed before any request, so the broadcast still happens when no provider is enabled.
      handler.postDelayed(onTimeout, extras.getTimeout());
      for (String provider : providers()) {
        if (mgr.isProviderEnabled(provider)) {
          // Zero minimum time and distance so the first fix a provider has is reported at once.
          mgr.requestLocationUpdates(provider, 0, 0, listener, getLooper());
        }
      }
    }

    /**
     * Cancels the other path (timeout or updates) before broadcasting, then quits the looper so
     * the thread can finish.
     */
    private void finish(Intent result) {
      if (done) {
        return;
      }
      done=true;
      handler.removeCallbacks(onTimeout);
      mgr.removeUpdates(listener);
      if (result != null) {
        sendBroadcast(result);
      }
      quit();
    }

    @Override
    protected void onCleanup() {
      stopSelf();
    }
  }
}
