/*
 * Tests seamoonapi's checkpassword, passwordsyn and GetUnlockPIN by building keys in four layouts
 * (294-character, type 6, type 91 and type 7) with the project's own encoders, ciphers and MD5
 * checksums, then computing the expected code from the project's generators at the current
 * counter. A call that succeeds returns an updated key of the same length. A refused code returns
 * "0", a bad key "-1", and a 294-character key past its window "-99". Type-6 and 294-character
 * counters come from minute(). Type-91 and type-7 counters come from minutesSinceStart(), which
 * counts from START on the UTC+8 clock.
 */
package drarorix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.Test;

/**
 * Drives seamoonapi as a caller does. Every key is made here with the project's own
 * encoders and checksums under the placeholder keys and seeds of the source.
 */
public class SeamoonapiTest {
    /**
     * Twenty ASCII bytes, used both as the TOTP seed and as an HMAC key.
     */
    private static final byte[] SEED = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    /**
     * Twenty characters; key7 writes the first five at 94..98 and the rest from 124.
     */
    private static final String USER_INFO = "ABCDEFGHIJKLMNOPQRST";
    /** A seed and a user information longer than 40 bytes. */
    private static final String LONG = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghi";
    /**
     * Forty-five bytes, so it also exercises record(), which stores the seed length in a single
     * byte.
     */
    private static final byte[] LONG_SEED = LONG.getBytes(StandardCharsets.US_ASCII);
    /** Start time of the type-91 and type-7 tokens, on the library's UTC+8 clock. */
    private static final LocalDateTime START = LocalDateTime.of(2026, 1, 1, 0, 0, 0);

    /**
     * JUnit creates a fresh instance for each test, so no key state carries between tests.
     */
    private final seamoonapi api = new seamoonapi();

    // ---- keys ----

    /** 291-character type-6 key, made by TotpVerifier.buildRecord. */
    private static String key6(long timestamp, long window) {
        // This head has '9' at index 8, where the head used by
        // aCodeAheadOfTheClockIsAcceptedOnceWhenNoOffsetIsKept has '0'.
        return key6("SS000060900213075", SEED, timestamp, window);
    }

    /** A type-6 key with its first 17 characters and seed given; character 8 '0' keeps no counter offset. */
    private static String key6(String head, byte[] seed, long timestamp, long window) {
        OtpPacketTemplate r = new OtpPacketTemplate();
        // The data array must hold the whole seed, which here is up to 45 bytes for LONG_SEED.
        r.dataLength = (short) seed.length;
        System.arraycopy(seed, 0, r.data, 0, seed.length);
        r.mode = 1;
        r.timeStep = 60;
        r.timestamp = timestamp;
        // The cast keeps only the low 32 bits; a current minute counter plus 1000000 still fits in
        // an int.
        r.window = (int) window;
        String[] key = new String[1];
        // A 17-character head plus 274 zeros gives 291 characters; buildRecord writes the key into
        // the one-element array.
        new TotpVerifier().buildRecord(head + "0".repeat(274), r, key);
        return key[0];
    }

    /** The 120-byte record that OtpVerifier and OtpValidator decrypt. */
    private static byte[] record(byte[] seed, long timestamp) {
        byte[] b = new byte[120];
        // The seed occupies bytes 2..(1 + length), so even a 45-byte seed ends at byte 46, below
        // the start-time bytes at 52.
        b[0] = (byte) seed.length;
        System.arraycopy(seed, 0, b, 2, seed.length);
        // The timestamp goes little-endian into bytes 59..62.
        putInt(b, 59, timestamp);
        b[69] = 1;  // mode: 6 digits
        b[70] = 60; // time step
        return b;
    }

    private static void putInt(byte[] b, int at, long value) {
        // Writes the low byte first; for example, 0x01020304 becomes 04 03 02 01. Bits above 32
        // are dropped.
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }

    /** 294-character key: 20-character prefix, MD5 check value, TeaCipher record, "==". */
    private static String key294(long timestamp, long window) {
        byte[] b = record(SEED, timestamp);
        // The window goes into bytes 72..75.
        putInt(b, 72, window);
        String prefix = "SS000050900213075000";
        String rest = ByteCodec.bytesToHex(new TeaCipher().encrypt(b)) + "==";
        // The MD5 covers the key string plus prefix plus rest and is placed between them: 20 + 32
        // + hex + 2 characters, which gives 294 when the hex is 240 characters.
        return prefix + new Md5Hasher().md5Hex("MAC_KEY_PLACEHOLDER" + prefix + rest) + rest;
    }

    /** 291-character type-91 key: its record holds the start time in bytes 52..58. */
    private static String key91(long timestamp) {
        return key91(SEED, timestamp);
    }

