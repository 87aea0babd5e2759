/*
 * Manages one RFCOMM connection to a Bluetooth device addressed by MAC and exchanges
 * request/response frames over it. connect opens the socket, obtains its streams and starts a
 * ReceiveThread, which assembles incoming bytes in receiveBuffer and publishes a finished frame by
 * setting readableBytes. A caller then pairs sendData, which resets the receive state and stamps
 * sendTime, with receiveData, which polls until a frame is published or the timeout counted from
 * sendTime passes, copies the frame out and resets the buffer. The two threads share these fields
 * through the static accessors and hand the buffer over under a flag-based read/write spin lock.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;

import app.pos.protocol.CharUtils;
import app.util.LogHelper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class BlueSocket {
   /**
    * Capacity of receiveBuffer, shared by every instance because it is static; ReceiveThread grows
    * it in 1024-byte steps, and sendData and receiveData put it back to 3072 together with a fresh
    * buffer.
    */
   private static int bufferSize = 3072;
   public BluetoothDevice device;
   private String macAddress;
   private BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
   private BluetoothSocket socket = null;
   private InputStream inputStream = null;
   private OutputStream outputStream = null;
   private byte[] receiveBuffer;
   private long totalReceived;
   private long totalSent;
   private long connectTime;
   private long closeTime;
   private boolean receiving;
   /**
    * Length of a complete frame waiting in receiveBuffer for receiveData; while it is nonzero
    * ReceiveThread does not accumulate new bytes, and receiveData treats any positive value as a
    * response.
    */
   private int readableBytes;
   /**
    * readLock and writeLock change only inside synchronized code in acquireLock and releaseLock,
    * and acquireLock sets one only while the other is clear.
    */
   private boolean readLock;
   private boolean writeLock;
   /**
    * Set before closeConnection closes the streams so the receive thread's error handler can see a
    * deliberate close; connect clears it after a successful connect.
    */
   private boolean closing;
   private boolean receiveWaiting;
   private ReceiveThread receiveThread;
   private BluetoothListener listener;
   private boolean timedOut;
   private long connectStartTime;
   /**
    * Time of the last sendData call in milliseconds; receiveData measures its timeout from here,
    * not from when receiveData itself was called.
    */
   private long sendTime;
   private long currentTime;
   public boolean connected;
   /**
    * Response timeout in seconds, set by sendData and reset to 0 after receiveData delivers a
    * frame, so a later receiveData without a new sendData times out at its first 500 ms poll
    * unless a frame is already waiting.
    */
   private int timeoutSeconds;
   private int retryCount;
   /**
    * Set by ReceiveThread when the header and the whole frame arrive in the same read, telling it
    * to publish at once; it is cleared right after that check.
    */
   private boolean headerParsed;
   private boolean errorTag;
   /**
    * Bytes accumulated in receiveBuffer for the frame currently being assembled.
    */
   private int bufferedBytes;
   /**
    * Payload length decoded from the frame header; 0 means no header has been recognised yet.
    */
   private int payloadLength;
   /**
    * Android API level, filled in once by the static initializer.
    */
   private static int sdkVersion = 0;

   /**
    * Sets every counter and flag to its idle value and creates, but does not start, the receive
    * thread; connect starts it once the socket is open.
    */
   public BlueSocket(String macAddress) {
      this.totalReceived = 0;
      this.totalSent = 0;
      this.connectTime = 0L;
      this.closeTime = 0L;
      this.receiving = false;
      this.readableBytes = 0;
      this.readLock = false;
      this.writeLock = false;
      this.closing = false;
      this.receiveWaiting = false;
      this.receiveThread = new ReceiveThread(this);
      this.errorTag = false;
      this.timedOut = false;
      this.connectStartTime = 0L;
      this.sendTime = 0L;
      this.currentTime = 0L;
      this.timeoutSeconds = 0;
      this.retryCount = 1;
      this.headerParsed = false;
      this.errorTag = false;
      this.bufferedBytes = 0;
      this.payloadLength = 0;
      this.receiveBuffer = new byte[bufferSize];
      this.connected = false;
      this.timeoutSeconds = 0;
      this.sendTime = 0L;
      this.currentTime = 0L;
      CharUtils.logDebugMessage("BlueSocket", "BlueSocket::");
      this.macAddress = macAddress;
   }

   /**
    * Same idle defaults as the other constructor, without setting macAddress.
    */
   public BlueSocket() {
      this.totalReceived = 0;
      this.totalSent = 0;
      this.connectTime = 0L;
      this.closeTime = 0L;
      this.receiving = false;
      this.readableBytes = 0;
      this.readLock = false;
      this.writeLock = false;
      this.closing = false;
      this.receiveWaiting = false;
      this.receiveThread = new ReceiveThread(this);
      this.errorTag = false;
      this.timedOut = false;
      this.connectStartTime = 0L;
      this.sendTime = 0L;
      this.currentTime = 0L;
      this.timeoutSeconds = 0;
      this.retryCount = 1;
      this.headerParsed = false;
      this.errorTag = false;
      this.bufferedBytes = 0;
      this.payloadLength = 0;
      this.receiveBuffer = new byte[bufferSize];
      this.errorTag = false;
   }

   /**
    * Closes a stream or socket and swallows any IOException; used on error paths where the
    * connection is being torn down anyway.
    */
   private static void closeQuietly(Closeable closeable) {
      if (closeable != null) {
         try {
            closeable.close();
         } catch (IOException ignored) {
         }
      }
   }

   // Spin lock between reader and receive thread: 1 takes the read lock, 3 the write lock.
   private void acquireLock(byte mode) {
      if (1 == mode) {
         while (true) {
            // The test of the other flag and the setting of this one happen inside one
            // synchronized block so they are atomic; the 2 ms sleep is outside it so the monitor
            // is not held while waiting.
            synchronized (this) {
               if (!this.writeLock) {
                  this.readLock = true;
                  break;
               }
            }

            SystemClock.sleep(2L);
         }
      } else {
         // Any mode other than 1 or 3 returns without taking a lock.
         if (3 == mode) {
            while (true) {
               synchronized (this) {
                  if (!this.readLock) {
                     this.writeLock = true;
                     break;
                  }
               }

               SystemClock.sleep(2L);
            }
         }
      }

   }

   // 2 releases the read lock, 4 the write lock.
   private synchronized void releaseLock(byte mode) {
      // Synchronized so the cleared flag is visible to the other thread's synchronized check in
      // acquireLock.
      if (2 == mode) {
         this.readLock = false;
      } else if (4 == mode) {
         this.writeLock = false;
      }

   }

   /**
    * Static accessors let ReceiveThread, in the same package, read and write the private
    * connection and buffer state of a given instance.
    */
   public static boolean setErrorTag(BlueSocket target, boolean value) {
      target.errorTag = false;
      return false;
   }

   public static boolean isConnected(BlueSocket target) {
      return target.connected;
   }

   public static long setCurrentTime(BlueSocket target, long value) {
      target.currentTime = value;
      return value;
   }

   public static long getCurrentTime(BlueSocket target) {
      return target.currentTime;
   }

   public static long getConnectStartTime(BlueSocket target) {
      return target.connectStartTime;
   }

   public static boolean isErrorTag(BlueSocket target) {
      return target.errorTag;
   }

   public static boolean markClosing(BlueSocket target, boolean value) {
      target.closing = true;
      return true;
   }

   public static InputStream getInputStream(BlueSocket target) {
      return target.inputStream;
   }

   public static OutputStream getOutputStream(BlueSocket target) {
      return target.outputStream;
   }

   public static BluetoothSocket getSocket(BlueSocket target) {
      return target.socket;
   }

   public static boolean setConnected(BlueSocket target, boolean value) {
      target.connected = false;
      return false;
   }

   public static InputStream clearInputStream(BlueSocket target, InputStream value) {
      target.inputStream = null;
      return null;
   }

   public static OutputStream clearOutputStream(BlueSocket target, OutputStream value) {
      target.outputStream = null;
      return null;
   }

   public static BluetoothSocket clearSocket(BlueSocket target, BluetoothSocket value) {
      target.socket = null;
      return null;
   }

   public static long setLastCloseTime(BlueSocket target, long value) {
      target.closeTime = value;
      return value;
   }

   public static boolean setReceiving(BlueSocket target, boolean value) {
      target.receiving = value;
      return value;
   }

   public static int setReadableBytes(BlueSocket target, int value) {
      target.readableBytes = value;
      return value;
   }

   public static int setBufferedBytes(BlueSocket target, int value) {
      target.bufferedBytes = value;
      return value;
   }

   public static int setPayloadLength(BlueSocket target, int value) {
      target.payloadLength = value;
      return value;
   }

   public static boolean isReceiving(BlueSocket target) {
      return target.receiving;
   }

   public static int getReadableBytes(BlueSocket target) {
      return target.readableBytes;
   }

   public static int getBufferedBytes(BlueSocket target) {
      return target.bufferedBytes;
   }

   public static int getBufferSize() {
      return bufferSize;
   }

   public static byte[] getReceiveBuffer(BlueSocket target) {
      return target.receiveBuffer;
   }

   /**
    * Changes the static capacity for every instance; it does not resize any existing buffer
    * itself.
    */
   public static int setBufferSize(int size) {
      bufferSize = size;
      return size;
   }

   public static byte[] setReceiveBuffer(BlueSocket target, byte[] buffer) {
      target.receiveBuffer = buffer;
      return buffer;
   }

   public static int getPayloadLength(BlueSocket target) {
      return target.payloadLength;
   }

   public static boolean isHeaderParsed(BlueSocket target) {
      return target.headerParsed;
   }

   public static boolean setHeaderParsed(BlueSocket target, boolean value) {
      target.headerParsed = value;
      return value;
   }

   public static void acquireWriteLock(BlueSocket target, byte mode) {
      target.acquireLock((byte)3);
   }

   public static long getTotalReceived(BlueSocket target) {
      return target.totalReceived;
   }

   public static long setTotalReceived(BlueSocket target, long value) {
      target.totalReceived = value;
      return value;
   }

   public static void releaseWriteLock(BlueSocket target, byte mode) {
      target.releaseLock((byte)4);
   }

   public static BluetoothListener getListener(BlueSocket target) {
      return target.listener;
   }

   public static boolean isClosing(BlueSocket target) {
      return target.closing;
   }

   public final void closeConnection() {
      CharUtils.logDebugMessage("BlueSocket", "closeConn");
      CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("Bluetooth Connect State ：\t\t").append(this.connected).toString());
      // Has no effect when not connected, so a second call, or a call after a failed connect, does
      // nothing.
      if (this.connected) {
         // Zeroing sendTime and timeoutSeconds makes a pending receiveData wait see now - 0 > 0
         // and time out at its next poll.
         this.timeoutSeconds = 0;
         this.sendTime = 0L;
         this.currentTime = 0L;

         try {
            // Set before the streams close so that when the receive thread's read fails, its error
            // handler sees a deliberate close.
            this.closing = true;
            if (this.inputStream != null) {
               this.inputStream.close();
               CharUtils.logDebugMessage("BlueSocket", "closeConn::this.misIn.close()");
            }

            if (this.outputStream != null) {
               this.outputStream.close();
            }

            if (this.socket != null) {
               this.socket.close();
            }

            this.connected = false;
         } catch (IOException e) {
            CharUtils.logDebugMessage("BlueSocket", "**************Bluetooth Connect IOException**************");
            closeQuietly(this.outputStream);
            closeQuietly(this.socket);
            this.inputStream = null;
            this.outputStream = null;
            this.socket = null;
            this.connected = false;
         } finally {
            // closeTime records when the close happened, whether or not it succeeded.
            this.closeTime = System.currentTimeMillis();
         }

      }
   }

   public final boolean connect(long outTime) {
      // Returns false at once when the adapter is off, without touching the current connection.
      if (!this.adapter.isEnabled()) {
         return false;
      } else {
         // A live connection is closed first; connect always opens a new socket.
         if (this.connected) {
            CharUtils.logDebugMessage("BlueSocket", "createConn::closeConn");
            this.closeConnection();
         }

         CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("outTime::").append(outTime).toString());
         CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("MAC::").append(this.macAddress).toString());
         BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
         this.device = defaultAdapter.getRemoteDevice(this.macAddress);
         // Serial Port Profile UUID
         UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

         try {
            CharUtils.logDebugMessage("BlueSocket", "start outTimetask...");
            this.connectStartTime = System.currentTimeMillis();
            // Starts a ConnectTimeoutTask on its own thread, handing it this socket and outTime,
            // before the blocking connect call.
            Thread timeoutThread = new Thread(new ConnectTimeoutTask(this, outTime));
            timeoutThread.start();
            CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("SDK_VER::").append(sdkVersion).toString());
            BluetoothAdapter bluetoothAdapter = this.adapter;
            // Discovery is cancelled because an ongoing scan slows down RFCOMM connection setup.
            bluetoothAdapter.cancelDiscovery();
            // API level 10 is the first with createInsecureRfcommSocketToServiceRecord, which
            // connects without an authenticated link; older devices use the secure variant.
            if (sdkVersion >= 10) {
               this.socket = this.device.createInsecureRfcommSocketToServiceRecord(uuid);
            } else {
               this.socket = this.device.createRfcommSocketToServiceRecord(uuid);
            }

            CharUtils.logDebugMessage("BlueSocket", "mbsSocket.connect()...");

            try {
               Thread.sleep(500L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // Blocks until the device accepts or an IOException is thrown.
            this.socket.connect();
            CharUtils.logDebugMessage("BlueSocket", "mbsSocket.connect()...End");
            this.closing = false;
            this.outputStream = this.socket.getOutputStream();
            this.inputStream = this.socket.getInputStream();
            // connected must be true before the receive thread starts, because its loop exits
            // immediately when isConnected is false.
            this.connected = true;
            this.connectTime = System.currentTimeMillis();
            // A Thread can be started only once, so a thread that has already run is replaced with
            // a new ReceiveThread.
            if (this.receiveThread.getState() != Thread.State.NEW) {
               this.receiveThread = new ReceiveThread(this);
            }
            this.receiveThread.start();
            this.outputStream.flush();
            SystemClock.sleep(200L);
            return true;
         } catch (IOException e) {
            CharUtils.logError("BlueSocket", LogHelper.newBuilder("createConn IOException e::closeConn::").append(e).toString());
            this.closeConnection();
            closeQuietly(this.socket);
            this.errorTag = true;
            return false;
         } finally {
            // closeTime is reset to 0 on both success and failure.
            this.closeTime = 0L;
         }
      }
   }

   /**
    * Returns -2 when not connected, -3 after an IOException (which also closes the connection),
    * otherwise the number of bytes written.
    */
   public final int sendData(byte[] data, int timeout) {
      if (!this.connected) {
         return -2;
      } else {
         try {
            // Receive state is reset before writing so receiveData waits for the reply to this
            // request rather than returning an earlier frame.
            this.readableBytes = 0;
            this.bufferedBytes = 0;
            this.payloadLength = 0;
            bufferSize = 3072;
            this.receiveBuffer = new byte[3072];
            // timeout is in seconds; receiveData multiplies it by 1000, so for timeout 5 the reply
            // must arrive within 5000 ms of sendTime.
            this.timeoutSeconds = timeout;
            this.sendTime = System.currentTimeMillis();
            CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("sendTime.in.SendData::").append(this.sendTime).toString());
            this.timedOut = false;
            this.headerParsed = false;
            SystemClock.sleep(100L);
            this.outputStream.flush();
            this.outputStream.write(data);
            this.outputStream.flush();
            // totalSent grows only after the whole array has been written and flushed.
            this.totalSent += (long)data.length;
            return data.length;
         } catch (IOException e) {
            CharUtils.logDebugMessage("BlueSocket", "SendData IOException e::closeConn");
            this.closeConnection();
            return -3;
         }
      }
   }

   // Returns {'0', '7'} when no response arrives within the timeout.
   public final byte[] receiveData() {
      if (!this.connected) {
         return null;
      } else {
         CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("mbReceiveThread::").append(this.receiving).toString());
         // If the receive thread is not running, on API 11 and above a finished thread is replaced
         // and a new one started before the wait begins.
         if (!this.receiving) {
            if (sdkVersion >= 11) {
               if (this.receiveThread.getState() == Thread.State.TERMINATED) {
                  this.receiveThread = new ReceiveThread(this);
               }
               if (this.receiveThread.getState() == Thread.State.NEW) {
                  this.receiveThread.start();
               }
            }

            SystemClock.sleep(50L);
         }

         CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("outTime* 1000::").append(this.timeoutSeconds * 1000).toString());
         this.receiveWaiting = false;

         // Polls every 500 ms until ReceiveThread publishes a frame or the time since sendTime
         // exceeds timeoutSeconds * 1000; with timeout 3 and no reply, the first poll after 3000
         // ms sets timedOut.
         while (this.readableBytes <= 0) {
            SystemClock.sleep(500L);
            long now = System.currentTimeMillis();
            CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("curTime::").append(now).toString());
            if (now - this.sendTime > (long)(this.timeoutSeconds * 1000)) {
               CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("超时(curTime - sendTime)>outTime * 1000::").append(now - this.sendTime).append(">").append(this.timeoutSeconds * 1000).toString());
               CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("curTime::").append(now).toString());
               CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("sendTime.in.while::").append(this.sendTime).toString());
               this.timedOut = true;
               break;
            }
         }

         CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("isTimeOut::").append(this.timedOut).toString());
         if (this.timedOut) {
            return new byte[]{48, 55};
         } else {
            // Returns null if the connection drops before the frame can be taken.
            while (this.connected) {
               if (this.readableBytes > 0) {
                  CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("miBufDataSite::").append(this.readableBytes).toString());
                  // The read lock keeps ReceiveThread from publishing a new frame while this copy
                  // and reset run.
                  this.acquireLock((byte)1);
                  byte[] data = new byte[this.readableBytes];

                  for(int index = 0; index < this.readableBytes; ++index) {
                     data[index] = this.receiveBuffer[index];
                  }

                  // Resetting readableBytes to 0 lets ReceiveThread start accumulating again, into
                  // a fresh 3072-byte buffer.
                  this.readableBytes = 0;
                  this.bufferedBytes = 0;
                  this.payloadLength = 0;
                  bufferSize = 3072;
                  this.receiveBuffer = new byte[3072];
                  this.releaseLock((byte)2);
                  CharUtils.logDebugMessage("BlueSocket", "set outTime = 0");
                  // After a delivery the timeout goes back to 0, so a further receiveData needs a
                  // new sendData to wait again.
                  this.timeoutSeconds = 0;
                  return data;
               }

               SystemClock.sleep(100L);
            }

            return null;
         }
      }
   }

   static {
      Executors.newCachedThreadPool();
      // Read once at class load; it chooses the socket type in connect and gates the thread
      // restart in receiveData.
      sdkVersion = Build.VERSION.SDK_INT;
   }
}
