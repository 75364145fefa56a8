/*
 * Checks one-time passwords against a 291-character key record and rewrites that record after a
 * successful check. verifyKey compares the 32 hex characters at positions 17 to 48 with an MD5
 * digest of a seed plus the rest of the key. parseRecord turns characters 49 to 288 into bytes,
 * decrypts them and unpacks a 120-byte layout into an OtpPacketTemplate. buildRecord packs,
 * encrypts and re-checksums a record the same way. checkOtp runs them in order: verify, parse,
 * test day counters near today with computeOtp, then on a match rebuild the key into objParam[0].
 */
package drarorix;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

final public class TotpVerifier {
	/**
	 * <p>	TOTP</p>
	 *<br>
	 * 这是基于HMAC算法的一次性密码生成算法，它可以生成两种一次性密码：
	 * 一种是6位数字密码，一种是8位数字密码。
	 */	
	private String primarySeed;     // 校验和验证密钥
	private String secondarySeed;   // 校验和生成密钥
	public TotpVerifier() {
		// 校验和验证密钥
		this.primarySeed = "KingKey20050328.88888888889999999999";
		// 校验和生成密钥
		this.secondarySeed = "KingKey20050328.88888888889999999999";
	}
	
	/**
	 * 验证密钥的校验和是否正确
	 */
	final public int verifyKey(String key) {
		// Both copies are trimmed, so whitespace around the key is ignored here, and a null key
		// throws NullPointerException.
		String key1 = key.trim();
		String key2 = key.trim();
		
		// 密钥长度
		int len = key1.length();
		
		// 长度
		if (len != 291)
			return -1;
		// 版本必须为6
		if (key2.charAt(6) != '6')
			return -1;

		// 前17位和后242位的MD5校验和
		String md5Str = key2.substring(17, 49);
		
		// 计算密钥的MD5校验和
		String chksum = this.primarySeed
				+ key2.substring(0, 17)
				+ key2.substring(49, 291);
		
		// The digest covers characters 0 to 16 and 49 to 290, which is every character except the
		// checksum itself.
		Md5Hasher md5 = new Md5Hasher();
		chksum = md5.md5Hex(chksum);
		
		// 相等
		if (md5Str.equals(chksum))
			return 1;
		return -1;
	}

	/**
	 * Returns 0 for a null key or a wrong length, else 1. objParam[0] must already exist with data
	 * and tail arrays large enough. The checksum is not checked here.
	 */
	static int parseRecord(String key, OtpPacketTemplate[] objParam) {
		if (key == null)
			return 0;
		int len = key.length();

		if (len != 291)
			return 0;
		int i = 0;

		String sCiper = "";

		// Characters 289 and 290 are left out; buildRecord fills them with "==".
		sCiper = key.substring(49, 289);
		// 解密
		TeaCipher2 cipher = new TeaCipher2();
		ByteCodec byteUtily = new ByteCodec();
		byte[] plain = byteUtily.hexToBytes(sCiper);
		plain = cipher.decrypt(plain);

		OtpPacketTemplate unit = objParam[0];
		// 种子长度
		byte[] bLen = new byte[2];
		// Two-byte fields are stored low byte first, so they are swapped before bytesToShort. The
		// layout is length at 0 to 1, data from 2, and checksum at 52 to 53.
		bLen[0] = plain[1];
		bLen[1] = plain[0];
		unit.dataLength = (short) ByteCodec.bytesToShort(bLen);
		// 种子
		for (i = 0; i < unit.dataLength; i++) {
			unit.data[i] = plain[2 + i];
		}
		// 校验和
		bLen[0] = plain[53];
		bLen[1] = plain[52];
		unit.checksum = (short) ByteCodec.bytesToShort(bLen);
		// 版本
		unit.version = plain[54];
		// 动态密码位数
		unit.digits = plain[55];
		// 算法
		unit.algorithm = plain[56];
		// 密钥长度
		unit.keyLength = plain[57];
		// 标志
		unit.flags = plain[58];
		// 最近一次验证的时间计数
		byte[] b4 = new byte[4];
		// Four-byte fields at 59 to 62, 64 to 67 and 72 to 75 are also stored lowest byte first
		// and are reversed here.
		b4[0] = plain[62];
		b4[1] = plain[61];
		b4[2] = plain[60];
		b4[3] = plain[59];
		unit.timestamp = ByteCodec.bytesToInt(b4);
		// 漂移时间
		unit.drift = plain[63];
		// 计数器偏移
		b4[0] = plain[67];
		b4[1] = plain[66];
		b4[2] = plain[65];
		b4[3] = plain[64];
		unit.lastCounter = ByteCodec.bytesToInt(b4);
		// 验证失败的次数
		unit.attempts = plain[68];
		// 模式
		unit.mode = plain[69];
		// 时间间隔
		unit.timeStep = plain[70];
		// 状态
		unit.status = plain[71];
		// 时间窗口值
		b4[0] = plain[75];
		b4[1] = plain[74];
		b4[2] = plain[73];
		b4[3] = plain[72];
		unit.window = ByteCodec.bytesToInt(b4);
		// 保留
		for (i = 0; i < 44; i++) {
			unit.tail[i] = plain[76 + i];
		}
		return 1;
	}

