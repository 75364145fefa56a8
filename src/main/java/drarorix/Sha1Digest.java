/*
 * Holds a hand-written SHA-1 routine and a code generator that matches OtpCodeGenerator's. sha1
 * pads the message to whole 64-byte blocks with 0x80, zeros and the big-endian bit length. It then
 * runs 80 steps per block into h and returns the 20-byte big-endian digest. h and w are instance
 * fields overwritten on each call, so an instance is not for concurrent use. generateCode hashes
 * through MessageDigest and always puts 0 in the final input byte.
 */
package drarorix;

import java.security.MessageDigest;

public final class Sha1Digest {
    private String salt = "OTP_SALT_PLACEHOLDER";
    /**
     * The standard SHA-1 starting words, copied into h at the start of every sha1 call.
     */
    private final int[] sha1Iv =
        {0x67452301, 0xEFCDAB89, 0x98BADCFE, 0x10325476, 0xC3D2E1F0};

    private int[] h = new int[5];
    /**
     * The 80-word message schedule, reused for each block and zeroed after it.
     */
    private int[] w = new int[80];

    private static int rotateLeft(int value, int bits) {
        return value << bits | value >>> 32 - bits;
    }

    public final byte[] sha1(byte[] message) {
        int i = 0, j = 0, k = 0, m = 0;
        byte[] arrayOfByte;
        System.arraycopy(this.sha1Iv, 0, this.h, 0, 5);
        // Chooses the total length so that the data, 0x80, k zeros and 8 length bytes fill whole
        // blocks. 10 bytes give 64 with k=45. 56 bytes give 128 with k=63. 60 bytes give 128 with
        // k=59.
        if (message.length % 64 < 56) {
            arrayOfByte = new byte[message.length - message.length % 64 + 64];
            k = 55 - message.length % 64;
        } else if (message.length % 64 == 56) {
            arrayOfByte = new byte[message.length + 8 + 64];
            k = 63;
        } else {
            arrayOfByte =
                    new byte[message.length + 64 - message.length % 64 + 64];
            k = 63 - message.length % 64 + 56;
        }
        System.arraycopy(message, 0, arrayOfByte, 0, message.length);
        i = message.length;
        j = i;
        i++;
        // -128 is the 0x80 marker byte that follows the data.
        arrayOfByte[j] = -128;
        for (int n = 0; n < k; n++)
            arrayOfByte[i++] = 0;

        // The length in bits, written most significant byte first after the zeros.
        long l = message.length;
        l <<= 3;

        byte b0 = (byte) (int) (l & 0xFF);
        byte b1 = (byte) (int) (l >> 8 & 0xFF);
        byte b2 = (byte) (int) (l >> 16 & 0xFF);
        byte b3 = (byte) (int) (l >> 24 & 0xFF);
        byte b4 = (byte) (int) (l >> 32 & 0xFF);
        byte b5 = (byte) (int) (l >> 40 & 0xFF);
        byte b6 = (byte) (int) (l >> 48 & 0xFF);
        byte b7 = (byte) (int) (l >> 56);

        arrayOfByte[i++] = b7;
        arrayOfByte[i++] = b6;
        arrayOfByte[i++] = b5;
        arrayOfByte[i++] = b4;
        arrayOfByte[i++] = b3;
        arrayOfByte[i++] = b2;
        arrayOfByte[i++] = b1;
        arrayOfByte[i] = b0;

        byte[] blocksBytes = arrayOfByte;

        int dg0;

        for (int block = 0; block < blocksBytes.length / 64; block++) {
            for (i = 0; i < 16; i++) {
                // j is the byte offset of word i: block*64 + i*4, read big-endian.
                j = (block << 6) + (i << 2);
                this.w[i] =
                        (blocksBytes[j] & 0xFF) << 24 |
                        (blocksBytes[j + 1] & 0xFF) << 16 |
                        (blocksBytes[j + 2] & 0xFF) << 8 |
                        blocksBytes[j + 3] & 0xFF;
            }

            // Expands to 80 words, each the XOR of four earlier words rotated left by one.
            for (i = 16; i <= 79; i++) {
                this.w[i] =
                        rotateLeft(this.w[i - 3] ^ this.w[i - 8] ^
                                   this.w[i - 14] ^ this.w[i - 16], 1);
            }

            int[] fv = new int[5];
            for (i = 0; i < 5; i++)
                fv[i] = this.h[i];

            // Each 20-step stage uses its own mixing function and constant. After each step the
            // five words shift down one place, with fv[1] rotated by 30 before it becomes fv[2].
            for (i = 0; i <= 19; i++) {
                dg0 = rotateLeft(fv[0], 5) +
                      (fv[1] & fv[2] | ~fv[1] & fv[3]) + fv[4] + this.w[i] +
                      0x5A827999;

                fv[4] = fv[3];
                fv[3] = fv[2];
                fv[2] = rotateLeft(fv[1], 30);
                fv[1] = fv[0];
                fv[0] = dg0;
            }

            for (i = 20; i <= 39; i++) {
                dg0 = rotateLeft(fv[0], 5) + (fv[1] ^ fv[2] ^ fv[3]) + fv[4] +
                      this.w[i] + 0X6ED9EBA1;
                fv[4] = fv[3];
                fv[3] = fv[2];
                fv[2] = rotateLeft(fv[1], 30);
                fv[1] = fv[0];
                fv[0] = dg0;
            }

            for (i = 40; i <= 59; i++) {
                dg0 = rotateLeft(fv[0], 5) +
                      (fv[1] & fv[2] | fv[1] & fv[3] | fv[2] & fv[3]) + fv[4] +
                      this.w[i] - 0X70E44324;
                fv[4] = fv[3];
                fv[3] = fv[2];
                fv[2] = rotateLeft(fv[1], 30);
                fv[1] = fv[0];
                fv[0] = dg0;
            }

            for (i = 60; i <= 79; i++) {
                dg0 = rotateLeft(fv[0], 5) + (fv[1] ^ fv[2] ^ fv[3]) + fv[4] +
                      this.w[i] - 0X359D3E2A;
                fv[4] = fv[3];
                fv[3] = fv[2];
                fv[2] = rotateLeft(fv[1], 30);
                fv[1] = fv[0];
                fv[0] = dg0;
            }
            for (i = 0; i < 5; i++)
                this.h[i] += fv[i];

            for (i = 0; i < this.w.length; i++)
                this.w[i] = 0;
        }

        arrayOfByte = new byte[20];
        for (i = 0; i < this.h.length; i++) {
            dg0 = this.h[i];
            m = i << 2;
            // Using >> here rather than >>> changes nothing, because the byte cast keeps only the
            // low eight bits.
            arrayOfByte[m] = (byte) (dg0 >> 24);
            arrayOfByte[m + 1] = (byte) (dg0 >>> 16);
            arrayOfByte[m + 2] = (byte) (dg0 >>> 8);
            arrayOfByte[m + 3] = (byte) dg0;
        }
        return arrayOfByte;
    }

