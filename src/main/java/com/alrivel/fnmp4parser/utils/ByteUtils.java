/*
 * Turns a slice of a byte array into an int or a float in a chosen byte order; the public methods
 * copy the slice and hand it to the private decoders.
 */
package com.alrivel.fnmp4parser.utils;

import java.nio.ByteOrder;
import java.util.Arrays;

public class ByteUtils {

    /**
     * Masks off sign extension, so byte -1 gives 255.
     */
    private static int unsignedByte(byte b) {
        return b & (0xFF);
    }

    /**
     * Big-endian reads from the last byte, which supplies the lowest 8 bits: {0x01, 0x02} gives
     * 258 big-endian and 513 little-endian. An empty array gives 0.
     */
    private static int decodeUnsigned(byte[] ba, ByteOrder bo) {
        int ret = 0;

        for (int i = 0; i < ba.length; ++i) {
            int value = bo == ByteOrder.BIG_ENDIAN ?
                    unsignedByte(ba[ba.length - 1 - i]) :
                    unsignedByte(ba[i]);

            // A 4-byte value of 0x80000000 or more keeps its full 32-bit pattern in the int result.
            ret = (int) (ret + ((long) value << (8 * i)));
        }

        return ret;
    }

    private static float decodeFloat(byte[] ba, ByteOrder bo) {
        return decodeFloatBits(ba, bo);
    }

    public static float bytesToFloat(byte[] array, int offset, int length, ByteOrder byteOrder){
        return decodeFloat(Arrays.copyOfRange(array, offset, offset + length), byteOrder);
    }

    public static int bytesToInt(byte[] array, int offset, int length, ByteOrder byteOrder){
        return decodeUnsigned(Arrays.copyOfRange(array, offset, offset + length), byteOrder);
    }

    /**
     * Joins four bytes into a 32-bit IEEE pattern; later bytes are ignored and fewer than four
     * throw. The masks never clear a bit already set. Big-endian {0x3F, 0x80, 0, 0} gives 1.0f.
     */
    private static float decodeFloatBits(byte[] ba, ByteOrder bo) {
        long bits = 0;
        bits |= ((ba[bo == ByteOrder.BIG_ENDIAN ? 3 : 0] & 0xFF) << 0);
        bits &= 0xffff;
        bits |= ((ba[bo == ByteOrder.BIG_ENDIAN ? 2 : 1] & 0xFF) << 8);
        bits &= 0xffffff;
        bits |= ((ba[bo == ByteOrder.BIG_ENDIAN ? 1 : 2] & 0xFF) << 16);
        bits &= 0xffffffff;
        bits |= ((long) (ba[bo == ByteOrder.BIG_ENDIAN ? 0 : 3] & 0xFF) << 24);

        return Float.intBitsToFloat((int) bits);
    }
}
