package ValdaTor.Driver;

public class ByteUtils {

	/**
	 * Each flag is a distinct bit, so they can be combined with |.
	 */
	public static int FLAG_ONE = 0x00000001; // int32
	public static int FLAG_TWO = 0x00000002; // int32
	public static int FLAG_FOUR = 0x00000004; // int32
	public static int FLAG_EIGHT = 0x00000008; // int32

	public static int DEFAULT_LENGTH = 4;

	// Big-endian: the first byte is the most significant one.
	
	public static short bytesToShort(byte[] bytes) {
		short retvalue = 0;
		// Null or any length but two returns 0, same as {0, 0}.
		if ( bytes != null && bytes.length == 2 ) {
			retvalue = (short) (((bytes[0] & 0xFF) << 8) // MSB
					| (bytes[1] & 0xFF)); // LSB
		}
		return retvalue;
	}
	
	public static int bytesToInt(byte[] bytes) {
		int retvalue = 0;
		// Null or any length but four returns 0; a first byte of 0x80 or above gives a negative
		// result.
		if ( bytes != null && bytes.length == 4 ) {
			retvalue |= ((bytes[0] & 0xFF) << 24); // MSB
			retvalue |= ((bytes[1] & 0xFF) << 16);
			retvalue |= ((bytes[2] & 0xFF) << 8);
			retvalue |= (bytes[3] & 0xFF); // LSB
		}
		return retvalue;
	}
	
}
