/*
 * Holds process-wide values as public static fields: flags, small integer codes, status values,
 * short byte sequences and two 256-entry byte tables. Nothing in the class reads or writes these
 * fields. They are global state shared by other code. Every field except sboxForward and
 * sboxInverse is non-final, so any class can reassign it at run time, and every other class sees
 * the change at once.
 */
package com.ralvario.finosdk.helpers;

public class Constants {
    /**
     * Java bytes are signed and range from -128 to 127, so positive literals like these are stored
     * as written.
     */
    public static byte byteValue11 = 21;
    public static byte byteValue12 = 32;

    public static boolean booleanValue76 = false;
    public static boolean booleanValue94 = false;

    public static int statusSuccess = 0;

    /**
     * Negative byte literals are the signed form of values above 0x7F. For example, -62 is 256 -
     * 62 = 194 = 0xC2 when read with b & 0xFF.
     */
    public static byte byteValue1 = -62;
    public static byte byteValue2 = -61;
    public static byte byteValue3 = -57;
    public static byte byteValue4 = -58;
    public static byte byteValue5 = -60;
    public static byte byteValue6 = -55;
    public static byte byteValue7 = -118;
    /**
     * byteValue7 and byteValue8 hold the same value, -118 (0x8A). Code that tells them apart by
     * value cannot do so.
     */
    public static byte byteValue8 = -118;
    public static byte byteValue9 = -117;
    public static byte byteValue10 = -116;
    /**
     * statusUnset and stateNotFound are both -1, and lastStatus also starts at -1. A check against
     * -1 cannot tell which of these constants was meant.
     */
    public static int statusUnset = -1;
    /**
     * stateZero to stateFifteen are plain ints equal to their names, 0 through 15. Because they
     * are not final, they are not compile-time constants and cannot be used as switch case labels.
     */
    public static int stateZero = 0;
    public static int stateOne = 1;
    public static int stateTwo = 2;
    public static int stateThree = 3;
    public static int stateFour = 4;
    public static int stateFive = 5;
    public static int stateSix = 6;
    public static int stateSeven = 7;
    public static int stateEight = 8;
    public static int stateNine = 9;
    public static int stateTen = 10;
    public static int stateEleven = 11;
    public static int stateTwelve = 12;
    public static int stateThirteen = 13;
    public static int stateFourteen = 14;
    public static int stateFifteen = 15;
    public static int stateNotFound = -1;

    /**
     * The three event codes are consecutive, 1501 to 1503.
     */
    public static int eventCodeFirst = 1501;
    public static int eventCodeSecond = 1502;
    public static int eventCodeThird = 1503;
    public static String textValue1 = "";
    public static String textValue2 = "";

    /**
     * countValue has no initializer, so it starts at the int default, 0.
     */
    public static int countValue;
    public static int levelOne = 1;
    public static int levelTwo = 2;
    public static int levelThree = 3;
    public static int levelFour = 4;
    /**
     * Two-byte command codes are separate array objects. Their contents can be changed by any
     * holder of the reference, and the change affects every later reader.
     */
    public static byte[] cmdCode127 = {127, 1};
    public static int cmdLength6983 = 6983;

    public static byte[] cmdCode47 = {47, 1};
    public static int cmdLength375 = 375;
    /**
     * Three-byte sequences. A negative middle byte is the signed form of a high value:
     * cmdFrame0Bb10 holds {0, -69, 16}, which is 0x00 0xBB 0x10 because -69 + 256 = 187 = 0xBB.
     */
    public static byte[] cmdFrame0040 = {0, 0, 40};
    public static byte[] cmdFrame0Bb10 = {0, -69, 16};
    public static byte[] cmdFrame00Cb02 = {0, -53, 2};
    public static byte[] cmdFrame00Ad05 = {0, -83, 5};
    /**
     * cmdCode17, cmdCode47Seventeen and cmdCode47Seventeen2 all hold {47, 17}. They are distinct
     * arrays, so == between them is false and only Arrays.equals finds them equal.
     */
    public static byte[] cmdCode17 = {47, 17};
    public static byte[] cmdCode18 = {47, 18};
    public static byte[] cmdCode19 = {47, 19};
    public static byte[] cmdCode20 = {47, 20};