	/*
	 * 生成密钥
	 */
	public final int buildRecord(String key, OtpPacketTemplate obj, String[] objParam) {
		// The key is copied in first so its first 49 characters survive the splice below. The old
		// checksum among them is overwritten at the end.
		objParam[0] = key;

		// 待加密数据
		byte[] cip = new byte[120];

		// The buffer mirrors parseRecord's offsets. Bytes from 2 + dataLength up to 51 stay zero.
		byte[] bLen;

		// 种子长度
		bLen = ByteCodec.shortToBytes(obj.dataLength);
		cip[0] = bLen[1];
		cip[1] = bLen[0];
		// 种子
		for (int i = 0; i < obj.dataLength; i++) {
			cip[2 + i] = obj.data[i];
		}
		// 校验和
		bLen = ByteCodec.shortToBytes(obj.checksum);
		cip[52] = bLen[1];
		cip[53] = bLen[0];
		// 版本
		cip[54] = obj.version;
		// 动态密码位数
		cip[55] = obj.digits;
		// 算法
		cip[56] = obj.algorithm;
		// 密钥长度
		cip[57] = obj.keyLength;
		// 标志
		cip[58] = obj.flags;
		// 最近一次验证的时间计数
		byte[] b4 = ByteCodec.intToBytes((int) obj.timestamp);
		cip[59] = b4[3];
		cip[60] = b4[2];
		cip[61] = b4[1];
		cip[62] = b4[0];
		// 漂移时间
		cip[63] = obj.drift;
		// 计数器偏移
		b4 = ByteCodec.intToBytes((int) obj.lastCounter);
		cip[64] = b4[3];
		cip[65] = b4[2];
		cip[66] = b4[1];
		cip[67] = b4[0];
		// 验证失败的次数
		cip[68] = obj.attempts;
		// 模式
		cip[69] = obj.mode;
		// 时间间隔
		cip[70] = obj.timeStep;
		// 状态
		cip[71] = obj.status;
		// 时间窗口值
		b4 = ByteCodec.intToBytes(obj.window);
		cip[72] = b4[3];
		cip[73] = b4[2];
		cip[74] = b4[1];
		cip[75] = b4[0];
		// 保留
		for (int i = 0; i < 44; i++) {
			cip[76 + i] = obj.tail[i];
		}
		// 加密
		TeaCipher2 cipher = new TeaCipher2();
		cip = cipher.encrypt(cip);

		// 密文16进制字符串
		String sCiper = "";
		sCiper = ByteCodec.bytesToHex(cip);

		// 密文
		objParam[0] = objParam[0].substring(0, 49) + sCiper + "==";

		// 计算前17位和后面242位的MD5校验和
		String chksum = this.secondarySeed + objParam[0].substring(0, 17)
				+ objParam[0].substring(49, 291);
		Md5Hasher md5 = new Md5Hasher();
		chksum = md5.md5Hex(chksum);
		objParam[0] = objParam[0].substring(0, 17) + chksum
				+ objParam[0].substring(49);

		return 1;
	}

	/*
	 * 把密钥生成时间换算成天数
	 */
	public static int toDays(long sec, int timeInterval) {
		// Converts a step count to days. For example, sec 2880 with interval 30 gives 86400 /
		// 86400 = 1. Any other interval, or sec of 0 or less, returns 0.
		int dur = 24 * 60 * 60;
		if (sec <= 0)
			return 0;
		// 时间间隔只能为60、30或者20
		if (timeInterval != 60 && timeInterval != 30 && timeInterval != 20)
			return 0;
		return (int) ((sec * timeInterval) / dur);
	}

