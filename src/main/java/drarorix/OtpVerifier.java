/*
 * Checks a one-time code against an encrypted record string and, on a match, returns the record
 * re-encoded with the matched counter. verify has verifyInput check the MAC, has decodeRecord
 * decrypt the 120-byte block into an OtpRecord, and tries the code over a window of counters.
 * encodeRecord then builds a new string that verifyInput would accept. Results are "-1" for null
 * input or a bad MAC, "0" for no match or unsupported settings, "-99" from the window check, or
 * the new record.
 */
package drarorix;

public final class OtpVerifier {
	
	public OtpVerifier() {
	}

	// Record layout: 20-char prefix, 32-char MD5 check value, 240 hex chars of encrypted data, "=="
	private static OtpRecord decodeRecord(String record) {
		// Returns null only for null input or a length other than 294. verify calls this only
		// after verifyInput has accepted a 294-character string.
		OtpRecord result = null;
		if (record == null)
			return result;
		int len = record.length();
		if (len != 294)
			return result;
		// The 240 hex digits become 120 bytes, which is 15 eight-byte cipher blocks.
		String hex = record.substring(52, len - 2);
		TeaCipher decrypter = new TeaCipher();
		ByteCodec codec = new ByteCodec();
		byte[] bytes = decrypter.decrypt(codec.hexToBytes(hex));
		result = new OtpRecord();
		byte[] temp = new byte[2];
		byte[] templ = new byte[4];
		int i;
		int offset = 0;
		// Two-byte fields are stored low byte first, so the bytes are swapped into bytesToShort's
		// order; {0x10, 0x00} gives a length of 16.
		temp[0] = bytes[1];
		temp[1] = bytes[0];
		short l = (short) codec.bytesToShort(temp);
		result.dataLength = l;
		// dataLength must not exceed 50, the size of data.
		for (i = 0; l > i; i++)
			result.data[i] = bytes[i + 2];

		// The fixed fields start at byte 52: checksum 52–53, version to flags 54–58, timestamp
		// 59–62, drift 63, lastCounter 64–67, attempts to status 68–71, window 72–75, and tail
		// 76–119.
		offset += 52;
		temp[0] = bytes[offset + 1];
		temp[1] = bytes[offset + 0];

		l = (short) codec.bytesToShort(temp);
		result.checksum = l;

		result.version = bytes[offset + 2];
		result.digits = bytes[offset + 3];
		result.algorithm = bytes[offset + 4];

		result.keyLength = bytes[offset + 5];
		result.flags = bytes[offset + 6];

		// Four-byte fields are also low byte first. bytesToInt returns a signed int, so a stored
		// value of 2^31 or more becomes negative when widened to long.
		templ[0] = bytes[offset + 10];
		templ[1] = bytes[offset + 9];
		templ[2] = bytes[offset + 8];
		templ[3] = bytes[offset + 7];
		result.timestamp = codec.bytesToInt(templ);

		result.drift = bytes[offset + 11];

		templ[0] = bytes[offset + 15];
		templ[1] = bytes[offset + 14];
		templ[2] = bytes[offset + 13];
		templ[3] = bytes[offset + 12];
		result.lastCounter = codec.bytesToInt(templ);

		result.attempts = bytes[offset + 16];
		result.mode = bytes[offset + 17];
		result.timeStep = bytes[offset + 18];
		result.status = bytes[offset + 19];

		templ[0] = bytes[offset + 23];
		templ[1] = bytes[offset + 22];
		templ[2] = bytes[offset + 21];
		templ[3] = bytes[offset + 20];
		result.window = codec.bytesToInt(templ);
		for (i = 0; i < 4 * 11; i++)
			result.tail[i] = bytes[i + offset + 24];

		return result;
	}

	/**
	 * Mirrors decodeRecord byte for byte, encrypts the result, and builds the MAC input as key +
	 * first 20 characters of code + ciphertext hex + "==". That is the same string verifyInput
	 * rebuilds, and the digest lands at characters 20–51 when md5Hex gives 32 characters.
	 */
	private static String encodeRecord(String code, OtpRecord record) {
		String key = "MAC_KEY_PLACEHOLDER";
		String keyc = code;
		OtpRecord detail = record;
		ByteCodec codec = new ByteCodec();
		byte[] data = new byte[120];
		byte[] temp = codec.shortToBytes(detail.dataLength);
		int i, offset = 0;
		byte[] data1;
		data[offset + 0] = temp[1];
		data[offset + 1] = temp[0];
		for (i = 0; i < detail.dataLength; i++)
			data[i + offset + 2] = detail.data[i];

		offset += 52;
		temp = codec.shortToBytes(detail.checksum);
		data[offset + 0] = temp[1];
		data[offset + 1] = temp[0];

		data[offset + 2] = detail.version;
		data[offset + 3] = detail.digits;
		data[offset + 4] = detail.algorithm;

		data[offset + 5] = detail.keyLength;
		data[offset + 6] = detail.flags;

		// Only the low 32 bits of timestamp and lastCounter are kept.
		temp = codec.intToBytes((int) detail.timestamp);
		data[offset + 7] = temp[3];
		data[offset + 8] = temp[2];
		data[offset + 9] = temp[1];
		data[offset + 10] = temp[0];

		data[offset + 11] = detail.drift;

		temp = codec.intToBytes((int) detail.lastCounter);
		data[offset + 12] = temp[3];
		data[offset + 13] = temp[2];
		data[offset + 14] = temp[1];
		data[offset + 15] = temp[0];

		data[offset + 16] = detail.attempts;
		data[offset + 17] = detail.mode;
		data[offset + 18] = detail.timeStep;
		data[offset + 19] = detail.status;

		temp = codec.intToBytes(detail.window);
		data[offset + 20] = temp[3];
		data[offset + 21] = temp[2];
		data[offset + 22] = temp[1];
		data[offset + 23] = temp[0];
		for (i = 0; i < 4 * 11; i++)
			data[i + offset + 24] = detail.tail[i];
		TeaCipher crypter = new TeaCipher();
		data1 = crypter.encrypt(data);
		String previous = codec.bytesToHex(data1);
		// code must be at least 20 characters long; its prefix carries over unchanged into the new
		// record.
		previous = key + keyc.substring(0, 20) + previous + "==";
		Md5Hasher hash = new Md5Hasher();
		previous = hash.md5Hex(previous);
		previous = keyc.substring(0, 20) + previous + codec.bytesToHex(data1)
				+ "==";
		return previous;
	}

