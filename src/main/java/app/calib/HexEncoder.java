/*
 * Renders bytes as lowercase two-digit hex.
 */
package app.calib;

public final class HexEncoder {

    public static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		// Empty input yields null, not an empty string.
		if (bytes.length<=0) return null;
		String hexString;
		for (byte b : bytes) {
		    hexString = Integer.toHexString(0x00FF & b);
		    // Pads single digits, so 0x0A becomes "0a".
		    if (hexString.length()<2) sb.append(0);
		    sb.append(hexString);
		}
	    return sb.toString();
    }	
	
}
