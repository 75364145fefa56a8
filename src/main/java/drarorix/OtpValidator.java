package drarorix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * The key string is 291 characters: chars 5 and 6 are "91", chars 17 to 48 hold an MD5 hex
 * checksum, chars 49 to 288 hex-encode the encrypted 120-byte record, and chars 289 to 290 are
 * "==".
 */
public final class OtpValidator {
    private String key;
    
    public OtpValidator() {
        // Prefix mixed into every checksum; keys verify only under the same value that wrote them.
        this.key = "CHECKSUM_KEY_PLACEHOLDER";
    }
    
    /**
     * Returns the current wall-clock time at UTC+8 as separate fields; if anything throws, all
     * fields stay 0.
     */
    private static DateTimeFields nowGreenwich() {
        Calendar cal;
        TimeZone tz;
        int hour, minute, day, month, year, second;
        DateTimeFields dtt;
        
        dtt = new DateTimeFields();
        
        try {
            tz = TimeZone.getTimeZone("Etc/Greenwich");
            cal = Calendar.getInstance(tz);
            
            // shift to UTC+8
            cal.add(cal.HOUR, 8);
            
            hour = cal.get(cal.HOUR_OF_DAY);
            day = cal.get(cal.DAY_OF_MONTH);
            month = cal.get(cal.MONTH) + 1;
            year = cal.get(cal.YEAR);
            
            minute = cal.get(cal.MINUTE);
            second = cal.get(cal.SECOND);
            
            dtt.day = day;
            dtt.year = year;
            dtt.month = month;
            dtt.hour = hour;
            dtt.minute = minute;
            dtt.second = second;
        } catch (Exception e) {
        }
        
        return(dtt);
    }
    