	/**
	 * 230 + 12 + 1 + 51 = 294, the only accepted length. The MAC is recomputed over the key, the
	 * 20-character prefix and everything from character 52 on, and must match characters 20–51
	 * exactly, including letter case.
	 */
	private int verifyInput(String value) {
		String key = "MAC_KEY_PLACEHOLDER";
		String keyc = value.trim();
		int ret = -1;
		if (keyc.length() == 230 + 12 + 1 + 51) {
			key = key + keyc.substring(0, 20);
			key = key + keyc.substring(52);
			Md5Hasher hash = new Md5Hasher();
			key = hash.md5Hex(key);
			if (keyc.substring(20, 52).equals(key)) {
				ret = 1;
			}
		}
		if (ret == -1) {
			return -1;
		}
		return 1;
	}

	/**
	 * offset scales how many counters are tried on each side of the current one. Zero tries only
	 * the current counter, and a negative value tries none, so the result is "0".
	 */
	public final String verify(String authenCode, String otp, int offset) {
		int ret = 1;
		String err = "-1";
		String ok = "0";
		long lon;
		OtpRecord OtpDetail = new OtpRecord();
		byte[] tokencode6Digit = new byte[6];
		byte[] tokencode8Digit = new byte[8];
		ByteCodec codec = new ByteCodec();
		if (authenCode == null || otp == null) {
			return err;
		}
		authenCode = authenCode.trim();
		ret = verifyInput(authenCode);
		if (ret != 1) {
			return err;
		}
		// A code of the wrong length returns "0", the same as a mismatch.
		if (otp.length() != 6 && otp.length() != 8) {
			return ok;
		}
		OtpDetail = decodeRecord(authenCode);
		TotpVerifier totp = new TotpVerifier();
		int proximity = offset;
    	int windows = 1;
    	long counter = TotpVerifier.currentCounter(OtpDetail.timeStep);
    	// The signed window field is compared with TotpVerifier.currentCounter(60). Any smaller
    	// value rejects the record with "-99".
    	if(OtpDetail.window < TotpVerifier.currentCounter(60)){
    		return "-99";
    	} 
		// The window is scaled so the span in seconds stays equal. With offset 2, step 20 gives 6
		// counters, step 30 gives 4 and step 60 gives 2, each covering 120 seconds per side.
		switch (OtpDetail.timeStep) {
		case 20:
    	   	windows = proximity;
    		windows = windows * 3;
    		break;
    	case 30:
    		windows = proximity;
    		windows = windows << 1;
    		break;
    	case 60:
    		windows = proximity;
    		break;
    	default:
    		return "0";
		}  
		// With windows = 4, counters run from counter-4 up to counter+4, nine values, stopping at
		// the first match.
		for (lon = -1 * windows; lon <= windows; lon++) {
    		// Counters at or before the stored timestamp are skipped. Because a match stores its
    		// counter there, the same counter cannot be accepted twice from the updated record.
    		if (counter + lon <= OtpDetail.timestamp) {
    			continue;
    		}
    		totp.computeOtp(OtpDetail.data, counter + lon, tokencode6Digit,	tokencode8Digit);
    		// Mode 1 selects the six-digit code and any other mode the eight-digit one;
    		// bytesToString drops zero bytes before the comparison.
    		if (OtpDetail.mode == 1) {
    			if ((codec.bytesToString(tokencode6Digit)).equals(otp)) {
    				ret = 0;
    			}
    		} else {
    			if ((codec.bytesToString(tokencode8Digit)).equals(otp)) {
    				ret = 0;
    			}
    		}
    		if (ret == 0) {
    			OtpDetail.lastCounter = 0;
    			OtpDetail.timestamp = counter + lon;
    			return encodeRecord(authenCode, OtpDetail);
    		}
		}
		return ok;
	}
}
