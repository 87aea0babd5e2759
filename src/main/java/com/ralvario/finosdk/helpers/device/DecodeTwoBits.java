/*
 * Maps bits 4 and 5 of a byte (mask 0x30) to one output byte: 0 gives 0, 1 gives 64, 2 gives 0x80
 * (-128 signed) and 3 gives 32.
 */
package com.ralvario.finosdk.helpers.device;

public class DecodeTwoBits {

    public byte decodeTwoBits(byte b) {
        byte ms = (byte) ((b & 0x30) >> 4);
        int retVal = 0;
        switch (ms) {
            case 0:
                retVal = 0;
                break;
            case 1:
                retVal = 64;
                break;
            case 2:
                retVal = 0x80;
                break;
            case 3:
                retVal = 32;
                break;
        }
        return (byte) retVal;
    }
}
