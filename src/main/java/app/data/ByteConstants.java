/*
 * Holds one shared public array of sixteen fixed byte values for other code to read.
 */
package app.data;

public final class ByteConstants {

    /**
     * The (byte) casts are needed because literals above 0x7F exceed Java's signed byte range.
     */
    public static final byte[] rawBytes = new byte[]{
            (byte)0x77, (byte)0xA4, (byte)0xED, (byte)0xEE,
            (byte)0x51, (byte)0x9A, (byte)0x01, (byte)0xC8,
            (byte)0x9C, (byte)0x88, (byte)0xEF, (byte)0xC0,
            (byte)0xAC, (byte)0xB7, (byte)0x91, (byte)0x00
    };
}
