/*
 * Encrypts and decrypts byte arrays in independent 8-byte blocks with a TEA-style Feistel of 16
 * rounds under the four-word key held in the instance. Each block is read as two 32-bit words
 * through ByteCodec.bytesToInt and mixed with unsigned 32-bit arithmetic emulated in long values.
 * The words are then written back through reverseBytes, intsToBytes and reverseWordBytes. decrypt
 * runs the same rounds backwards from the final round sum, so it undoes encrypt under the same
 * key. No state links one block to the next.
 */
package drarorix;

/*
 * TEA, the Tiny Encryption Algorithm, 128-bit key version
 */

public final class TeaCipher {
    /**
     * Four 32-bit key words, copied into k0..k3 at the start of every block.
     */
    private int key[];
    
    public TeaCipher() {
        /* 128-bit cipher key as four 32-bit words */
        this.key = new int[] { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };
    }
    
    /**
     * Swaps the byte order of a 32-bit value held in a long. Byte 0 moves to byte 3, byte 1 to
     * byte 2, byte 2 to byte 1, and bits from 24 up shift down to byte 0. Callers pass values in
     * 0..2^32-1, so the result fits in 32 bits; for example, 0x11223344 gives 0x44332211.
     */
    private static long reverseBytes(long i, boolean signed) {
        long b0 = (((i & 0x00000000000000FFL) << 24) | ((i & 0x000000000000FF00L) << 8)
                | ((i & 0x0000000000FF0000L) >> 8) | ((i & 0xFFFFFFFFFF000000L) >> 24));
        
        return b0;
    }
    
    /**
     * Reverses each group of four bytes into a new array. An array whose length is not a multiple
     * of 4 is returned as is, without copying.
     */
    private static byte[] reverseWordBytes(byte[] b) {
        int len = b.length;
        byte[] result = b;
        
        int i = 0;
        
        if ((len % 4) != 0) {
            return (b);
        } else {
            result = new byte[b.length];
            
            for (i = 0; i < b.length; i = i + 4) {
                // Case of : {1,2,3,4,5,6,7,8} to {4,3,2,1,8,7,6,5}
                result[i] = b[i + 3];
                result[i + 1] = b[i + 2];
                result[i + 2] = b[i + 1];
                result[i + 3] = b[i];
            }
        }
        
        return (result);
    }
    
    /**
     * Writes i[0] and then i[1] high byte first into eight bytes, so i needs at least two entries.
     */
    private static byte[] intsToBytes(int i[], int format) {
        byte b[] = new byte[8];
        /* 1 INT produces 4 bytes, 2 INT produces 8 bytes */
        
        int bytesPos = 0;
        
        for (int z = 0; z < b.length; z = z + 4) {
            b[z + 3] = (byte) i[bytesPos];
            b[z + 2] = (byte) (i[bytesPos] >> (8));
            b[z + 1] = (byte) (i[bytesPos] >> (16));
            b[z] = (byte) (i[bytesPos] >>> (24));
            
            bytesPos++;
        }
        
        return (b);
    }
    
