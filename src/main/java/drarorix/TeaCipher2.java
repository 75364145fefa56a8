/*
 * Encrypts or decrypts data in independent 8-byte blocks. Each block is read as two big-endian
 * ints, mixed for iloop rounds using the four key words, and written back big-endian. The key and
 * round count are set once by the constructor and shared by both directions. encrypt and decrypt
 * are inverses only while decrypt's starting sum equals the sum encrypt reaches after iloop
 * rounds.
 */
package drarorix;

public final class TeaCipher2 {

  /**
   * The round count is 16, and decrypt's starting sum is tied to this value.
   */
  private int iloop;
  private int key[];

  public TeaCipher2() {
    iloop = 16;
    key = new int[4];
    // placeholder key
    key[0] = 0x00000000;
    key[1] = 0x00000000;
    key[2] = 0x00000000;
    key[3] = 0x00000000;
  }

  /**
   * The input length must be a multiple of 8; the output has the same length.
   */
  public final byte[] encrypt(byte bytes[]) {
    byte result[] = new byte[bytes.length];
    for(int i = 0; i < result.length; i += 8) {
      byte trunkL[] = new byte[4];
      byte trunkR[] = new byte[4];
      for(int j = 0; j < trunkL.length; j++)
        trunkL[j] = bytes[j + i];

      for(int j = 0; j < trunkR.length; j++)
        trunkR[j] = bytes[j + 4 + i];

      int code[] = new int[2];
      ByteCodec codec = new ByteCodec();
      // Each half is read big-endian, so bytes 00 00 00 01 give 1.
      code[0] = codec.bytesToInt(trunkL);
      code[1] = codec.bytesToInt(trunkR);
      int k[] = key;
      int n = code[0];
      int m = code[1];
      long sum = 0L;
      long delta = -1640531527L;
      int a = k[0];
      int b = k[1];
      int c = k[2];
      int d = k[3];
      // Adding 2^32 turns -1640531527 into its unsigned value, 2654435769.
      if (delta < 0L)
        delta = delta + (1L << 32);

      // TEA rounds computed on unsigned 32-bit values held in longs
      long l;
      for(l = 0L; l < (long)iloop; l++) {
        // sum grows by delta before each round's mixing, so after 16 rounds it is 16 × 2654435769
        // mod 2^32 = 3816266640.
        sum += delta;
        // These checks keep sum near the unsigned 32-bit range. The (int) casts below keep only
        // the low 32 bits anyway.
        if(sum < 0L)
          sum += 4294967296L;
        if(sum >  4294967296L)
          sum -=  4294967296L;

        // n += ((m << 4) + a) ^ (m + sum) ^ ((m >>> 5) + b)
        int auto = m << 4;
        long int_auto = auto;
        if (int_auto < 0)
          int_auto = int_auto + (1L << 32);
        int auto1 = (int) (int_auto + a);

        // Adding the long sum to m and casting to int keeps the low 32 bits, which is the unsigned
        // sum mod 2^32.
        int adis = (int) (m + sum);

        auto = m >>> 5;
        long lauto = auto;
        if (lauto < 0)
          lauto = lauto + (1L << 32);
        lauto += b;
        if(lauto > 4294967296L)
          lauto -= 4294967296L;

        auto = auto1 ^ adis ^ (int) lauto;
        long mix = auto;
        if (mix < 0)
          mix = mix + (1L << 32);
        // n is updated first and m then mixes with the new n, so decrypt has to undo them in the
        // opposite order.
        long ln = n;
        if (ln < 0)
          ln = ln + (1L << 32);
        ln += mix;
        if(ln > 4294967296L)
          ln -= 4294967296L;
        n = (int) ln;

        // m += ((n << 4) + c) ^ (n + sum) ^ ((n >>> 5) + d)
        auto = n << 4;
        int_auto = auto;
        if (int_auto < 0)
          int_auto = int_auto + (1L << 32);
        int_auto += c;
        if(int_auto > 4294967296L)
          int_auto -= 4294967296L;
        auto1 = (int) int_auto;

        long lsum = n;
        if (lsum < 0)
          lsum = lsum + (1L << 32);
        lsum += sum;
        if (lsum < 0)
          lsum = lsum + (1L << 32);
        if (lsum > 4294967296L)
          lsum -= 4294967296L;
        adis = (int) lsum;

        auto = n >>> 5;
        lauto = auto;
        if (lauto < 0)
          lauto = lauto + (1L << 32);
        lauto += d;
        if(lauto > 4294967296L)
          lauto -= 4294967296L;

        long lm = m;
        if (lm < 0)
          lm = lm + (1L << 32);
        if(lm > 4294967296L)
          lm -= 4294967296L;
        auto = auto1 ^ adis ^ (int) lauto;
        mix = auto;
        if (mix < 0)
          mix = mix + (1L << 32);
        lm += mix;
        if(lm > 4294967296L)
          lm -= 4294967296L;
        m = (int) lm;
      }

      long lon = n;
      if (lon < 0)
        lon += (1L << 32);
      // The three reorderings net to plain big-endian output. n = 0x11223344 becomes 0x44332211
      // here, intsToBytes writes 44 33 22 11, and reverseWordBytes restores 11 22 33 44.
      code[0] = (int) swapWordBytes(lon, true);
      lon = m;
      if (lon < 0)
        lon += (1L << 32);
      code[1] = (int) swapWordBytes(lon, true);
      trunkL = intsToBytes(code, 0);
      trunkR = reverseWordBytes(trunkL);
      System.arraycopy(trunkR, 0, result, i, 8);
    }
    return result;
  }