    private static String key91(byte[] seed, long timestamp) {
        byte[] b = record(seed, timestamp);
        // The year is stored low byte then high byte, followed by the month and day; bytes 56..58
        // stay zero, matching START's midnight.
        b[52] = (byte) START.getYear();
        b[53] = (byte) (START.getYear() >> 8);
        b[54] = (byte) START.getMonthValue();
        b[55] = (byte) START.getDayOfMonth();
        b[71] = 1; // status
        String prefix = "SS000910000000000";
        String rest = ByteCodec.bytesToHex(new TeaCipher2().encrypt(b)) + "==";
        // The checksum key differs from key294's; the 17-character prefix, 32-character MD5, hex
        // record and "==" make up the 291 characters.
        return prefix + new Md5Hasher().md5Hex("CHECKSUM_KEY_PLACEHOLDER" + prefix + rest) + rest;
    }

    /** Writes value's decimal digits, zero-padded, at the given places of c. */
    private static void put(char[] c, long value, int... at) {
        // Fills the places from the last one back, one digit per place, so extra high digits are
        // dropped: put(c, 60, 387, 388, 389, 390) writes "0060".
        for (int i = at.length - 1; i >= 0; i--, value /= 10) {
            c[at[i]] = (char) ('0' + value % 10);
        }
    }

    /** 400-character type-7 key of a 60-second token last used 1000 minutes ago, with no counter offset. */
    private static String key7(String saved, LocalDateTime savedAt) {
        return key7(USER_INFO, saved, savedAt);
    }

    private static String key7(String userInfo, String saved, LocalDateTime savedAt) {
        // The token's end time is 1000 minutes ago, while START is its start.
        LocalDateTime end = nowUtc8().minusMinutes(1000);
        char[] c = "0".repeat(400).toCharArray();
        // '7' at index 6 marks the type.
        c[6] = '7';
        put(c, START.getYear(), 81, 82, 89, 90);
        put(c, START.getMonthValue(), 112, 113);
        put(c, START.getDayOfMonth(), 116, 117);
        put(c, end.getYear(), 110, 111, 114, 115);
        put(c, end.getMonthValue(), 118, 119);
        put(c, end.getDayOfMonth(), 87, 88);
        put(c, end.getHour(), 106, 107);
        put(c, end.getMinute(), 83, 84);
        // The length goes in three digits: 20 gives "020" and 45 gives "045".
        put(c, userInfo.length(), 91, 92, 93);
        userInfo.getChars(0, 5, c, 94);
        // For LONG, the remaining 40 characters fill 124..163.
        userInfo.getChars(5, userInfo.length(), c, 124);
        put(c, 60, 387, 388, 389, 390);
        if (saved != null) {
            // The six characters are scattered: saved[0] goes to 229, saved[1] to 231, saved[2] to
            // 228, saved[3] to 235, saved[4] to 234 and saved[5] to 230.
            int[] places = {229, 231, 228, 235, 234, 230};
            for (int i = 0; i < 6; i++) {
                c[places[i]] = saved.charAt(i);
            }
            put(c, savedAt.getYear() % 100, 232, 233);
            put(c, savedAt.getMonthValue(), 236, 237);
            put(c, savedAt.getHour(), 238, 239);
            put(c, savedAt.getDayOfMonth(), 240, 241);
            put(c, savedAt.getMinute(), 242, 243);
            // The use time is 600 seconds, so a password saved 60 seconds ago still falls inside
            // it.
            put(c, 600, 244, 245, 246); // use time in seconds
            put(c, savedAt.getSecond(), 247, 248);
        }
        String s = new String(c);
        // The MD5 skips characters 49..80, exactly the 32 places where its hex is then placed,
        // giving 49 + 32 + 319 = 400 characters.
        String md5 = new Md5Hasher().md5Hex("YOUR_SEED_HERE" + s.substring(0, 49) + s.substring(81));
        return s.substring(0, 49) + md5 + s.substring(81);
    }

    // ---- codes and clocks ----

    private static String totp(long counter) {
        byte[] six = new byte[6];
        // Writes six ASCII digits into six, using an 8-byte buffer alongside.
        new TotpVerifier().computeOtp(SEED, counter, six, new byte[8]);
        return new String(six, StandardCharsets.US_ASCII);
    }

    private static String code91(long counter) {
        return code91(SEED, counter);
    }

    private static String code91(byte[] seed, long counter) {
        byte[] out = new byte[10];
        new Sha1Digest().generateCode(seed, counter, (byte) 0, out);
        // Only the first six of the ten output bytes form the code.
        return new String(out, 0, 6, StandardCharsets.US_ASCII);
    }

