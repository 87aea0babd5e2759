/*
 * Runs on its own thread while BlueSocket.connect blocks. It clears errorTag, then every 100 ms
 * records the current time and leaves its loop once connected becomes true, timeoutMillis has
 * passed since connectStartTime, or connect reports failure through errorTag. Only a timeout with
 * the link still down leads it to mark the owner as closing and close the streams and socket,
 * which aborts the pending connect.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;
import android.os.SystemClock;

import app.pos.protocol.CharUtils;
import app.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Watches a pending connect and tears the socket down if it does not complete in time.
public final class ConnectTimeoutTask implements Runnable {
   private BlueSocket socket;
   /**
    * Milliseconds, compared directly with differences of System.currentTimeMillis.
    */
   private long timeoutMillis;

   public ConnectTimeoutTask(BlueSocket socket, long timeoutMillis) {
      this.socket = socket;
      this.timeoutMillis = timeoutMillis;
   }

   @Override
   public final void run() {
      // Cleared first so that a failure flag left by an earlier attempt does not end this wait at
      // once.
      BlueSocket.setErrorTag(this.socket, false);

      while (!BlueSocket.isConnected(this.socket)) {
         SystemClock.sleep(100L);
         BlueSocket.setCurrentTime(this.socket, System.currentTimeMillis());
         // For example, with timeoutMillis 10000 the first check more than 10000 ms after
         // connectStartTime breaks, so teardown begins 10.0 to 10.1 s in.
         if (BlueSocket.getCurrentTime(this.socket) - BlueSocket.getConnectStartTime(this.socket) > this.timeoutMillis || BlueSocket.isErrorTag(this.socket)) {
            CharUtils.logDebugMessage("BlueSocket", "break");
            break;
         }
      }

      CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("mbConectOk::").append(BlueSocket.isConnected(this.socket)).toString());
      // connect has already failed and handles its own cleanup, so nothing is closed here.
      if (BlueSocket.isErrorTag(this.socket)) {
         CharUtils.logDebugMessage("BlueSocket", "errortag == true");
         return;
      }

      if (!BlueSocket.isConnected(this.socket)) {
         try {
            try {
               CharUtils.logDebugMessage("BlueSocket", "timerOut");
               // Marks the close as deliberate before anything is closed.
               BlueSocket.markClosing(this.socket, true);
               if (BlueSocket.getInputStream(this.socket) != null) {
                  BlueSocket.getInputStream(this.socket).close();
               }

               if (BlueSocket.getOutputStream(this.socket) != null) {
                  BlueSocket.getOutputStream(this.socket).close();
               }

               if (BlueSocket.getSocket(this.socket) != null) {
                  // Closing the socket is what makes the blocked connect call in BlueSocket throw.
                  BlueSocket.getSocket(this.socket).close();
               }

               BlueSocket.setConnected(this.socket, false);
            } catch (IOException e) {
               CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("connect e").append(e).toString());
               // On a close failure, the references are dropped so BlueSocket no longer uses them.
               BlueSocket.clearInputStream(this.socket, (InputStream)null);
               BlueSocket.clearOutputStream(this.socket, (OutputStream)null);
               BlueSocket.clearSocket(this.socket, (BluetoothSocket)null);
               BlueSocket.setConnected(this.socket, false);
            }
         } finally {
            BlueSocket.setLastCloseTime(this.socket, System.currentTimeMillis());
         }
      }
   }
}
