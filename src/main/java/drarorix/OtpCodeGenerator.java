/*
 * Derives a six-digit code by hashing with SHA-1: userInfo up to its first zero byte, a fixed
 * salt, four big-endian counter bytes and the second byte. It then sums selected digest bytes into
 * six decimal digits. The digits are written into code as ASCII, followed by a zero byte.
 */
package drarorix;

import java.security.MessageDigest;

public final class OtpCodeGenerator {
  private String salt = "OTP_SALT_PLACEHOLDER";

  public OtpCodeGenerator() {
  }

  public final int generateCode(byte[] userInfo,
                                long counter,
                                byte second,
                                byte[] code) {
    int[] arrayOfInt = new int[4];
    // Sized for all of userInfo plus the salt and five bytes. Only the first k+5 are hashed when
    // userInfo stops early at a zero byte.
    byte[] arrayOfByte = new byte[userInfo.length + this.salt.length() + 5];
    int i = 0;
    int i1 = 0;
    int k = 0;
    for (i = 0, i1 = 0; i < userInfo.length && userInfo[i] != 0; i++) {
      k = i1;
      arrayOfByte[k] = userInfo[i];
      i1++;
    }
    k = i1;
    for (i1 = 0; i1 < this.salt.length(); i1++) {
      arrayOfByte[k] = (byte) this.salt.charAt(i1);
      k++;
    }

    // Takes bits 24 to 31 of counter. The arithmetic shift may leave sign bits, but the byte cast
    // below keeps only the low eight.
    arrayOfInt[0] =
      ((int) (counter & 0xFF000000)) >> 24;
    arrayOfInt[1] = ((int) (counter & 0xFF0000)) >> 16;
    arrayOfInt[2] = ((int) (counter & 0xFF00)) >> 8;
    arrayOfInt[3] = (int) counter & 0xFF;
    arrayOfByte[k] = (byte) arrayOfInt[0];
    arrayOfByte[(k + 1)] = (byte) arrayOfInt[1];
    arrayOfByte[(k + 2)] = (byte) arrayOfInt[2];
    arrayOfByte[(k + 3)] = (byte) arrayOfInt[3];
    arrayOfByte[(k + 4)] = second;

    try {
      MessageDigest localMessageDigest =
        MessageDigest.getInstance("SHA-1");
      byte[] arrayOfByte2 = new byte[k + 5];
      for (i1 = 0; i1 < k + 5; i1++)
        arrayOfByte2[i1] = arrayOfByte[i1];

      arrayOfByte =
        localMessageDigest.digest(arrayOfByte2);

      k = 1;
      long[] arrayOfLong1 = new long[8];
      long[] arrayOfLong2 = new long[64];
      int[] arrayOfInt2 = new int[20];
      for (i1 = 0; i1 < 20; i1++) {
        arrayOfInt2[i1] = arrayOfByte[i1] & 0xFF;
      }
      for (i1 = 0; i1 < 20; i1++)
        arrayOfLong2[i1] = arrayOfInt2[i1];

      // Digit i (for i<4) sums digest bytes i, i+6 and i+12. Digits 4 and 5 sum bytes 16+17 and
      // 18+19, so bytes 4, 5, 10 and 11 are not used. Bytes 18, 5 and 255 give 278, so the digit
      // is '8'.
      for (i1 = 0; i1 < 4; i1++) {
        arrayOfLong1[i1] =
          (arrayOfLong2[i1] + arrayOfLong2[(i1 + 6)] +
           arrayOfLong2[(i1 + 12)]);
      }

      arrayOfLong1[4] = (arrayOfLong2[16] + arrayOfLong2[17]);

      arrayOfLong1[5] = (arrayOfLong2[18] + arrayOfLong2[19]);
      for (i1 = 0; i1 < 6; i1++) {
        switch ((int) (arrayOfLong1[i1] %
                       10L)) {
        case 0:
          k = 48;
          break;
        case 1:
          k = 49;
          break;
        case 2:
          k = 50;
          break;
        case 3:
          k = 51;
          break;
        case 4:
          k = 52;
          break;
        case 5:
          k = 53;
          break;
        case 6:
          k = 54;
          break;
        case 7:
          k = 55;
          break;
        case 8:
          k = 56;
          break;
        case 9:
          k = 57;
          break;
        default:
          k = 90;
        }

        // Values 48 to 57 are ASCII '0' to '9'. code needs at least seven bytes, because the
        // terminating zero goes at index 6.
        code[i1] = (byte) k;
      }
      code[i1] = 0;
    } catch (Exception localException) {
    }
    // Returns 0 even when an exception was caught, so the result reaches callers only through
    // code.
    return 0;
  }
}
