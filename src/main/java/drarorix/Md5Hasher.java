/*
 * Computes an MD5 digest of a string and returns it as 32 uppercase hex digits. md5Hex resets the
 * shared state and feeds the text bytes through update. update buffers partial input and runs
 * transform on each full 64-byte block. md5Hex then appends padding and the 8-byte bit count, and
 * encodes state into digest. state, count, buffer and digest are instance fields reused by every
 * call, so one instance must not be shared by concurrent callers. Words live in longs, and only
 * their low 32 bits are ever written out.
 */
package drarorix;

public final class Md5Hasher {
    /**
     * These are the four chaining words. Their values can grow past 32 bits across blocks because
     * the additions are not masked; encodeWords keeps only the low 32.
     */
    private long[] state = new long[4];

    /**
     * Message length in bits as a low/high pair. count[1] receives the carry plus the bits of
     * length above 2^29 bytes.
     */
    private long[] count = new long[2];

    /**
     * Holds the bytes of an incomplete block between update calls. Its fill level is (count[0] >>>
     * 3) mod 64.
     */
    private byte[] buffer = new byte[64];

    /**
     * One 0x80 byte followed by 63 zeros. md5Hex feeds a prefix of it as padding.
     */
    private static byte[] padding;

    private String hexResult;

    private byte[] digest = new byte[16];

    static {
        byte[] arrayOfByte = new byte[64];
        arrayOfByte[0] = -128;
        padding = arrayOfByte;
    }

