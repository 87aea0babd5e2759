/*
 * Declares a byte-level communication link: check connection, send bytes, receive a requested
 * length, reset.
 */
package pax.ecr.protocol.icomm;

public interface IProtoComm {
    public boolean isConnected();
    public void send(byte[] buffer);
    public byte[] recv(int len);
    public void reset();
}