    public static byte[] cmdCode21 = {47, 21};
    public static byte[] cmdCode22 = {47, 22};
    public static byte[] cmdCode23 = {47, 23};
    public static byte[] cmdCode24 = {47, 24};
    public static byte[] cmdCode25 = {47, 25};
    public static byte[] cmdCode32 = {47, 32};
    public static byte[] cmdCode81 = {47, 81};
    public static byte[] cmdCode82 = {47, 82};
    public static byte[] cmdCode83 = {47, 83};
    public static byte[] cmdCode84 = {47, 84};
    public static int cmdId514 = 514;
    public static byte[] frameA001 = {0, 0, 1};
    public static byte[] frameA011 = {0, 1, 1};
    public static byte[] frameA027f = {0, 2, 127};
    public static byte[] frameA0817f = {0, -127, -128};

    /**
     * cmdCode47Alt has the same contents as cmdCode47 but is a different array object. Writing
     * into one does not change the other.
     */
    public static byte[] cmdCode47Alt = {47, 1};

    public static boolean flagOne = false;
    public static boolean flagTwo = false;

    public static int cmdId542 = 542;
    public static byte[] frame0008 = {0, 0, 8};
    public static byte[] frame0828 = {0, 8, 40};
    public static byte[] frame3028 = {0, 48, 40};
    public static byte[] frame5808 = {0, 88, 8};
    public static byte[] frame6003 = {0, 96, 3};
    public static byte[] frame6314 = {0, 99, 20};
    public static byte[] frame7701 = {0, 119, 1};
    public static byte[] frame7801 = {0, 120, 1};
    public static byte[] frame790F = {0, 121, 15};
    /**
     * frame880F holds {0, -120, 15}, which reads as 0x00 0x88 0x0F once -120 is taken as 136.
     */
    public static byte[] frame880F = {0, -120, 15};
    public static byte[] frame970F = {0, -105, 15};
    public static byte[] frameA014 = {0, -90, 20};
    public static byte[] frameBA14 = {0, -70, 20};
    public static byte[] frameCE14 = {0, -50, 20};
    public static byte[] frameE214 = {0, -30, 20};
    public static byte[] frameF60F = {0, -10, 15};
    /**
     * From here the first byte is 1 rather than 0, for example frame0106 holds {1, 5, 6}.
     */
    public static byte[] frame0106 = {1, 5, 6};
    public static byte[] frame010E = {1, 11, 14};
    public static byte[] frame190C = {1, 25, 12};
    public static byte[] frame2514 = {1, 37, 20};
    public static byte[] frame3914 = {1, 57, 20};
    public static byte[] frame4D14 = {1, 77, 20};
    public static byte[] frame6114 = {1, 97, 20};
    public static byte[] frame750F = {1, 117, 15};
    public static byte[] frame8406 = {1, -124, 6};
    public static byte[] frame8A0E = {1, -118, 14};
    public static byte[] frame9803 = {1, -104, 3};
    public static byte[] frame9B03 = {1, -101, 3};
    public static byte[] frame9E03 = {1, -98, 3};
    public static byte[] frameA13C = {1, -95, 60};
    public static byte[] frameDD0F = {1, -35, 15};
    public static byte[] frameEC32 = {1, -20, 50};
    public static boolean booleanValue133 = false;
    public static byte[] cmdCode47Seven = {47, 7};
    public static int cmdId151 = 151;
    public static byte[] frame0010 = {0, 0, 16};
    public static byte[] frame1010 = {0, 16, 16};
    public static byte[] frame2F01 = {0, 47, 1};
    public static byte[] frame2604 = {0, 38, 4};
    public static byte[] frame2A05 = {0, 42, 5};
    public static byte[] frame8E04 = {0, -114, 4};
    public static byte[] frame7901 = {0, 121, 1};
    public static byte[] cmdCode47Six = {47, 6};
    public static int cmdId300 = 300;
    /**
     * frame0414 is the only sequence here whose first byte is 2.
     */
    public static byte[] frame0414 = {2, 4, 20};
    public static byte[] cmdCode47Seventeen = {47, 17};
    public static int cmdId197 = 197;
    public static byte[] frame0613 = {0, 6, 19};
    public static byte[] frame9102 = {0, -111, 2};
    public static byte[] cmdCode47Seventeen2 = {47, 17};
    public static int cmdId630 = 630;
    public static byte[] frame023F = {1, 2, 63};
    /**
     * frame00A40002 is five bytes long. frameD6, frameDC, frameB0 and frameB2 below are two bytes
     * each, with a zero first byte.
     */
    public static byte[] frame00A40002 = {0, -92, 0, 0, 2};
    public static byte[] frameD6 = {0, -42};
    public static byte[] frameDC = {0, -36};
    public static byte[] frameB0 = {0, -80};
    public static byte[] frameB2 = {0, -78};