    public final String md5Hex(String text) {
        reset();
        // getBytes uses the platform default charset, so non-ASCII text can hash differently on
        // different systems.
        byte[] bytes = text.getBytes();
        update(bytes, bytes.length);
        // The bit count is captured before padding because the padding update also adds to count.
        byte[] arrayOfByte1 = new byte[8];
        encodeWords(arrayOfByte1, this.count, 8);
        // Pads so the length ends at 56 mod 64, leaving 8 bytes for the count. With 3 bytes
        // buffered, i=3 and 53 pad bytes are added. With 60 buffered, 60 pad bytes reach 120,
        // which is 56+64.
        int i = (int) (this.count[0] >>> 3) & 0x3F;
        if (i < 56) {
            i = 56 - i;
        } else {
            i = 120 - i;
        }
        update(padding, i);
        update(arrayOfByte1, 8);
        // After the count is fed, the buffer is empty and every block has been compressed.
        encodeWords(this.digest, this.state, 16);
        this.hexResult = "";
        for (i = 0; i < 16; i++) {
            byte b = this.digest[i];
            char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                                'A', 'B', 'C', 'D', 'E', 'F'};
            char[] arrayOfChar = new char[2];
            // b >>> 4 promotes b to a sign-extended int, and the 0xF mask still yields the right
            // nibble. For example, byte -1 gives "FF".
            arrayOfChar[0] = hexDigits[b >>> 4 & 0xF];
            arrayOfChar[1] = hexDigits[b & 0xF];
            this.hexResult = (new StringBuilder(String.valueOf(this.hexResult))).append(
                    new String(arrayOfChar)).toString();
        }
        return this.hexResult;
    }

    public Md5Hasher() {
        reset();
    }

    private void reset() {
        this.count[0] = 0L;
        this.count[1] = 0L;
        this.state[0] = 1732584193L;
        this.state[1] = 4023233417L;
        this.state[2] = 2562383102L;
        this.state[3] = 271733878L;
    }

    /**
     * Adds the round function of b, c and d, plus the word and constant, to a. It then rotates the
     * low 32 bits left by s as an int and adds b. The int part can be negative and is
     * sign-extended into the long.
     */
    private long md5F(long a, long b, long c,
                      long d, long x, long s,
                      long ac) {
        long sum = a + ((b & c | ~b & d) +
                                 x + ac);
        return ((int) sum << (int) s | (int) sum >>>
                                                (int) (32L - s)) +
               b;
    }

    /**
     * Same shape as md5F but with the selector (b&d)|(c&~d).
     */
    private long md5G(long a, long b, long c,
                      long d, long x, long s,
                      long ac) {
        long sum = a + ((b & d | c & ~d) +
                                 x + ac);
        return ((int) sum << (int) s | (int) sum >>>
                                                (int) (32L - s)) +
               b;
    }

    /**
     * Same shape as md5F with the parity b^c^d.
     */
    private long md5H(long a, long b, long c,
                      long d, long x, long s,
                      long ac) {
        long sum = a + ((b ^ c ^ d) +
                                 x + ac);
        return ((int) sum << (int) s | (int) sum >>>
                                                (int) (32L - s)) +
               b;
    }

    /**
     * Same shape as md5F with c^(b|~d).
     */
    private long md5I(long a, long b, long c,
                      long d, long x, long s,
                      long ac) {
        long sum = a + ((c ^ (b | ~d)) +
                                 x + ac);
        return ((int) sum << (int) s | (int) sum >>>
                                                (int) (32L - s)) +
               b;
    }

    private void update(byte[] input, int length) {
        byte[] chunk = new byte[64];
        // i is the number of bytes already waiting in buffer before this input.
        int i = (int) (this.count[0] >>> 3) & 0x3F;
        // Adds the length in bits to the low word; a sum smaller than the amount added signals a
        // carry into count[1].
        if ((this.count[0] += (length << 3)) < (length << 3))
            this.count[1] = (this.count[1] + 1L);
        this.count[1] = (this.count[1] + (length >>> 29));
        // j bytes complete the buffered block. With 10 buffered and 100 new bytes, j=54 fills it.
        // A further block would need 118 bytes, so the loop stops at k=54 and 46 bytes stay
        // buffered at offset 0.
        int j = 64 - i;
        int k;
        if (length >= j) {
            copyBytes(this.buffer, input, i, 0, j);
            transform(this.buffer);
            for (k = j; k + 63 < length; k += 64) {
                copyBytes(chunk, input, 0, k, 64);
                transform(chunk);
            }
            i = 0;
        } else {
            k = 0;
        }
        // keep the remaining bytes buffered for the next block
        copyBytes(this.buffer, input, i, k, length - k);
    }

    /**
     * A plain forward copy; it has no bounds check beyond the arrays' own.
     */
    private static void copyBytes(byte[] dest, byte[] src, int destPos,
                                  int srcPos, int length) {
        for (int n = 0; n < length; n++) {
            dest[destPos + n] = src[srcPos + n];
        }
    }

    // MD5 compression of one 64-byte block
    private void transform(byte[] block) {
        // The working copies a, b, c and d are held as l3, l2, l4 and l1, in that order.
        long l3 = this.state[0];
        long l2 = this.state[1];
        long l4 = this.state[2];
        long l1 = this.state[3];
        long[] arrayOfLong = new long[16];
        // Loads sixteen little-endian 32-bit words. unsignedByte stops sign bits from spilling
        // into the higher bytes.
        for (int i = 0, j = 0; i < 64; i += 4, j++)
            arrayOfLong[j] = unsignedByte(block[i]) |
                             unsignedByte(block[i + 1]) << 8 |
                             unsignedByte(block[i + 2]) << 16 |
                             unsignedByte(block[i + 3]) << 24;
        // The 64 steps run in four groups of sixteen, each rotating which variable is updated and
        // using fixed shifts and constants. The call order and word indexes must stay exactly as
        // they are, or the digest changes.
        l3 = md5F(l3, l2, l4, l1, arrayOfLong[0], 7L, 3614090360L);
        l1 = md5F(l1, l3, l2, l4, arrayOfLong[1], 12L, 3905402710L);
        l4 = md5F(l4, l1, l3, l2, arrayOfLong[2], 17L, 606105819L);
        l2 = md5F(l2, l4, l1, l3, arrayOfLong[3], 22L, 3250441966L);
        l3 = md5F(l3, l2, l4, l1, arrayOfLong[4], 7L, 4118548399L);
        l1 = md5F(l1, l3, l2, l4, arrayOfLong[5], 12L, 1200080426L);
        l4 = md5F(l4, l1, l3, l2, arrayOfLong[6], 17L, 2821735955L);
        l2 = md5F(l2, l4, l1, l3, arrayOfLong[7], 22L, 4249261313L);
        l3 = md5F(l3, l2, l4, l1, arrayOfLong[8], 7L, 1770035416L);
        l1 = md5F(l1, l3, l2, l4, arrayOfLong[9], 12L, 2336552879L);
        l4 = md5F(l4, l1, l3, l2, arrayOfLong[10], 17L, 4294925233L);
        l2 = md5F(l2, l4, l1, l3, arrayOfLong[11], 22L, 2304563134L);
        l3 = md5F(l3, l2, l4, l1, arrayOfLong[12], 7L, 1804603682L);
        l1 = md5F(l1, l3, l2, l4, arrayOfLong[13], 12L, 4254626195L);
        l4 = md5F(l4, l1, l3, l2, arrayOfLong[14], 17L, 2792965006L);
        l2 = md5F(l2, l4, l1, l3, arrayOfLong[15], 22L, 1236535329L);
        l3 = md5G(l3, l2, l4, l1, arrayOfLong[1], 5L, 4129170786L);
        l1 = md5G(l1, l3, l2, l4, arrayOfLong[6], 9L, 3225465664L);
        l4 = md5G(l4, l1, l3, l2, arrayOfLong[11], 14L, 643717713L);
        l2 = md5G(l2, l4, l1, l3, arrayOfLong[0], 20L, 3921069994L);
        l3 = md5G(l3, l2, l4, l1, arrayOfLong[5], 5L, 3593408605L);
        l1 = md5G(l1, l3, l2, l4, arrayOfLong[10], 9L, 38016083L);
        l4 = md5G(l4, l1, l3, l2, arrayOfLong[15], 14L, 3634488961L);
        l2 = md5G(l2, l4, l1, l3, arrayOfLong[4], 20L, 3889429448L);
        l3 = md5G(l3, l2, l4, l1, arrayOfLong[9], 5L, 568446438L);
        l1 = md5G(l1, l3, l2, l4, arrayOfLong[14], 9L, 3275163606L);
        l4 = md5G(l4, l1, l3, l2, arrayOfLong[3], 14L, 4107603335L);
        l2 = md5G(l2, l4, l1, l3, arrayOfLong[8], 20L, 1163531501L);
        l3 = md5G(l3, l2, l4, l1, arrayOfLong[13], 5L, 2850285829L);
        l1 = md5G(l1, l3, l2, l4, arrayOfLong[2], 9L, 4243563512L);
        l4 = md5G(l4, l1, l3, l2, arrayOfLong[7], 14L, 1735328473L);
        l2 = md5G(l2, l4, l1, l3, arrayOfLong[12], 20L, 2368359562L);
        l3 = md5H(l3, l2, l4, l1, arrayOfLong[5], 4L, 4294588738L);
        l1 = md5H(l1, l3, l2, l4, arrayOfLong[8], 11L, 2272392833L);
        l4 = md5H(l4, l1, l3, l2, arrayOfLong[11], 16L, 1839030562L);
        l2 = md5H(l2, l4, l1, l3, arrayOfLong[14], 23L, 4259657740L);
        l3 = md5H(l3, l2, l4, l1, arrayOfLong[1], 4L, 2763975236L);
        l1 = md5H(l1, l3, l2, l4, arrayOfLong[4], 11L, 1272893353L);
        l4 = md5H(l4, l1, l3, l2, arrayOfLong[7], 16L, 4139469664L);
        l2 = md5H(l2, l4, l1, l3, arrayOfLong[10], 23L, 3200236656L);
        l3 = md5H(l3, l2, l4, l1, arrayOfLong[13], 4L, 681279174L);
        l1 = md5H(l1, l3, l2, l4, arrayOfLong[0], 11L, 3936430074L);
        l4 = md5H(l4, l1, l3, l2, arrayOfLong[3], 16L, 3572445317L);
        l2 = md5H(l2, l4, l1, l3, arrayOfLong[6], 23L, 76029189L);
        l3 = md5H(l3, l2, l4, l1, arrayOfLong[9], 4L, 3654602809L);
        l1 = md5H(l1, l3, l2, l4, arrayOfLong[12], 11L, 3873151461L);
        l4 = md5H(l4, l1, l3, l2, arrayOfLong[15], 16L, 530742520L);
        l2 = md5H(l2, l4, l1, l3, arrayOfLong[2], 23L, 3299628645L);
        l3 = md5I(l3, l2, l4, l1, arrayOfLong[0], 6L, 4096336452L);
        l1 = md5I(l1, l3, l2, l4, arrayOfLong[7], 10L, 1126891415L);
        l4 = md5I(l4, l1, l3, l2, arrayOfLong[14], 15L, 2878612391L);
        l2 = md5I(l2, l4, l1, l3, arrayOfLong[5], 21L, 4237533241L);
        l3 = md5I(l3, l2, l4, l1, arrayOfLong[12], 6L, 1700485571L);
        l1 = md5I(l1, l3, l2, l4, arrayOfLong[3], 10L, 2399980690L);
        l4 = md5I(l4, l1, l3, l2, arrayOfLong[10], 15L, 4293915773L);
        l2 = md5I(l2, l4, l1, l3, arrayOfLong[1], 21L, 2240044497L);
        l3 = md5I(l3, l2, l4, l1, arrayOfLong[8], 6L, 1873313359L);
        l1 = md5I(l1, l3, l2, l4, arrayOfLong[15], 10L, 4264355552L);
        l4 = md5I(l4, l1, l3, l2, arrayOfLong[6], 15L, 2734768916L);
        l2 = md5I(l2, l4, l1, l3, arrayOfLong[13], 21L, 1309151649L);
        l3 = md5I(l3, l2, l4, l1, arrayOfLong[4], 6L, 4149444226L);
        l1 = md5I(l1, l3, l2, l4, arrayOfLong[11], 10L, 3174756917L);
        l4 = md5I(l4, l1, l3, l2, arrayOfLong[2], 15L, 718787259L);
        l2 = md5I(l2, l4, l1, l3, arrayOfLong[9], 21L, 3951481745L);
        // Adds the block result into the chaining words; these sums are not masked here.
        this.state[0] = (this.state[0] + l3);
        this.state[1] = (this.state[1] + l2);
        this.state[2] = (this.state[2] + l4);
        this.state[3] = (this.state[3] + l1);
    }

    // writes the low 32 bits of each word little-endian
    private static void encodeWords(byte[] output,
                                    long[] input, int length) {
        // length counts bytes and must be a multiple of 4. For count with length 8, the low word
        // is written first, then the high word.
        for (int i = 0, j = 0; i < length; i += 4, j++) {
            output[i] =
                    (byte) (int) (input[j] & 0xFFL);
            output[i + 1] =
                    (byte) (int) (input[j] >>> 8 & 0xFFL);
            output[i + 2] =
                    (byte) (int) (input[j] >>> 16 & 0xFFL);
            output[i + 3] =
                    (byte) (int) (input[j] >>> 24 & 0xFFL);
        }
    }

    /**
     * Returns 0 to 255, the same as b & 0xFF; for example, byte -1 gives 255.
     */
    private static long unsignedByte(byte b) {
        long l;
        if ((l = b) < 0)
            l = b & 0xFF;
        return l;
    }
}
