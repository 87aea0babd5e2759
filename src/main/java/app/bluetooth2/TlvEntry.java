package app.bluetooth2;

/**
 * One BER-TLV element: a one- or two-byte tag, the value length in bytes and the value as hex.
 */
public class TlvEntry {
    public int tagLength;
    public char tag;
    public char tag2;
    public int length;
    public String value;
}