    /**
     * The input length must be a multiple of 8, because the output has the input's length and a
     * trailing partial block makes the reads at p + q run past the array and throw. An empty array
     * gives an empty result.
     */
    public final byte[] encrypt(byte[] byPlainText) {
        byte byTemp[], byWordsLo[], byWordsHi[];
        byte[] byWords, byCipherText;
        
        int[] wcodes;
        
        int q;
        
        ByteCodec bytecodec;
        
        byCipherText = new byte[byPlainText.length];
        
        for (q = 0; q < byCipherText.length; q = q + 8) {
            int n = 16;
            long sum = 0;
            
            wcodes = new int[2];
            
            int v0 = 0;
            int v1 = 0; // v0, v1 = unpacked input block
            
            int k0 = 0;
            int k1 = 0;
            int k2 = 0;
            int k3 = 0;
            
            long delta = 0x9E3779B9; // key schedule constant
            
            k0 = key[0]; // cache key
            k1 = key[1]; // cache key
            k2 = key[2]; // cache key
            k3 = key[3]; // cache key
            
            byWordsHi = new byte[4];
            byWordsLo = new byte[4];
            
            for (int p = 0; p < 4; p++) {
                byWordsHi[p] = byPlainText[p + q];
            }
            
            for (int y = 0; y < 4; y++) {
                byWordsLo[y] = byPlainText[y + 4 + q];
            }
            
            bytecodec = new ByteCodec();
            wcodes[0] = bytecodec.bytesToInt(byWordsHi);
            wcodes[1] = bytecodec.bytesToInt(byWordsLo);
            
            v0 = wcodes[0];
            v1 = wcodes[1];
            
            sum = 0;
            delta = 0x9E3779B9;
            
            // The hex literal is a negative int, so adding 2^32 turns delta into its unsigned
            // value before it is added to sum.
            if (delta < 0) {
                delta = 0x100000000L + delta;
            }
            
            // basic cycle start
            for (int i = 0; i < n; i += 1) {
                
                // After round i, sum holds i * delta kept within the unsigned 32-bit range, and
                // only its low 32 bits reach the round function.
                sum += delta;
                
                // Keep 'sum' within the unsigned 32-bit range
                if (sum < 0) {
                    sum = (4294967296L + (sum));
                }
                
                // Both operands are below 2^32, so one subtraction brings an overflowing sum back
                // into range.
                if (sum > 0x100000000L) {
                    sum = sum - 0x100000000L;
                }
                
                // Shifting in long and casting to int keeps the low 32 bits, which is the result
                // of an unsigned 32-bit left shift.
                int v1Sh = (int) ((((long) v1) << 4)); // v1 << 4
                
                if (v1Sh < 0) {
                    v1Sh = (int) (0x100000000L + (v1Sh));
                }
                
                // d1, l1 and h2 are the three terms (v1 << 4) + k0, v1 + sum and (v1 >>> 5) + k1,
                // and each is needed only in its low 32 bits.
                long d1 = v1Sh + k0;
                int l1 = (int) (((long) v1) + sum);
                
                int v5Sh = (int) (v1 >>> 5); // v1 >> 5
                
                if (v5Sh < 0) {
                    v5Sh = (int) (0x100000000L + (v5Sh));
                }
                
                long p3 = (long) v5Sh;
                long h2 = p3 + k1;
                
                if (h2 > 0x100000000L) {
                    h2 = (h2 - 0x100000000L);
                }
                
                // The int casts drop bits above 32 before the XOR, and the negative check turns
                // the result into its unsigned value before it is added to v0.
                long j3 = ((int) d1 ^ (int) l1 ^ (int) h2);
                
                if (j3 < 0) {
                    j3 = (long) (0x100000000L + j3);
                }
                
                if (v0 < 0) {
                    v0 = (int) (0x100000000L + ((long) v0));
                }
                
                // The int cast at the next assignment keeps the low 32 bits whichever branch runs,
                // so v0 becomes v0 + F(v1) modulo 2^32; this is the first half-round.
                long v0v1 = v0 + j3;
                
                if (v0v1 > 0x100000000L) {
                    v0v1 = v0v1 - 0x100000000L;
                }
                
                v0 = (int) v0v1;
                
                // Second half-round: the same function of the updated v0, built with k2, sum and
                // k3, is added to v1.
                int v0Sh = (int) (v0 << 4); // v0 << 4
                
                if (v0Sh < 0) {
                    v0Sh = (int) (0x100000000L + (v0Sh));
                }
                
                long h3 = v0Sh + k2;
                
                if (h3 > 0x100000000L) {
                    h3 = h3 - 0x100000000L;
                }
                
                int v0L = (int) h3;
                
                if (v0 < 0) {
                    v0 = (int) (0x100000000L + ((long) v0));
                }
                
                long v6Sh = (int) (v0 + sum); // v0 + sum
                
                if (v6Sh < 0) {
                    v6Sh = ((long) (0x100000000L + (v6Sh)));
                }
                
                int b3 = (int) v6Sh;
                
                int v0Sh2 = (int) (v0 >>> 5); // v0 >> 5
                
                if (v0Sh2 < 0) {
                    v0Sh2 = (int) (0x100000000L + ((long) v0Sh2));
                }
                
                long p1 = v0Sh2 + k3;
                
                if (p1 > 0x100000000L) {
                    p1 = p1 - 0x100000000L;
                }
                
                int l5s = (int) p1;
                
                if (v1 < 0) {
                    v1 = (int) (0x100000000L + ((long) v1));
                }
                
                if (v1 > 0x100000000L) {
                    v1 = (int) (v1 - 0x100000000L);
                }
                
                // The XOR of three ints can be negative, so adding 2^32 makes it unsigned before
                // the addition to v1.
                long p4 = v0L ^ b3 ^ l5s;
                
                if (p4 < 0) {
                    p4 = (0x100000000L + (p4));
                }
                
                long p5 = v1 + p4;
                
                if (p5 > 0x100000000L) {
                    p5 = (p5 - 0x100000000L);
                }
                
                // Only the low 32 bits survive the cast, so v1 ends the round as v1 + F(v0) modulo
                // 2^32.
                v1 = (int) p5;
            }
            
            // Keep 32-bits using Long
            long v0Long = v0;
            // Each word is widened to an unsigned long, so reverseBytes sees a value in 0..2^32-1
            // and its top-byte mask brings down no sign bits.
            if (v0Long < 0) {
                v0Long = 0x100000000L + v0Long;
            }
            
            wcodes[0] = (int) reverseBytes(v0Long, true);
            
            long v1Long = v1;
            if (v1Long < 0) {
                v1Long = 0x100000000L + v1Long;
            }
            
            wcodes[1] = (int) reverseBytes(v1Long, true);
            
            // The byte swaps cancel out. For v0 = 0x11223344, reverseBytes gives 0x44332211,
            // intsToBytes writes 44 33 22 11, and reverseWordBytes restores 11 22 33 44, so each
            // word lands high byte first.
            byTemp = intsToBytes(wcodes, 0);
            
            /* Bytes are always reverse */
            byWords = reverseWordBytes(byTemp);
            
            // Copy the bytes thru it's indexes
            System.arraycopy(byWords, 0, byCipherText, q, 8);
        }
        
        return (byCipherText);
    }
    