    private static String code7(long counter) {
        return code7(USER_INFO, counter);
    }

    private static String code7(String userInfo, long counter) {
        // Copying to length + 1 appends a zero byte after the ASCII user information.
        byte[] info = Arrays.copyOf(userInfo.getBytes(StandardCharsets.US_ASCII), userInfo.length() + 1);
        byte[] out = new byte[10];
        new OtpCodeGenerator().generateCode(info, counter, (byte) 0, out);
        return new String(out, 0, 6, StandardCharsets.US_ASCII);
    }

    private static LocalDateTime nowUtc8() {
        return LocalDateTime.now(ZoneOffset.ofHours(8));
    }

    /** Minutes from START to now, as the library reads both UTC+8 wall times in the local zone. */
    private static long minutesSinceStart() {
        ZoneId zone = ZoneId.systemDefault();
        // Both times are placed in the same system zone, so the zone cancels out; toMinutes
        // truncates partial minutes.
        return Duration.between(START.atZone(zone), nowUtc8().atZone(zone)).toMinutes();
    }

    private static long minute() {
        // The counter for a 60-second step, the same one the type-6 and 294-character keys use.
        return TotpVerifier.currentCounter(60);
    }

    private static String changed(String key, int at) {
        // A '0' becomes '1' and any other character becomes '0', so the key always changes at that
        // place.
        char c = key.charAt(at) == '0' ? '1' : '0';
        return key.substring(0, at) + c + key.substring(at + 1);
    }

    // ---- checkpassword ----

    private void assertAcceptedOnce(String key, String code) {
        String updated = api.checkpassword(key, code);
        assertEquals(updated, key.length(), updated.length());
        // A second use of the same code must return "0" rather than "-1", which shows the updated
        // key still passes its checksum.
        assertNotEquals(key, updated);
        assertEquals("the updated key passes its checksum and refuses the used code",
                "0", api.checkpassword(updated, code));
    }

    @Test
    public void checkpasswordAcceptsTheCurrentCodeOnceInEachFormat() {
        long minute = minute();
        // The timestamp 1000 minutes back and the window 1000000 minutes ahead put the current
        // minute well inside the window.
        assertAcceptedOnce(key294(minute - 1000, minute + 1000000), totp(minute));
        assertAcceptedOnce(key6(minute - 1000, minute + 1000000), totp(minute));
        long m91 = minutesSinceStart();
        assertAcceptedOnce(key91(m91 - 1000), code91(m91));
        assertAcceptedOnce(key7(null, null), code7(minutesSinceStart()));
    }

    @Test
    public void aCodeAheadOfTheClockIsAcceptedOnceWhenNoOffsetIsKept() {
        long minute = minute();
        // A code three minutes ahead of the clock.
        assertAcceptedOnce(key6("SS000060000213075", SEED, minute - 1000, minute + 1000000), totp(minute + 3));
    }

    @Test
    public void seedsAndUserInformationOver40BytesVerify() {
        long m = minutesSinceStart();
        assertAcceptedOnce(key91(LONG_SEED, m - 1000), code91(LONG_SEED, m));
        assertAcceptedOnce(key7(LONG, null, null), code7(LONG, m));
    }

    // ---- passwordsyn ----

    private void assertOnlySynAccepts(String key, String code) {
        // The code lies outside checkpassword's window, so it returns "0", yet passwordsyn still
        // returns a changed key of the same length.
        assertEquals("0", api.checkpassword(key, code));
        String synced = api.passwordsyn(key, code);
        assertEquals(synced, key.length(), synced.length());
        assertNotEquals(key, synced);
    }

    @Test
    public void passwordsynAcceptsCodesOutsideCheckpasswordsWindow() {
        long minute = minute();
        // The offsets are +30 and +100 minutes for TOTP, −30 for type 91 and +200 for type 7.
        assertOnlySynAccepts(key294(minute - 1000, minute + 1000000), totp(minute + 30));
        assertOnlySynAccepts(key6(minute - 1000, minute + 1000000), totp(minute + 100));
        long m91 = minutesSinceStart();
        assertOnlySynAccepts(key91(m91 - 1000), code91(m91 - 30));
        assertOnlySynAccepts(key7(null, null), code7(minutesSinceStart() + 200));
    }

    // ---- GetUnlockPIN ----

    private static byte[] hmacSha1(byte[] key, byte[] message) throws Exception {
        // The platform's HmacSHA1 serves as an independent reference.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(message);
    }

