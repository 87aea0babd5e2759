package ValdaTor.Driver;

/**
 * Byte sizes of the Java primitive types.
 */
public class TypeSize {
    public static final int INT_SIZE = 4;
    public static final int LONG_SIZE = 8;
}
