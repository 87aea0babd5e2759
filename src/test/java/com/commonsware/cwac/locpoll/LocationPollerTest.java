package com.commonsware.cwac.locpoll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LocationPollerTest {
  private Application app;
  private LocationManager mgr;

  @Before
  public void setUp() {
    app=RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION);
    mgr=(LocationManager)app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(mgr).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  /** Waits for the poller's thread; fails after 30 s of real time (a loaded machine is slow, not stuck). */
  private static void waitFor(BooleanSupplier condition) throws InterruptedException {
    long end=System.nanoTime() + 30_000_000_000L;
    while (!condition.getAsBoolean()) {
      assertTrue("condition not reached within 30 s", System.nanoTime() < end);
      Thread.sleep(10);
    }
  }

  private static Location fix(double lat, long time) {
    Location loc=new Location(LocationManager.GPS_PROVIDER);
    loc.setLatitude(lat);
    loc.setLongitude(77.2);
    loc.setTime(time);
    return loc;
  }

  /** The alarm's broadcast reaches the poller, which starts the service polling GPS. */
  private void start(long timeout) throws InterruptedException {
    Bundle b=new Bundle();
    LocationPollerExtras extras=new LocationPollerExtras(b);
    extras.setProviders(new String[] {LocationManager.GPS_PROVIDER});
    extras.setTimeout(timeout);
    extras.setIntent(new Intent("test.LOCATION_RESULT"));
    new LocationPoller().onReceive(app, new Intent().putExtras(b));

    Intent started=shadowOf(app).getNextStartedService();
    assertEquals(LocationPollerService.class.getName(), started.getComponent().getClassName());
    assertTrue(LocationPollerService.lock.isHeld());
    Robolectric.buildService(LocationPollerService.class, started).create().startCommand(0, 1);
    waitFor(() -> !shadowOf(mgr).getLocationUpdateListeners().isEmpty());
  }

  private Intent result() throws InterruptedException {
    waitFor(() -> !shadowOf(app).getBroadcastIntents().isEmpty());
    waitFor(() -> !LocationPollerService.lock.isHeld());
    assertTrue(shadowOf(mgr).getLocationUpdateListeners().isEmpty());
    Intent result=shadowOf(app).getBroadcastIntents().get(0);
    assertEquals("test.LOCATION_RESULT", result.getAction());
    return result;
  }

  @Test
  public void pollBroadcastsTheFirstFix() throws InterruptedException {
    start(60000);
    shadowOf(mgr).simulateLocation(fix(28.6, 1000));

    Intent result=result();
    Location loc=result.getParcelableExtra(LocationPollerService.EXTRA_LOCATION);
    assertEquals(28.6, loc.getLatitude(), 1e-9);
    assertNull(result.getStringExtra(LocationPollerService.EXTRA_ERROR));
  }

  @Test
  public void timeoutBroadcastsTheLastKnownLocationWithAnError() throws InterruptedException {
    shadowOf(mgr).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(12.9, 500));
    start(30000);
    ShadowSystemClock.advanceBy(Duration.ofMillis(30000));

    Intent result=result();
    assertFalse(result.hasExtra(LocationPollerService.EXTRA_LOCATION));
    Location last=result.getParcelableExtra(LocationPollerService.EXTRA_LASTKNOWN);
    assertEquals(12.9, last.getLatitude(), 1e-9);
    assertNotNull(result.getStringExtra(LocationPollerService.EXTRA_ERROR));
  }
}