    @Test
    public void unlockPinIsTheHotpOfTheSeedAtTheChallenge() throws Exception {
        long minute = minute();
        int challenge = 952886;
        for (byte[] seed : new byte[][] {SEED, LONG_SEED}) {
            // The challenge becomes an 8-byte big-endian counter, since ByteBuffer is big-endian
            // by default.
            byte[] h = hmacSha1(seed, ByteBuffer.allocate(8).putLong(challenge).array());
            // Dynamic truncation: the low nibble of the last byte picks the offset, four bytes are
            // read with the top bit cleared, then the value is taken mod 10^6 and zero-padded to
            // six digits.
            int o = h[19] & 0xf;
            int bin = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
            String expected = String.format("%06d", bin % 1000000);
            assertEquals(expected, api.GetUnlockPIN(key6("SS000060900213075", seed, minute - 1000, minute + 1000000),
                    Integer.toString(challenge)));
        }
        // A 90-byte key exceeds HMAC-SHA1's 64-byte block, so it must be hashed first; Hmac.hmac
        // takes the message before the key.
        byte[] keyOverABlock = LONG.repeat(2).getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hmacSha1(keyOverABlock, SEED), Hmac.hmac(SEED, keyOverABlock, 20));
    }

    // ---- error paths ----

    @Test
    public void aKeyWithOneCharacterChangedIsBad() {
        long minute = minute();
        long m91 = minutesSinceStart();
        // Index 100 lies past each key's prefix and check value, inside the checksummed text, so
        // flipping it gives "-1".
        assertEquals("-1", api.checkpassword(changed(key294(minute - 1000, minute + 1000000), 100), totp(minute)));
        assertEquals("-1", api.checkpassword(changed(key6(minute - 1000, minute + 1000000), 100), totp(minute)));
        assertEquals("-1", api.checkpassword(changed(key91(m91 - 1000), 100), code91(m91)));
        assertEquals("-1", api.checkpassword(changed(key7(null, null), 100),
                code7(m91)));
    }

    @Test
    public void aKeyTooShortForItsTypeIsBad() {
        // Five characters are too short for any layout; both the api and the checksum check reject
        // them.
        assertEquals("-1", api.checkpassword("SS091", "123456"));
        assertEquals(-1, new OtpValidator().checkChecksum("SS091"));
    }

    @Test
    public void keyChecksumsHashEveryByteOfNonAsciiText() throws Exception {
        String text = "SS\u00e9000060900213075";
        // The default charset may give several bytes per character here; md5Hex must match the
        // digest of every one of them.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes());
        assertEquals(ByteCodec.bytesToHex(md5), new Md5Hasher().md5Hex(text));
    }

    @Test
    public void aCodeOfTheWrongLengthIsRefused() {
        long minute = minute();
        // A seven-digit code yields "0" (refused), not "-1" (bad key).
        assertEquals("0", api.checkpassword(key294(minute - 1000, minute + 1000000), "1234567"));
        assertEquals("0", api.checkpassword(key6(minute - 1000, minute + 1000000), "1234567"));
        assertEquals("0", api.checkpassword(key91(minutesSinceStart() - 1000), "1234567"));
        assertEquals("0", api.checkpassword(key7(null, null), "1234567"));
    }

    @Test
    public void aTokenPastItsWindowIsRefused() {
        long minute = minute();
        // Both keys' windows end one minute ago; the type-6 key gives "-1" while the 294-character
        // key gives "-99".
        assertEquals("-1", api.checkpassword(key6(minute - 1000, minute - 1), totp(minute)));
        assertEquals("-99", api.checkpassword(key294(minute - 1000, minute - 1), totp(minute)));
    }

    // ---- type 7 ----

    @Test
    public void aSavedPasswordIsAcceptedOnceWithinItsUseTime() {
        String key = key7("123456", nowUtc8().minusSeconds(60));
        // The saved password is accepted even though it is not the current code.
        String updated = api.checkpassword(key, "123456");
        assertEquals(updated, 400, updated.length());
        for (int at : new int[] {228, 229, 230, 231, 234, 235}) {
            assertEquals("the saved password is cleared", '0', updated.charAt(at));
        }
        assertEquals("0", api.checkpassword(updated, "123456"));
    }

    @Test
    public void aTokenBehindTheClockKeepsItsSyncAfterPasswordsyn() {
        String key = key7(null, null);
        // Syncs with the code from 100 minutes ago, putting the token behind the clock.
        String synced = api.passwordsyn(key, code7(minutesSinceStart() - 100));
        assertEquals(synced, 400, synced.length());
        // The next minute's code, 99 minutes behind, is then accepted by checkpassword.
        String next = api.checkpassword(synced, code7(minutesSinceStart() - 99));
        assertEquals(next, 400, next.length());
    }
}