    /**
     * Uses the same input layout and digit rule as OtpCodeGenerator.generateCode, except that the
     * byte after the counter is always 0.
     */
    public final int generateCode(byte[] seed, long counter,
                                  byte second,
                                  byte[] code) {
        int[] arrayOfInt = new int[4];
        byte[] arrayOfByte = new byte[seed.length + this.salt.length() + 5];
        int i;
        int j;
        // Copies seed up to its first zero byte, so the salt starts right after that point.
        for (i = 0; i < seed.length && seed[i] != 0; i++) {
            arrayOfByte[i] = seed[i];
        }
        int k = i;
        for (i = 0; i < this.salt.length(); i++) {
            arrayOfByte[k] = (byte) this.salt.charAt(i);
            k++;
        }

        arrayOfInt[0] =
                ((int) (counter & 0xFF000000)) >> 24;
        arrayOfInt[1] = ((int) (counter & 0xFF0000)) >> 16;
        arrayOfInt[2] = ((int) (counter & 0xFF00)) >> 8;
        arrayOfInt[3] = (int) counter & 0xFF;
        arrayOfByte[k] = (byte) arrayOfInt[0];
        arrayOfByte[k + 1] = (byte) arrayOfInt[1];
        arrayOfByte[k + 2] = (byte) arrayOfInt[2];
        arrayOfByte[k + 3] = (byte) arrayOfInt[3];
        arrayOfByte[k + 4] = 0;

        try {
            MessageDigest localMessageDigest =
                MessageDigest.getInstance("SHA-1");
            // Only the k+5 filled bytes are hashed, not the unused tail of the larger buffer.
            byte[] arrayOfByte2 = new byte[k + 5];
            for (i = 0; i < k + 5; i++)
                arrayOfByte2[i] = arrayOfByte[i];

            arrayOfByte =
                    localMessageDigest.digest(arrayOfByte2);

            i = 1;
            long[] arrayOfLong1 = new long[8];
            long[] arrayOfLong2 = new long[64];
            int[] arrayOfInt2 = new int[20];
            for (j = 0; j < 20; j++) {
                arrayOfInt2[j] = arrayOfByte[j] & 0xFF;
            }
            for (j = 0; j < 20; j++)
                arrayOfLong2[j] = arrayOfInt2[j];

            // For example, digest bytes 1, 7 and 13 of 10, 20 and 3 give digit 1 a sum of 33, so
            // it becomes '3'.
            for (j = 0; j < 4; j++) {
                arrayOfLong1[j] =
                        (arrayOfLong2[j] + arrayOfLong2[j + 6] +
                         arrayOfLong2[j + 12]);
            }

            arrayOfLong1[4] = (arrayOfLong2[16] + arrayOfLong2[17]);

            arrayOfLong1[5] = (arrayOfLong2[18] + arrayOfLong2[19]);
            for (j = 0; j < 6; j++) {
                switch ((int) (arrayOfLong1[j] %
                               10L)) {
                case 0:
                    i = 48;
                    break;
                case 1:
                    i = 49;
                    break;
                case 2:
                    i = 50;
                    break;
                case 3:
                    i = 51;
                    break;
                case 4:
                    i = 52;
                    break;
                case 5:
                    i = 53;
                    break;
                case 6:
                    i = 54;
                    break;
                case 7:
                    i = 55;
                    break;
                case 8:
                    i = 56;
                    break;
                case 9:
                    i = 57;
                    break;
                default:
                    i = 90;
                }

                // Six ASCII digits are written, then code[6] receives a zero, so code needs at
                // least seven bytes.
                code[j] = (byte) i;
            }
            code[j] = 0;
        } catch (Exception localException) {
        }
        // Returns 0 in every case, because any exception is swallowed above.
        return 0;
    }
}
