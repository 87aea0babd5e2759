/*
 * Reads from one BlueSocket's input stream and assembles the bytes in that socket's receiveBuffer
 * until a whole frame is present, then hands it over by setting readableBytes under the write
 * lock. Buffered data that does not begin with the expected header is discarded. All state lives
 * in the BlueSocket and is reached through its static accessors, the same fields receiveData reads
 * and resets. The thread ends on the first IOException or end of stream, leaving the socket marked
 * disconnected.
 */
package app.bluetooth;

import android.bluetooth.BluetoothSocket;

import app.pos.protocol.CharUtils;
import app.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ReceiveThread extends Thread {
   private BlueSocket socket;
   /**
    * Scratch buffer for one read; a read returns at most 1024 bytes, which is why one 1024-byte
    * growth step of the receive buffer is always enough.
    */
   private byte[] readBuffer = new byte[1024];

   public ReceiveThread(BlueSocket socket) {
      this.socket = socket;
      // Priority 10 is Thread.MAX_PRIORITY.
      this.setPriority(10);
   }

   @Override
   public final void run() {
      // receiving must be true for the loop condition to pass, and leftover frame counters are
      // cleared.
      BlueSocket.setReceiving(this.socket, true);
      BlueSocket.setReadableBytes(this.socket, 0);
      BlueSocket.setBufferedBytes(this.socket, 0);
      BlueSocket.setPayloadLength(this.socket, 0);

      receiveLoop:
      while(BlueSocket.isConnected(this.socket) && BlueSocket.isReceiving(this.socket)) {
         try {
            while(true) {
               CharUtils.logDebugMessage("BlueSocket", "starting receive data...");
               // Blocks until data arrives; a negative length means end of stream and is routed to
               // the same IOException handling.
               int len = BlueSocket.getInputStream(this.socket).read(this.readBuffer, 0, 1024);
               if (len < 0) {
                  throw new IOException("end of stream");
               }
               CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("len::").append(len).append(">>>miBufDataSite::").append(BlueSocket.getReadableBytes(this.socket)).toString());
               // Bytes read while a published frame still waits for receiveData (readableBytes
               // nonzero) are dropped, and the inner loop reads again.
               if (len > 0 && BlueSocket.getReadableBytes(this.socket) == 0) {
                  BlueSocket.setBufferedBytes(this.socket, BlueSocket.getBufferedBytes(this.socket) + len);
                  // Grows the buffer when the new total passes its capacity: with capacity 3072
                  // and 3000 bytes held, a 500-byte read makes 3500, so the 3072 bytes are copied
                  // into a 4096-byte buffer.
                  if (BlueSocket.getBufferedBytes(this.socket) > BlueSocket.getBufferSize()) {
                     byte[] oldBuffer = new byte[BlueSocket.getBufferSize()];
                     System.arraycopy(BlueSocket.getReceiveBuffer(this.socket), 0, oldBuffer, 0, BlueSocket.getBufferSize());
                     BlueSocket.setBufferSize(BlueSocket.getBufferSize() + 1024);
                     BlueSocket.setReceiveBuffer(this.socket, new byte[BlueSocket.getBufferSize()]);
                     System.arraycopy(oldBuffer, 0, BlueSocket.getReceiveBuffer(this.socket), 0, oldBuffer.length);
                  }

                  // The new bytes go right after those already held, at offset bufferedBytes -
                  // len.
                  System.arraycopy(this.readBuffer, 0, BlueSocket.getReceiveBuffer(this.socket), BlueSocket.getBufferedBytes(this.socket) - len, len);
                  // At least 5 bytes are needed before the header is examined.
                  if (BlueSocket.getBufferedBytes(this.socket) < 5) {
                     continue;
                  }

                  int payloadLength = BlueSocket.getPayloadLength(this.socket);
                  if (payloadLength == 0) {
                     // Frame header: 'A' 'F', then a big-endian payload length; a full frame is payload + 6 bytes.
                     byte first = BlueSocket.getReceiveBuffer(this.socket)[0];
                     byte second = BlueSocket.getReceiveBuffer(this.socket)[1];
                     if ((char)((char)first & 255) == 'A' && (char)((char)second & 255) == 'F') {
                        byte lenHigh = BlueSocket.getReceiveBuffer(this.socket)[2];
                        byte lenLow = BlueSocket.getReceiveBuffer(this.socket)[3];
                        CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("lenH::").append((int)(char)((char)lenHigh & 255)).append(">>>lenL::").append((int)(char)((char)lenLow & 255)).toString());
                        BlueSocket owner = this.socket;
                        // Length bytes 0x01 0x02 give 0x02 + (0x01 << 8) = 258, so the frame is
                        // complete at 264 bytes.
                        BlueSocket.setPayloadLength(owner, (char)((char)lenLow & 255) + ((char)((char)lenHigh & 255) << 8));
                        CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("dataLen::").append(BlueSocket.getPayloadLength(this.socket)).toString());
                        if (BlueSocket.getBufferedBytes(this.socket) >= BlueSocket.getPayloadLength(this.socket) + 6) {
                           BlueSocket.setHeaderParsed(this.socket, true);
                        } else {
                           BlueSocket.setHeaderParsed(this.socket, false);
                        }
                     } else {
                        // Resetting the counts throws the buffer away; the next read starts over
                        // at offset 0.
                        BlueSocket.setPayloadLength(this.socket, 0);
                        BlueSocket.setBufferedBytes(this.socket, 0);
                     }
                  }

                  // Publishes when the frame completed in the same read as its header, or on a
                  // later read once bufferedBytes reaches payload + 6; otherwise it keeps reading.
                  if (BlueSocket.isHeaderParsed(this.socket)) {
                     BlueSocket.setHeaderParsed(this.socket, false);
                  } else {
                     if (BlueSocket.getPayloadLength(this.socket) == 0) {
                        continue;
                     }

                     if (BlueSocket.getBufferedBytes(this.socket) < BlueSocket.getPayloadLength(this.socket) + 6) {
                        continue;
                     }

                     BlueSocket.setPayloadLength(this.socket, 0);
                  }

                  // Under the write lock, everything buffered, including any bytes past the frame
                  // end, becomes readableBytes for receiveData, and the assembly counters go back
                  // to 0.
                  BlueSocket.acquireWriteLock(this.socket, (byte)3);
                  BlueSocket.setTotalReceived(this.socket, BlueSocket.getTotalReceived(this.socket) + (long)BlueSocket.getBufferedBytes(this.socket));
                  if (BlueSocket.getReceiveBuffer(this.socket) != null) {
                     CharUtils.logDebugMessage("BlueSocket", LogHelper.newBuilder("iReadCnt::").append(BlueSocket.getBufferedBytes(this.socket)).toString());
                     BlueSocket.setReadableBytes(this.socket, BlueSocket.getBufferedBytes(this.socket));
                     BlueSocket.setBufferedBytes(this.socket, 0);
                     BlueSocket.setPayloadLength(this.socket, 0);
                     BlueSocket.releaseWriteLock(this.socket, (byte)4);
                  }
                  // Rechecks connected and receiving before the next read.
                  continue receiveLoop;
               }
            }
         } catch (IOException e) {
            CharUtils.logError("BlueSocket", LogHelper.newBuilder("IOException e").append(e.toString()).toString());
            // Both branches drop the streams and socket and mark the socket neither connected nor
            // receiving, so sendData returns -2 until connect is called again.
            if (BlueSocket.getListener(this.socket) == null || BlueSocket.isClosing(this.socket)) {
               BlueSocket.clearInputStream(this.socket, (InputStream)null);
               BlueSocket.clearOutputStream(this.socket, (OutputStream)null);
               BlueSocket.clearSocket(this.socket, (BluetoothSocket)null);
               BlueSocket.setConnected(this.socket, false);
               BlueSocket.setReceiving(this.socket, false);
               return;
            }

            BlueSocket.getListener(this.socket);
            BlueSocket.clearInputStream(this.socket, (InputStream)null);
            BlueSocket.clearOutputStream(this.socket, (OutputStream)null);
            BlueSocket.clearSocket(this.socket, (BluetoothSocket)null);
            BlueSocket.setConnected(this.socket, false);
            BlueSocket.setReceiving(this.socket, false);
         }

         // Reached only after an IOException, ending the thread; reading again needs a new
         // ReceiveThread.
         return;
      }

   }
}