    public static String textValue3 = "";
    /**
     * errorMessages is a fixed array of 10 slots, each null until assigned. Index 10 or above
     * throws ArrayIndexOutOfBoundsException.
     */
    public static String[] errorMessages = new String[10];

    /**
     * errorCount starts at zero and is a plain static int. Updates from several threads at once
     * are not atomic.
     */
    public static int errorCount = 0;
    public static String textValue4 = "";
    /**
     * retryLimit is 4 and lastStatus starts at -1. Both can be reassigned by any class.
     */
    public static int retryLimit = 4;
    public static int lastStatus = -1;
    public static boolean enabledFlag = true;

    /**
     * initCommandBytes holds 27 bytes: 4 in the first row, 8 in the second, 8 in the third and 7
     * in the last. The field is not final, so the whole array can be replaced as well as edited.
     */
    public static byte[] initCommandBytes = new byte[]{
            0x21, 0x18, 0x00, 0x00,
            0x00, 0x00, 0x66, 0x01, 0x01, 0x00, (byte) 0xFF, 0x34,
            0x04, 0x00, (byte) 0xC1, 0x00, 0x00, 0x00, 0x3D, 0x06,
            0x00, 0x00, 0x3E, 0x02, 0x00, 0x3C, 0x00
    };

    /**
     * sboxForward has 32 rows of 8, which makes 256 entries, one per index 0 to 255. Declaring it
     * final only fixes the reference: its elements can still be written. A signed byte used as an
     * index must be masked with & 0xFF first, because (byte) 0xC2 is -62, and a negative index
     * throws.
     */
    public static final byte[] sboxForward = new byte[]{
            0x00, 0x21, 0x42, 0x63, (byte) 0x84, (byte) 0xA5, (byte) 0xC6, (byte) 0xE7,
            0x08, 0x29, 0x4A, 0x6B, (byte) 0x8C, (byte) 0xAD, (byte) 0xCE, (byte) 0xEF,
            0x31, 0x10, 0x73, 0x52, (byte) 0xB5, (byte) 0x94, (byte) 0xF7, (byte) 0xD6,
            0x39, 0x18, 0x7B, 0x5A, (byte) 0xBD, (byte) 0x9C, (byte) 0xFF, (byte) 0xDE,
            0x62, 0x43, 0x20, 0x01, (byte) 0xE6, (byte) 0xC7, (byte) 0xA4, (byte) 0x85,
            0x6A, 0x4B, 0x28, 0x09, (byte) 0xEE, (byte) 0xCF, (byte) 0xAC, (byte) 0x8D,
            0x53, 0x72, 0x11, 0x30, (byte) 0xD7, (byte) 0xF6, (byte) 0x95, (byte) 0xB4,
            0x5B, 0x7A, 0x19, 0x38, (byte) 0xDF, (byte) 0xFE, (byte) 0x9D, (byte) 0xBC,
            (byte) 0xC4, (byte) 0xE5, (byte) 0x86, (byte) 0xA7, 0x40, 0x61, 0x02, 0x23,
            (byte) 0xCC, (byte) 0xED, (byte) 0x8E, (byte) 0xAF, 0x48, 0x69, 0x0A, 0x2B,
            (byte) 0xF5, (byte) 0xD4, (byte) 0xB7, (byte) 0x96, 0x71, 0x50, 0x33, 0x12,
            (byte) 0xFD, (byte) 0xDC, (byte) 0xBF, (byte) 0x9E, 0x79, 0x58, 0x3B, 0x1A,
            (byte) 0xA6, (byte) 0x87, (byte) 0xE4, (byte) 0xC5, 0x22, 0x03, 0x60, 0x41,
            (byte) 0xAE, (byte) 0x8F, (byte) 0xEC, (byte) 0xCD, 0x2A, 0x0B, 0x68, 0x49,
            (byte) 0x97, (byte) 0xB6, (byte) 0xD5, (byte) 0xF4, 0x13, 0x32, 0x51, 0x70,
            (byte) 0x9F, (byte) 0xBE, (byte) 0xDD, (byte) 0xFC, 0x1B, 0x3A, 0x59, 0x78,
            (byte) 0x88, (byte) 0xA9, (byte) 0xCA, (byte) 0xEB, 0x0C, 0x2D, 0x4E, 0x6F,
            (byte) 0x80, (byte) 0xA1, (byte) 0xC2, (byte) 0xE3, 0x04, 0x25, 0x46, 0x67,
            (byte) 0xB9, (byte) 0x98, (byte) 0xFB, (byte) 0xDA, 0x3D, 0x1C, 0x7F, 0x5E,
            (byte) 0xB1, (byte) 0x90, (byte) 0xF3, (byte) 0xD2, 0x35, 0x14, 0x77, 0x56,
            (byte) 0xEA, (byte) 0xCB, (byte) 0xA8, (byte) 0x89, 0x6E, 0x4F, 0x2C, 0x0D,
            (byte) 0xE2, (byte) 0xC3, (byte) 0xA0, (byte) 0x81, 0x66, 0x47, 0x24, 0x05,
            (byte) 0xDB, (byte) 0xFA, (byte) 0x99, (byte) 0xB8, 0x5F, 0x7E, 0x1D, 0x3C,
            (byte) 0xD3, (byte) 0xF2, (byte) 0x91, (byte) 0xB0, 0x57, 0x76, 0x15, 0x34,
            0x4C, 0x6D, 0x0E, 0x2F, (byte) 0xC8, (byte) 0xE9, (byte) 0x8A, (byte) 0xAB,
            0x44, 0x65, 0x06, 0x27, (byte) 0xC0, (byte) 0xE1, (byte) 0x82, (byte) 0xA3,
            0x7D, 0x5C, 0x3F, 0x1E, (byte) 0xF9, (byte) 0xD8, (byte) 0xBB, (byte) 0x9A,
            0x75, 0x54, 0x37, 0x16, (byte) 0xF1, (byte) 0xD0, (byte) 0xB3, (byte) 0x92,
            0x2E, 0x0F, 0x6C, 0x4D, (byte) 0xAA, (byte) 0x8B, (byte) 0xE8, (byte) 0xC9,
            0x26, 0x07, 0x64, 0x45, (byte) 0xA2, (byte) 0x83, (byte) 0xE0, (byte) 0xC1,
            0x1F, 0x3E, 0x5D, 0x7C, (byte) 0x9B, (byte) 0xBA, (byte) 0xD9, (byte) 0xF8,
            0x17, 0x36, 0x55, 0x74, (byte) 0x93, (byte) 0xB2, (byte) 0xD1, (byte) 0xF0
    };

