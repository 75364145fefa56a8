/*
 * Converts between hex text, byte arrays, ints and shorts, and turns byte arrays into text, for
 * the record and cipher code in this package. Every multi-byte conversion here is big-endian, so
 * callers that store values low byte first swap the bytes themselves.
 */
package drarorix;

public final class ByteCodec {

	/**
	 * Expects an uppercase hex string. Each two characters make one byte, high nibble first, so
	 * "1F" gives 0x1F; an odd final character is ignored.
	 */
	public final byte[] hexToBytes(String hex){
		byte[] result = new byte[hex.length() / 2];
		char[] hexChars = hex.toCharArray();
		for (int n = 0; n < result.length; n++) {
			int index = n << 1;
			char c1 = hexChars[index];
			byte b1 = hexDigitValue(c1);
			c1 = hexChars[index + 1];
			byte b2 = hexDigitValue(c1);
			result[n] = (byte) ((b1 << 4) | b2);
		}
		return result;
	}
	
	/**
	 * Big-endian: index 3 takes shift 0, so 0x01020304 becomes {1, 2, 3, 4}.
	 */
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		for (int i = 4-1; i >=0; i--) {
			bytes[i] = (byte) (value >>> (4-1 - i) * 8);
		}
		return bytes;
	}
	
	/**
	 * Zero bytes are skipped rather than ending the text, so {'1', 0, '2'} gives "12".
	 */
	public static String bytesToString(byte[] bytearray){
		String Result = "";
		for (int i = 0; i < bytearray.length; i++) { 
			if(bytearray[i] != 0){
				Result = Result + (char) bytearray[i];
			}
		}
		return Result;
	}
	public static int bytesToInt(byte[] array) {
		return ((array[0]) << 24) + ((array[1] & 0xff) << 16)
				+ ((array[2] & 0xff) << 8) + (array[3] & 0xff);
	}

	public static byte[] shortToBytes(short value) {
		byte[] bytes = new byte[2];
		for (int i = 2-1; i >=0; i--) {
			bytes[i] = (byte) (value >>> (2-1 - i) * 8);
		}
		return bytes;
	}

	/**
	 * The result is sign-extended from array[0], so {0xFF, 0xFF} gives -1, not 65535.
	 */
	public static int bytesToShort(byte[] array) {
		return ((array[0]) << 8) + (array[1] & 0xff);
	}

	private static byte hexDigitValue(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * Each byte becomes two uppercase digits; 0x0A yields "a" from toHexString, which is padded to
	 * "0A".
	 */
	public static String bytesToHex(byte[] bytes) {
		StringBuffer stringbuffer;
		stringbuffer = new StringBuffer(bytes.length);
		for (int h = 0; h < bytes.length; h++) {			
			int i = 255 & bytes[h];
			String s = Integer.toHexString(i);
			
			if (s.length() < 2){
				stringbuffer.append(0);
			}
			stringbuffer.append(s.toUpperCase());
		}
		return stringbuffer.toString();
	}
}
