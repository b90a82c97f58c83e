/*
 * Converts ints to and from four-byte big-endian arrays, and maps each byte to one char.
 */
package app.calib;

public final class ByteConverter {

    public static byte[] toBytes(int i) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (i >>> 24);
        bytes[1] = (byte) (i >>> 16);
        bytes[2] = (byte) (i >>>  8);
        bytes[3] = (byte) i;
        return bytes;
    }

    public static int toInt(byte[] bytes) {
        // Masks undo sign extension: byte 0x80 promotes to 0xFFFFFF80, and the mask keeps only its
        // octet.
        return ((bytes[0] << 24) & 0xFF000000)|
                ((bytes[1] << 16) & 0x00FF0000)|
                ((bytes[2] <<  8) & 0x0000FF00)|
                ((bytes[3]      ) & 0x000000FF);
    }

    public static String toAscii(byte[] bytes) {
        char[] c = new char[bytes.length];
        for (int i=0; i<bytes.length; i++) {
            // Negative bytes sign-extend, so -1 becomes char 0xFFFF.
            c[i] = (char)bytes[i];
        }	
        return new String(c,0,bytes.length);
    }
	
}
