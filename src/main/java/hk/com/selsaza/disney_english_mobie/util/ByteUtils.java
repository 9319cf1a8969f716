package hk.com.selsaza.disney_english_mobie.util;

/**
 * Big-endian conversions, used for the data files and for the codes the pen sends.
 */
public class ByteUtils {

    public static int byteArrayToInt(byte[] b) {
        return (int) toLong(b, 4);
    }

    public static short byteArrayToShort(byte[] b) {
        return (short) toLong(b, 2);
    }

    public static long byteArrayToLong(byte[] b) {
        return toLong(b, 8);
    }

    private static long toLong(byte[] b, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (b[i] & 0xFF);
        }
        return value;
    }
}