    /**
     * Inverts encrypt block by block under the same length rule. Each round recomputes the
     * function from the current v0 to undo v1's addition, then from the restored v1 to undo v0's,
     * and then subtracts delta.
     */
    public final byte[] decrypt(byte[] byCipherText) {
        byte byTemp[], byWordsLo[], byWordsHi[];
        byte byPlainText[], byWords[];
        
        int[] wcodes;
        
        int q;
        
        ByteCodec bytecodec;
        
        byPlainText = new byte[byCipherText.length];
        
        for (q = 0; q < byCipherText.length; q = q + 8) {
            int n = 16;
            
            wcodes = new int[2];
            
            long sum = -478700656L, delta = 0x9E3779B9;
            int v0 = 0;
            int v1 = 0; // v0, v1 = unpacked input block
            
            int k0 = 0;
            int k1 = 0;
            int k2 = 0;
            int k3 = 0;
            
            k0 = key[0]; // cache key
            k1 = key[1]; // cache key
            k2 = key[2]; // cache key
            k3 = key[3]; // cache key
            
            // sum = 16 * delta
            sum = (long) (0xE3779B90);
            
            // The literal is a negative int, so adding 2^32 gives the unsigned start value.
            // Starting at 16 * delta makes the first round use the sum of encrypt's last round,
            // and after 16 subtractions sum is back to zero.
            if (sum < 0) {
                sum = 0x100000000L + sum;
            }
            
            delta = 0x9E3779B9;
            
            if (delta < 0) {
                delta = 0x100000000L + delta;
            }
            
            byWordsHi = new byte[4];
            byWordsLo = new byte[4];
            
            for (int p = 0; p < 4; p++) {
                byWordsHi[p] = byCipherText[p + q];
            }
            
            for (int y = 0; y < 4; y++) {
                byWordsLo[y] = byCipherText[y + 4 + q];
            }
            
            bytecodec = new ByteCodec();
            wcodes[0] = bytecodec.bytesToInt(byWordsHi);
            wcodes[1] = bytecodec.bytesToInt(byWordsLo);
            
            v0 = wcodes[0];
            v1 = wcodes[1];
            
            for (int i = 0; i < n; i += 1) {
                
                int v0Sh = (int) (v0 << 4); // v0 << 4
                
                if (v0Sh < 0) {
                    v0Sh = (int) (0x100000000L + ((long) v0Sh));
                }
                
                long h3 = v0Sh + k2;
                
                if (v0 < 0) {
                    v0 = (int) (0x100000000L + ((long) v0));
                }
                
                long b3 = (v0 + sum);
                
                if (b3 < 0) {
                    b3 = (0x100000000L + (b3));
                }
                
                int v0Sh2 = (int) (v0 >>> 5); // v0 >> 5
                
                if (v0Sh2 < 0) {
                    v0Sh2 = (int) (0x100000000L + ((long) v0Sh2));
                }
                
                long l5s = v0Sh2 + k3;
                
                if (v1 < 0) {
                    v1 = (int) (0x100000000L + ((long) v1));
                }
                
                // Subtracting in int arithmetic wraps modulo 2^32, which undoes the addition that
                // encrypt's second half-round made to v1.
                long p5 = v1 - ((int) h3 ^ (int) b3 ^ (int) l5s);
                
                v1 = (int) (p5);
                
                // The function is rebuilt from the just-restored v1, the same way encrypt computed
                // it before updating v0.
                int v1Sh = (int) ((((long) v1) << 4)); // v1 << 4
                
                if (v1Sh < 0) {
                    v1Sh = (int) (0x100000000L + (v1Sh));
                }
                
                long d1 = v1Sh + k0;
                long l1 = (int) (v1 + sum);
                
                int v5Sh = (int) (v1 >>> 5); // v1 >> 5
                
                if (v5Sh < 0) {
                    v5Sh = (int) (0x100000000L + (v5Sh));
                }
                
                long h2 = v5Sh + k1;
                
                long p = (long) ((int) d1 ^ (int) l1 ^ (int) h2);
                
                if (v0 < 0) {
                    v0 = (int) (0x100000000L + ((long) v0));
                }
                
                // Cutting v0 - p to int undoes encrypt's first half-round.
                long v0v1 = v0 - p;
                
                v0 = (int) (v0v1);
                
                // Stepping sum back after both half-rounds keeps it equal to the sum encrypt used
                // in the matching round, and the check below wraps it when it drops under zero.
                sum -= delta;
                
                if (sum < 0) {
                    sum = (0x100000000L + (sum));
                }
            }
            
            // Keep 32-bits using Long
            long v0Long = v0;
            if (v0Long < 0) {
                v0Long = 0x100000000L + v0Long;
            }
            
            // The two words go through the same swap sequence as in encrypt, so they are written
            // high byte first.
            wcodes[0] = (int) reverseBytes(v0Long, true);
            
            long v1Long = v1;
            if (v1Long < 0) {
                v1Long = 0x100000000L + v1Long;
            }
            
            wcodes[1] = (int) reverseBytes(v1Long, true);
            
            byTemp = intsToBytes(wcodes, 0);
            
            /* Bytes are always reverse */
            byWords = reverseWordBytes(byTemp);
            
            // Copy the bytes thru it's indexes
            System.arraycopy(byWords, 0, byPlainText, q, 8);
        }
        
        return (byPlainText);
    }
}
