/*
 * Computes an HMAC over a message with SHA-1 from Sha1Digest. The key is fitted to a 64-byte block
 * and XORed into separate inner and outer pads. The digest of the inner pad plus the message is
 * then hashed again behind the outer pad, and that second digest is returned.
 */
package drarorix;

/*
 * Calculate hmac-sha1
 */

public final class Hmac {
    
    public Hmac() {
    }
    
    /**
     * Returns the first 64 bytes of source followed by all of source2. Source must hold at least
     * 64 bytes or the copy throws, and any bytes of source past 64 are dropped.
     */
    private static byte[] concat(byte[] source, byte[] source2) {
        byte[] b;
        
        b = new byte[64 + source2.length];
        
        for (int z = 0; z < 64; z++) {
            b[z] = source[z];
        }
        
        for (int y = 0; y < source2.length; y++) {
            b[y + 64] = source2[y];
        }
        
        return (b);
    }
    
    public static byte[] hmac(byte[] message, byte[] key, int blocksize) {
        byte i_key_pad[], i_key_pad_combined[];
        byte o_key_pad[], o_key_pad_combined[];
        byte paddedkey[], text[];
        
        int j;
        byte k1Element, k2Element;
        Sha1Digest sha1obj;
        
        // the pads always use a 64-byte block; blocksize is not used
        i_key_pad = new byte[64];
        o_key_pad = new byte[64];
        paddedkey = new byte[64];
        
        sha1obj = new Sha1Digest();
        
        // Copy as possible; a key longer than a block is hashed first
        if (key.length > 64) {
            key = sha1obj.sha1(key);
        }
        // A key of up to 64 bytes is copied as is, and a longer key was replaced by its digest
        // above, so the copy fits in paddedkey.
        for (j = 0; j < key.length; j++) {
            paddedkey[j] = key[j];
        }
        
        // Pad with additional 0s
        for (j = key.length; j < 64; j++) {
            paddedkey[j] = (byte) 0;
        }
        
        for (j = 0; j < 64; j++) {
            k1Element = (byte) (paddedkey[j] ^ ((byte) 0x36));
            k2Element = (byte) (paddedkey[j] ^ ((byte) 0x5C));
            i_key_pad[j] = k1Element; // XOR ipad
            o_key_pad[j] = k2Element; // XOR opad
        }
        
        i_key_pad_combined = concat(i_key_pad, message);
        text = sha1obj.sha1(i_key_pad_combined);
        o_key_pad_combined = concat(o_key_pad, text);
        
        text = sha1obj.sha1(o_key_pad_combined);
        
        return (text);
    }
}
