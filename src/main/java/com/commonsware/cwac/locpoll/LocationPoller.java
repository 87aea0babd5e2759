/*
 * Receives broadcasts and hands each context and intent straight to LocationPollerService.a
 * without doing any work of its own.
 */
package com.commonsware.cwac.locpoll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocationPoller extends BroadcastReceiver {
  @Override
  public void onReceive(Context ctxt, Intent i) {
    LocationPollerService.a(ctxt, i);
  }
}
