package com.commonsware.cwac.locpoll;

import android.os.HandlerThread;
import android.os.PowerManager;
import android.util.Log;

/**
 * HandlerThread that releases a wake lock when its work
 * is done or when starting it fails.
 */
public class WakefulThread extends HandlerThread {
  private PowerManager.WakeLock wakeLock=null;
  
  WakefulThread(PowerManager.WakeLock wakeLock, String name) {
    super(name);

    this.wakeLock=wakeLock;
  }
  
  /**
   * Override this to set up anything you need to do on the
   * handler thread.
   */
  protected void onStarted() {
    // override me
  }
  
  /**
   * Releases the wake lock if it is still held and calls
   * onCleanup() once it is no longer held.
   */
  protected void releaseWakeLock() {
    if (wakeLock.isHeld()) {
      wakeLock.release();
    }

    // Checked again after release because a reference-counted wake lock can still be held by other
    // acquires; cleanup runs only once no hold is left.
    if (!wakeLock.isHeld()) {
      onCleanup();
    }
  }
  
  /**
   * Called once the wake lock is no longer held.
   */
  protected void onCleanup() {
    // override me
  }

  @Override
  protected void onLooperPrepared() {
    try {
      onStarted();
    }
    catch (RuntimeException e) {
      Log.e("WakefulThread", "Exception onLooperPrepared()",
          e);      
      releaseWakeLock();
      // Rethrown so the failure still ends the thread; the finally in run() then calls
      // releaseWakeLock() again, so onCleanup() can run a second time.
      throw e;
    }
  }

  @Override
  public void run() {
    try {
      super.run();
    }
    finally {
      // Runs whether the looper quits normally or throws.
      releaseWakeLock();
    }
  }
}