    /**
     * sboxInverse also has 256 entries, with the same final-reference rule and the same 0 to 255
     * index range as sboxForward.
     */
    public static final byte[] sboxInverse = new byte[]{
            0x00, 0x10, 0x20, 0x30, 0x40, 0x50, 0x60, 0x70,
            (byte) 0x81, (byte) 0x91, (byte) 0xA1, (byte) 0xB1, (byte) 0xC1, (byte) 0xD1, (byte) 0xE1, (byte) 0xF1,
            0x12, 0x02, 0x32, 0x22, 0x52, 0x42, 0x72, 0x62,
            (byte) 0x93, (byte) 0x83, (byte) 0xB3, (byte) 0xA3, (byte) 0xD3, (byte) 0xC3, (byte) 0xF3, (byte) 0xE3,
            0x24, 0x34, 0x04, 0x14, 0x64, 0x74, 0x44, 0x54,
            (byte) 0xA5, (byte) 0xB5, (byte) 0x85, (byte) 0x95, (byte) 0xE5, (byte) 0xF5, (byte) 0xC5, (byte) 0xD5,
            0x36, 0x26, 0x16, 0x06, 0x76, 0x66, 0x56, 0x46,
            (byte) 0xB7, (byte) 0xA7, (byte) 0x97, (byte) 0x87, (byte) 0xF7, (byte) 0xE7, (byte) 0xD7, (byte) 0xC7,
            0x48, 0x58, 0x68, 0x78, 0x08, 0x18, 0x28, 0x38,
            (byte) 0xC9, (byte) 0xD9, (byte) 0xE9, (byte) 0xF9, (byte) 0x89, (byte) 0x99, (byte) 0xA9, (byte) 0xB9,
            0x5A, 0x4A, 0x7A, 0x6A, 0x1A, 0x0A, 0x3A, 0x2A,
            (byte) 0xDB, (byte) 0xCB, (byte) 0xFB, (byte) 0xEB, (byte) 0x9B, (byte) 0x8B, (byte) 0xBB, (byte) 0xAB,
            0x6C, 0x7C, 0x4C, 0x5C, 0x2C, 0x3C, 0x0C, 0x1C,
            (byte) 0xED, (byte) 0xFD, (byte) 0xCD, (byte) 0xDD, (byte) 0xAD, (byte) 0xBD, (byte) 0x8D, (byte) 0x9D,
            0x7E, 0x6E, 0x5E, 0x4E, 0x3E, 0x2E, 0x1E, 0x0E,
            (byte) 0xFF, (byte) 0xEF, (byte) 0xDF, (byte) 0xCF, (byte) 0xBF, (byte) 0xAF, (byte) 0x9F, (byte) 0x8F,
            (byte) 0x91, (byte) 0x81, (byte) 0xB1, (byte) 0xA1, (byte) 0xD1, (byte) 0xC1, (byte) 0xF1, (byte) 0xE1,
            0x10, 0x00, 0x30, 0x20, 0x50, 0x40, 0x70, 0x60,
            (byte) 0x83, (byte) 0x93, (byte) 0xA3, (byte) 0xB3, (byte) 0xC3, (byte) 0xD3, (byte) 0xE3, (byte) 0xF3,
            0x02, 0x12, 0x22, 0x32, 0x42, 0x52, 0x62, 0x72,
            (byte) 0xB5, (byte) 0xA5, (byte) 0x95, (byte) 0x85, (byte) 0xF5, (byte) 0xE5, (byte) 0xD5, (byte) 0xC5,
            0x34, 0x24, 0x14, 0x04, 0x74, 0x64, 0x54, 0x44,
            (byte) 0xA7, (byte) 0xB7, (byte) 0x87, (byte) 0x97, (byte) 0xE7, (byte) 0xF7, (byte) 0xC7, (byte) 0xD7,
            0x26, 0x36, 0x06, 0x16, 0x66, 0x76, 0x46, 0x56,
            (byte) 0xD9, (byte) 0xC9, (byte) 0xF9, (byte) 0xE9, (byte) 0x99, (byte) 0x89, (byte) 0xB9, (byte) 0xA9,
            0x58, 0x48, 0x78, 0x68, 0x18, 0x08, 0x38, 0x28,
            (byte) 0xCB, (byte) 0xDB, (byte) 0xEB, (byte) 0xFB, (byte) 0x8B, (byte) 0x9B, (byte) 0xAB, (byte) 0xBB,
            0x4A, 0x5A, 0x6A, 0x7A, 0x0A, 0x1A, 0x2A, 0x3A,
            (byte) 0xFD, (byte) 0xED, (byte) 0xDD, (byte) 0xCD, (byte) 0xBD, (byte) 0xAD, (byte) 0x9D, (byte) 0x8D,
            0x7C, 0x6C, 0x5C, 0x4C, 0x3C, 0x2C, 0x1C, 0x0C,
            (byte) 0xEF, (byte) 0xFF, (byte) 0xCF, (byte) 0xDF, (byte) 0xAF, (byte) 0xBF, (byte) 0x8F, (byte) 0x9F,
            0x6E, 0x7E, 0x4E, 0x5E, 0x2E, 0x3E, 0x0E, 0x1E
    };
}