  /**
   * Inverts encrypt for the same key and round count. It also needs a length that is a multiple of
   * 8.
   */
  public final byte[] decrypt(byte bytes[]) {
    byte result[] = new byte[bytes.length];
    for(int i = 0; i < bytes.length; i += 8) {
      byte trunkL[] = new byte[4];
      byte trunkR[] = new byte[4];
      for(int j = 0; j < trunkL.length; j++)
        trunkL[j] = bytes[j + i];

      for(int j = 0; j < trunkR.length; j++)
        trunkR[j] = bytes[j + 4 + i];

      int code[] = new int[2];
      ByteCodec codec = new ByteCodec();
      code[0] = codec.bytesToInt(trunkL);
      code[1] = codec.bytesToInt(trunkR);
      int k[] = key;
      int n = code[0];
      int m = code[1];
      // Adding 2^32 gives 3816266640, which is 16 × 2654435769 mod 2^32, the sum encrypt ends on.
      // It must change if iloop changes.
      long sum = -478700656L;
      long delta = -1640531527L;
      int a = k[0];
      int b = k[1];
      int c = k[2];
      int d = k[3];

      if (sum < 0){
    	  sum = sum + (1L<< 32);
      }
      if (delta < 0){
    	  delta = delta + (1L<< 32);
      }

      long l;
      // Each round undoes one encrypt round in reverse: m first using n, then n using the new m,
      // then sum steps back. The first decrypt round therefore uses the last encrypt round's sum.
      for(l = 0L; l < (long)iloop; l++) {
        // m -= ((n << 4) + c) ^ (n + sum) ^ ((n >>> 5) + d)
        int auto = n << 4;
        long int_auto = auto;
        if (int_auto < 0)
          int_auto = int_auto + (1L << 32);
        // int addition wraps mod 2^32, matching encrypt's truncated value.
        int auto1 = (int) int_auto + c;

        long lauto1 = n;
        if (lauto1 < 0)
          lauto1 = lauto1 + (1L << 32);
        lauto1 += sum;
        if (lauto1 < 0)
          lauto1 = lauto1 + (1L << 32);
        int adis = (int) lauto1;

        auto = n >>> 5;
        long lauto = auto;
        if (lauto < 0)
          lauto = lauto + (1L << 32);
        int auto2 = (int) (lauto + d);

        long lm = m;
        if (lm < 0)
          lm = lm + (1L << 32);
        auto = auto1 ^ adis ^ auto2;
        long mix = auto;
        if (mix < 0)
          mix = mix + (1L << 32);
        // Subtracting in long and casting to int gives the difference mod 2^32, which undoes
        // encrypt's addition.
        m = (int) (lm - mix);

        // n -= ((m << 4) + a) ^ (m + sum) ^ ((m >>> 5) + b)
        auto = m << 4;
        int_auto = auto;
        if (int_auto < 0)
          int_auto = int_auto + (1L << 32);
        auto1 = (int) (int_auto + a);

        adis = (int) (m + sum);

        auto = m >>> 5;
        lauto = auto;
        if (lauto < 0)
          lauto = lauto + (1L << 32);
        auto = auto1 ^ adis ^ (int) (lauto + b);
        mix = auto;
        if (mix < 0)
          mix = mix + (1L << 32);

        long ln = n;
        if (ln < 0)
          ln = ln + (1L << 32);
        n = (int) (ln - mix);

        // After 16 rounds sum is back to 0, the value encrypt starts from.
        sum -= delta;
        if (sum < 0){
          sum = sum + (1L<< 32);
        }
      }

      long lon = n;
      if(lon < 0)
    	 lon += (1L<< 32);
      code[0] = (int)swapWordBytes(lon, true);
      lon = m;
      if(lon < 0)
     	 lon +=(1L<< 32);
      code[1] = (int)swapWordBytes(lon, true);
      trunkL = intsToBytes(code, 0);
      trunkR = reverseWordBytes(trunkL);
      System.arraycopy(trunkR, 0, result, i, 8);
    }

    return result;
  }
 

  /**
   * Reverses the four bytes of a value in 0..2^32-1, so 0x11223344 gives 0x44332211. Callers add
   * 2^32 to negative values first, so the top mask sees only bits 24–31.
   */
  private static long swapWordBytes(long value, boolean mode) {
    return (value & 255L) << 24 | (value & 65280L) << 8 | (value & 0xff0000L) >> 8 | (value & ~0xffffffL) >> 24;
  }

  /**
   * Reverses each 4-byte group. An array whose length is not a multiple of 4 is returned as the
   * same object, unchanged.
   */
  private static byte[] reverseWordBytes(byte intBytes[]) {
    int i = intBytes.length;
    if(i % 4 != 0)
      return intBytes;
    byte result[] = new byte[intBytes.length];
    for(i = 0; i < intBytes.length; i += 4) {
      result[i + 0] = intBytes[i + 3];
      result[i + 1] = intBytes[i + 2];
      result[i + 2] = intBytes[i + 1];
      result[i + 3] = intBytes[i + 0];
    }

    return result;
  }

  /**
   * Writes intArr[0] and then intArr[1] big-endian into a new 8-byte array.
   */
  private static byte[] intsToBytes(int intArr[], int isSigned) {
    byte result[] = new byte[8];
    int i = 0;
    for(int offset = 0; offset < result.length; offset += 4) {
      result[offset + 3] = (byte)intArr[i];
      result[offset + 2] = (byte)(intArr[i] >> 8);
      result[offset + 1] = (byte)(intArr[i] >> 16);
      result[offset + 0] = (byte)(intArr[i] >>> 24);
      i++;
    }
    return result;
  }
}