	/**
	 * 动态口令验证引擎
	 * @param key 动态密钥
	 * @param passwd 动态口令
	 * @param timeWindow 时间漂移窗口值
	 * @return 错误代码：200－验证成功；300－非法错误密码；-1－非法输入参数；
	 */
	final int checkOtp(String key, String passwd, int timeWindow, String[] objParam) {
		int errorCode = -1;
		OtpPacketTemplate[] arr = new OtpPacketTemplate[1];
		arr[0] = new OtpPacketTemplate();

		byte[] plain1 = new byte[6];
		byte[] plain2 = new byte[8];

		// 输入参数非空
		if (key == null || passwd == null) {
			return -1;
		}

		// 如果密钥校验和不正确，则返回错误代码－1
		int ret = this.verifyKey(key);
		// verifyKey trims the key, but later steps use it as given. Surrounding whitespace
		// therefore passes verification, then parseRecord's length check fails and -1 is returned.
		objParam[0] = key;

		if (ret != 1)
			return -1;

		// 版本不是6，返回错误
		if (key.charAt(6) != '6')
			return -1;

		// 密码长度不为6位或者8位，返回错误代码300
		int l = passwd.length();
		if (l != 6 && l != 8)
			return 300;
		
		// 解析密钥数据至各参数
		if (parseRecord(key, arr) != 1) {
			// 解析密钥数据失败，返回错误代码－1
			return -1;
		}

		// With 86400-second steps the counter is whole days since the epoch, so a code stays the
		// same all day.
		long counter = this.currentCounter(86400);

		// 验证成功否
		boolean verifyResult = false;
		// For example, timeWindow 2 tries counter - 2 through counter + 2. Only counters above the
		// stored timestamp are tried, so an already-used day cannot match again.
		long i = -1 * timeWindow;

		while (i <= timeWindow) {
			if ((counter + i) > arr[0].timestamp) {
				// 计算当前时间窗口内的动态密码
				this.computeOtp(arr[0].data,
						counter + i + arr[0].lastCounter, plain1, plain2);

				// 6位动态密码
				if (arr[0].mode == 1) {
					// Mode 1 compares the 6-digit code; any other mode compares the 8-digit one. A
					// password whose length does not fit the mode never matches.
					if (ByteCodec.bytesToString(plain1).equals(passwd)) {
						verifyResult = true;
						break;
					}
				} else {
					// 8位动态密码
					if (ByteCodec.bytesToString(plain2).equals(passwd)) {
						verifyResult = true;
						break;
					}
				}
			}
			i++;
		}

		// 验证成功
		if (verifyResult) {
			errorCode = 200;
			// 重新生成密钥并做相应的调整
			arr[0].lastCounter += i;
			arr[0].timestamp = counter;
			buildRecord(key, arr[0], objParam);
		} else {
			errorCode = 300;
			// 验证失败，返回原密钥
			objParam[0] = key;
		}

		return errorCode;
	}

	// 取得当前时间戳除以间隔
	public static long currentCounter(int interval) {
		// An interval of 0 is treated as 60 seconds, which avoids division by zero.
		if (interval == 0)
			interval = 60;
		Date now = new Date();
		long time = now.getTime();
		long secondsSince1970 = time / 1000;
		return secondsSince1970 / interval;
	}

	/**
	 * 产生一次性密码
	 * 
	 * @param seed
	 *            密钥
	 * @param timestamp
	 *            时间戳
	 * @param plain6
	 *            6位数字密码
	 * @param plain8
	 *            8位数字密码
	 */
	final void computeOtp(byte[] seed, long timestamp, byte[] plain6,
			byte[] plain8) {
		// 密钥
		byte[] data = seed;

		// 计数器的8字节大端表示
		byte[] hs = new byte[8];

		long num = timestamp;
		// Only the low 32 bits of the counter enter the 8-byte big-endian message; the top four
		// bytes are always zero.
		hs[0] = 0;
		hs[1] = 0;
		hs[2] = 0;
		hs[3] = 0;
		hs[4] = (byte) ((num & 0xff000000L) >> 24);
		hs[5] = (byte) ((num & 0xff0000L) >> 16);
		hs[6] = (byte) ((num & 0x00ff00L) >> 8);
		hs[7] = (byte) (num & 0xffL);

		// HMAC运算，结果为20个字节
		byte[] stdSeed = Hmac.hmac(hs, data, 20);

		// 以下的代码段是动态密码模块(DT)
		int offset = stdSeed[19] & 0xf;
		// The low nibble of byte 19 selects offset 0 to 15, so offset + 3 stays within the 20
		// bytes. Masking the top bit keeps the value non-negative. For example, 1234567890 %
		// 100000000 gives 34567890.
		int bin_code = (stdSeed[offset] & 0x7f) << 24
				| (stdSeed[offset + 1] & 0xff) << 16
				| (stdSeed[offset + 2] & 0xff) << 8 | (stdSeed[offset + 3] & 0xff);
		bin_code = bin_code % 100000000;

		// 编码转换
		plain8[0] = (byte) (bin_code / 10000000 + '0');
		plain8[1] = (byte) (bin_code % 10000000 / 1000000 + '0');
		plain8[2] = (byte) (bin_code % 1000000 / 100000 + '0');
		plain8[3] = (byte) (bin_code % 100000 / 10000 + '0');
		plain8[4] = (byte) (bin_code % 10000 / 1000 + '0');
		plain8[5] = (byte) (bin_code % 1000 / 100 + '0');
		plain8[6] = (byte) (bin_code % 100 / 10 + '0');
		plain8[7] = (byte) (bin_code % 10 + '0');

		// The 6-digit code is the last six of the eight digits, so 34567890 gives 567890.
		plain6[0] = plain8[2];
		plain6[1] = plain8[3];
		plain6[2] = plain8[4];
		plain6[3] = plain8[5];
		plain6[4] = plain8[6];
		plain6[5] = plain8[7];
	}
	
	/**
	 * Returns true until the start of the fixed day, in the default time zone, parsed from the
	 * literal. A parse failure prints its stack trace and returns false.
	 */
	public static boolean isBeforeExpiry() {
		DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date today = new Date();
			Date validDate = sdf.parse("2029-12-31");
			if (today.getTime() <= validDate.getTime()) {
				return true;
			} else {
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
}