    /*
     * Check if the checksum is correct or incorrect
     * 
     * @param skey
     *            the Key to check if it is authentic. It returns the value:
     *            1:check is ok -1:given key is badly formed or corrupted
     */
    public final int checkChecksum(String skey) {
        // The checksum is the MD5 hex of the prefix, chars 0 to 16 and chars 49 to 290; the stored
        // digest at 17 to 48 is left out of its own input.
        Md5Hasher md5;
        
        String keyhost, mdigest, msgdata;
        
        int keylen;
        
        md5 = new Md5Hasher();
        
        // A null skey throws NullPointerException here; the verify methods test for null first.
        keyhost = skey.trim();
        
        // trim white spaces
        mdigest = keyhost;
        keylen = keyhost.length();
        
        // Length and position checks apply to the trimmed text; anything other than exactly 291
        // characters is rejected.
        if (keylen > 6 && mdigest.charAt(5) == '9' && mdigest.charAt(6) == '1') {
            if (keylen == 291) {
                msgdata = this.key + mdigest.substring(0, 17);
                msgdata = msgdata + mdigest.substring(49, 291);
                
                msgdata = md5.md5Hex(msgdata);
                
                if (mdigest.substring(17, 49).equals(msgdata)) {
                    // checksum is ok and/key is good for use
                    return 1;
                } else {
                    // checksum failed
                    return -1;
                }
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }
    
    /*
     * Decode the OTP Record of the given key into dest[0].
     * 
     * @param skey
     *            the OTP key string. It returns the value:
     *            1:decoded 0:missing or badly sized key
     */
    
    private static int decodeRecord(String skey, OtpPacket dest[]) {
        // The slice skips the trailing "==", leaving 240 hex characters for the 120-byte record
        // read below.
        String secdata;
        
        byte[] byData, byBlock;
        
        int i;
        
        OtpPacket pk;
        
        ByteCodec bytecodec;
        TeaCipher2 decoder2;
        
        if (skey == null) {
            return 0;
        } else {
            if (skey.length() != 291)
                return 0;
        }
        
        bytecodec = new ByteCodec();
        decoder2 = new TeaCipher2();
        
        secdata = skey.substring(49, 289);
        
        byData = bytecodec.hexToBytes(secdata);
        
        byData = decoder2.decrypt(byData);
        
        pk = dest[0];
        byBlock = byData;
        
        byte[] tmpBlock2;
        
        // Multi-byte fields are stored with bytes reversed relative to the array given to
        // bytesToShort and bytesToInt; encodeRecord writes them back in the same reversed order.
        tmpBlock2 = new byte[] { byBlock[1], byBlock[0] };
        pk.dataLength = (short) bytecodec.bytesToShort(tmpBlock2);
        
        // the data field occupies bytes 2..51 of the record
        if (pk.dataLength < 0 || pk.dataLength > 50
                || pk.dataLength > pk.data.length) {
            return 0;
        }
        
        for (i = 0; i < pk.dataLength; i++)
            pk.data[i] = byBlock[i + 2];
        
        tmpBlock2 = new byte[] { byBlock[53], byBlock[52] };
        pk.checksum = (short) bytecodec.bytesToShort(tmpBlock2);
        
        pk.version = byBlock[54];
        pk.digits = byBlock[55];
        pk.algorithm = byBlock[56];
        pk.keyLength = byBlock[57];
        pk.flags = byBlock[58];
        
        byte[] tmpBlock4;
        
        tmpBlock4 = new byte[] { byBlock[62], byBlock[61], byBlock[60],
                byBlock[59] };
        pk.timestamp = bytecodec.bytesToInt(tmpBlock4);
        
        pk.drift = byBlock[63];
        
        tmpBlock4 = new byte[] { byBlock[67], byBlock[66], byBlock[65],
                byBlock[64] };
        pk.lastCounter = bytecodec.bytesToInt(tmpBlock4);
        
        pk.attempts = byBlock[68];
        pk.mode = byBlock[69];
        pk.timeStep = byBlock[70];
        pk.status = byBlock[71];
        
        for (i = 0; i < 48; i++) {
            pk.tail[i] = byBlock[i + 72];
        }
        
        return 1;
    }
    
    /*
     * After the authentication, again encode the data using the same algorithm
     * and write the updated key to dest[0].
     * 
     * @param source
     *            the Key to re-encode. It returns the value: 1:process is ok
     */
    
    private int encodeRecord(String source, OtpPacket pk, String dest[]) {
        // Rebuilds the 120-byte record from pk, encrypts it, splices its hex over chars 49 to 288
        // and recomputes the checksum into chars 17 to 48.
        byte message[];
        String mdigest = "";
        int i;
        
        Md5Hasher md5;
        ByteCodec bytecodec;
        TeaCipher2 coder2;
        
        dest[0] = source;
        
        bytecodec = new ByteCodec();
        
        message = new byte[120];
        
        // Overwrite the data portion
        byte[] tmpBlock2;
        
        tmpBlock2 = bytecodec.shortToBytes(pk.dataLength);
        message[0] = tmpBlock2[1];
        message[1] = tmpBlock2[0];
        
        // All 50 data bytes are written regardless of dataLength, and 48 tail bytes below, so
        // pk.data and pk.tail must be at least that long.
        for (i = 0; i < 50; i++)
            message[i + 2] = pk.data[i];
        
        tmpBlock2 = bytecodec.shortToBytes(pk.checksum);
        message[52] = tmpBlock2[1];
        message[53] = tmpBlock2[0];
        
        message[54] = pk.version;
        message[55] = pk.digits;
        message[56] = pk.algorithm;
        message[57] = pk.keyLength;
        message[58] = pk.flags;
        
        byte[] tmpBlock4;
        
        // Only the low 32 bits of timestamp and lastCounter survive the round trip.
        tmpBlock4 = bytecodec.intToBytes((int) pk.timestamp);
        message[59] = tmpBlock4[3];
        message[60] = tmpBlock4[2];
        message[61] = tmpBlock4[1];
        message[62] = tmpBlock4[0];
        
        message[63] = pk.drift;
        
        tmpBlock4 = bytecodec.intToBytes((int) pk.lastCounter);
        message[64] = tmpBlock4[3];
        message[65] = tmpBlock4[2];
        message[66] = tmpBlock4[1];
        message[67] = tmpBlock4[0];
        
        message[68] = pk.attempts;
        message[69] = pk.mode;
        message[70] = pk.timeStep;
        message[71] = pk.status;
        
        for (i = 0; i < 48; i++) {
            message[i + 72] = pk.tail[i];
        }
        
        // encode the overwritten block
        coder2 = new TeaCipher2();
        message = coder2.encrypt(message);
        
        mdigest = bytecodec.bytesToHex(message);
        
        // The result stays 291 characters only if the hex text is 240 characters, two per record
        // byte.
        source = source.substring(0, 49) + mdigest + "==";
        
        // Same formula as checkChecksum, so a freshly written key passes its own check.
        mdigest = this.key + source.substring(0, 17);
        mdigest = mdigest + source.substring(49, 291);
        
        md5 = new Md5Hasher();
        mdigest = md5.md5Hex(mdigest);
        
        dest[0] = source.substring(0, 17) + mdigest + source.substring(49);
        
        return 1;
    }
    
    /**
     * Each time is floored to whole minutes before subtracting: dt 10:00:30 and now 10:05:10 give
     * 605 - 600 = 5.
     */
    private long minutesSince(DateTimeFields dt) {
        Date dDate, nowDate;
        SimpleDateFormat dBasicDateFormat;
        ParsePosition dParsedDate;
        
        DateTimeFields now;
        
        long minutes;
        
        dBasicDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        dParsedDate = new java.text.ParsePosition(0);
        dDate = dBasicDateFormat.parse(dt.format(), dParsedDate);
        
        ParsePosition dParsedDate2 = new java.text.ParsePosition(0);
        now = nowGreenwich();
        nowDate = dBasicDateFormat.parse(now.format(), dParsedDate2);
        
        minutes = ((nowDate.getTime() / 1000) / 60)
                - ((dDate.getTime() / 1000) / 60);
        
        return (minutes);
    }
    
    /**
     * Whole days since the stored timestamp, clamped to 0..1800; for example 200000 minutes gives
     * 138 days.
     */
    private int daysSince(DateTimeFields dt, long minutes) {
        long currMinutes, diffMinutes;
        long days = 0;
        
        currMinutes = minutesSince(dt);
        
        diffMinutes = (currMinutes - minutes);
        
        days = diffMinutes / 60 / 24;
        
        if ((days < 0)) {
            return 0;
        } else if (days > 1800) {
            // capped at 1800 days
            return 1800;
        } else {
            return (int) days;
        }
    }
    
    /*
     * Authenticate the given key using the given PIN code
     * 
     * @param skey the Key to check if it is authentic It returns the value:
     * 200:authentic 300:access denied -1:invalid or corrupted key
     */
    
    public final int verifyShortWindow(String skey, String otp, String dest[],
            int flag) {
        // 300 means the code was rejected; -1 is kept for null arguments and for keys failing the
        // checksum, the prefix or the record decode.
        int status = 300;
        int windowRange;
        
        byte digits[] = new byte[10];
        
        OtpPacket pk[];
        
        DateTimeFields dt;
        
        if (skey == null || otp == null || dest == null) {
            return -1;
        }
        
        // check the key if it is corrupted
        int ckstatus = checkChecksum(skey);
        // From here on every exit leaves a key in dest[0]: the original on failure, the re-encoded
        // one on success.
        dest[0] = skey;
        
        if (ckstatus != 1) {
            return -1; // Key is corrupted, unusable !
        }
        
        // Checked again on the untrimmed string; checkChecksum tested the trimmed one.
        if (skey.charAt(5) != '9' || skey.charAt(6) != '1') {
            return -1;
        }
        
        if (otp.length() == 6 || otp.length() == 8) {
            // ok
        } else {
            return status;
        }
        
        pk = new OtpPacket[1];
        
        pk[0] = new OtpPacket();
        
        // dt is filled below from the record's checksum through flags fields and is the base date
        // from which timestamp and every counter are counted.
        dt = new DateTimeFields();
        
        if (decodeRecord(skey, pk) != 1) {
            return -1;
        }
        
        // note pk[0].timestamp is in minutes
        
        dt.year = pk[0].checksum;
        dt.month = pk[0].version;
        dt.day = pk[0].digits;
        dt.hour = pk[0].algorithm;
        dt.minute = pk[0].keyLength;
        dt.second = pk[0].flags;
        
        // days since the last successful use
        int noOfDaysDiff = daysSince(dt, pk[0].timestamp);
        
        // the longer the key was unused, the wider the search window
        if ((noOfDaysDiff <= 90)) {
            windowRange = 5;
        } else if ((noOfDaysDiff > 90 && noOfDaysDiff <= 360)) {
            windowRange = 10;
        } else if ((noOfDaysDiff > 360 && noOfDaysDiff <= 720)) {
            windowRange = 15;
        } else if ((noOfDaysDiff > 720 && noOfDaysDiff <= 1440)) {
            windowRange = 30;
        } else {
            windowRange = 45;
        }
        
        Sha1Digest sha1Digest;
        
        sha1Digest = new Sha1Digest();
        
        // compute for counter
        switch (pk[0].timeStep) {
        // compute for one minute
        case 60:
            // Only a 60-second step with status 1 is handled; anything else is rejected with 300.
            // Every inner branch returns, so case 60 never falls into the outer default.
            switch (pk[0].status) {
            case 1:
                long todayMinute = minutesSince(dt);
                long x;
                long aheadTest = ((-1L) * windowRange);
                String userStyleCode = "";
                
                for (x = aheadTest; x <= windowRange; x++) {
                    
                    // Only counters after the last used one
                    if ((todayMinute + x) <= (pk[0].timestamp)) {
                        continue;
                    }
                    
                    // lastCounter carries the offsets accepted before, so a clock found x minutes
                    // off stays corrected on later calls.
                    sha1Digest.generateCode(pk[0].data, ((todayMinute)+x+(pk[0].lastCounter)),
                            (byte) 0, digits);
                    
                    // Zero entries of digits are unused; each other byte is a character code, e.g.
                    // 55 appends '7'.
                    for (int i = 0; i < digits.length; i++) {
                        if (digits[i] != 0) {
                            userStyleCode += (char) digits[i];
                        }
                    }
                    
                    // Comparison of code
                    if (userStyleCode.equals(otp)) {
                        // Increment the counters, it is ok
                        pk[0].lastCounter += x;
                        pk[0].timestamp = todayMinute;
                        // dest[0] now holds the key with the new counter and timestamp; a caller
                        // that keeps the old key lets the same code pass again.
                        if (encodeRecord(skey, pk[0], dest) == 1) {
                            return 200;
                        }
                    }
                    
                    // Forward offsets stop once x = 6 has been tried, so a larger window widens
                    // only the backward side.
                    if (x > 5) {
                        break; //Do not try to add more codes... exit
                    }
                    
                    userStyleCode = "";
                }
                dest[0] = skey;
                return status;
            default:
                dest[0] = skey;
                return status;
            }
        default:
            dest[0] = skey;
            return status;
        }
    }
    
    /*
     * Authenticate the given key using the given PIN code
     * 
     * @param skey the Key to check if it is authentic It returns the value:
     * 200:authentic 300:access denied -1:invalid or corrupted key
     */
    
    public final int verifyLongWindow(String skey, String otp, String dest[],
            int flag) {
        // Same flow and return codes as verifyShortWindow, with a window of 60 or 90 minutes.
        int status = 300;
        int windowRange;
        
        byte digits[] = new byte[10];
        
        OtpPacket pk[];
        
        DateTimeFields dt;
        
        if (skey == null || otp == null || dest == null) {
            return -1;
        }
        
        // check the key if it is corrupted
        int ckstatus = checkChecksum(skey);
        dest[0] = skey;
        
        if (ckstatus != 1) {
            return -1; // Key is corrupted, unusable !
        }
        
        if (skey.charAt(5) != '9' || skey.charAt(6) != '1') {
            return -1;
        }
        
        if (otp.length() == 6 || otp.length() == 8) {
            // ok
        } else {
            return status;
        }
        
        pk = new OtpPacket[1];
        
        pk[0] = new OtpPacket();
        
        dt = new DateTimeFields();
        
        if (decodeRecord(skey, pk) != 1) {
            return -1;
        }
        
        // note pk[0].timestamp is in minutes
        
        dt.year = pk[0].checksum;
        dt.month = pk[0].version;
        dt.day = pk[0].digits;
        dt.hour = pk[0].algorithm;
        dt.minute = pk[0].keyLength;
        dt.second = pk[0].flags;
        
        // days since the last successful use
        int noOfDaysDiff = daysSince(dt, pk[0].timestamp);
        
        // calculate range
        if ((noOfDaysDiff <= 540)) { // 18 months
            windowRange = 60;
        } else {
            windowRange = 90;
        }
        
        Sha1Digest sha1Digest;
        
        sha1Digest = new Sha1Digest();
        
        // compute for counter
        switch (pk[0].timeStep) {
        // compute for one minute
        case 60:
            switch (pk[0].status) {
            case 1:
                long todayMinute = minutesSince(dt);
                long x;
                long aheadTest = ((-1L) * windowRange);
                String userStyleCode = "";
                
                for (x = aheadTest; x <= windowRange; x++) {
                    
                    // Only counters after the last used one
                    if ((todayMinute + x) <= (pk[0].timestamp)) {
                        continue;
                    }
                    
                    sha1Digest.generateCode(pk[0].data, ((todayMinute)+x+(pk[0].lastCounter)),
                            (byte) 0, digits);
                    
                    for (int i = 0; i < digits.length; i++) {
                        if (digits[i] != 0) {
                            userStyleCode += (char) digits[i];
                        }
                    }
                    
                    // Comparison of code
                    if (userStyleCode.equals(otp)) {
                        // Increment the counters, it is ok
                        pk[0].lastCounter += x;
                        pk[0].timestamp = todayMinute;
                        if (encodeRecord(skey, pk[0], dest) == 1) {
                            return 200;
                        }
                    }
                    
                    if (x > 5) {
                        break; //Do not try to add more codes... exit
                    }
                    
                    userStyleCode = "";
                }
                dest[0] = skey;
                return status;
            default:
                dest[0] = skey;
                return status;
            }
        default:
            dest[0] = skey;
            return status;
        }
    }
}
