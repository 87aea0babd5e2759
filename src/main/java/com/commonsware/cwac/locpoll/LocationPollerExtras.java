/*
 * Reads and writes the poller's settings as typed values under fixed keys in a caller-supplied
 * Bundle, so each setter changes that Bundle directly.
 */
package com.commonsware.cwac.locpoll;

import android.content.Intent;
import android.os.Bundle;

public class LocationPollerExtras {
  private Bundle extras=null;
  
  /**
   * The Bundle must not be null, since every getter and setter uses it directly.
   */
  public LocationPollerExtras(Bundle extras) {
    this.extras=extras;
  }
  
  public long getTimeout() {
    // Defaults to 120000 ms, two minutes, when no timeout was stored.
    return(extras.getLong("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT", 120000L));
  }
  
  public void setTimeout(long ms) {
    extras.putLong("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT", ms);
  }
  
  public String[] getProviders() {
    String[] result=extras.getStringArray("com.commonsware.cwac.locpoll.EXTRA_PROVIDERS");
    
    // fall back to the single-provider extra
    if (result == null) {
      String provider=extras.getString("com.commonsware.cwac.locpoll.EXTRA_PROVIDER");
      
      if (provider != null) {
        result=new String[] {provider };
      }
    }
    
    // Null when neither the provider array nor a single provider was stored.
    return result;
  }
  
  public void setProviders(String[] providers) {
    extras.putStringArray("com.commonsware.cwac.locpoll.EXTRA_PROVIDERS", providers);
  }
  
  public Intent getIntent() {
    // Reads the entry with a cast, so a value under this key that is not an Intent throws
    // ClassCastException, while a missing key gives null.
    return((Intent)extras.get("com.commonsware.cwac.locpoll.EXTRA_INTENT"));
  }
  
  public void setIntent(Intent i) {
    extras.putParcelable("com.commonsware.cwac.locpoll.EXTRA_INTENT", i);
  }
}
