/*
 * Verifies one-time passwords against an encoded token key and returns a status string. Every
 * public method first calls isBeforeExpiry and returns "-99" when it fails. A key of exactly 294
 * characters goes straight to OtpVerifier. Any other key is validated and then dispatched on its
 * character at index 6. Type '6' keys are decoded into an OtpPacketTemplate and matched by
 * generating candidate codes over a window of counters around the current one. Internal status
 * codes 300, -1 and 200 are mapped to "0", "-1" and the value string, and any other code to "-2".
 */
package drarorix;

public class seamoonapi
{
    
    
    //authentication
    public String checkpassword(String key,String otp)
    {
       // Starts as "0". On the licence path it becomes "-99"; otherwise the status mapping at the
       // end of the method overwrites it.
       String result="0";
        LicenseChecker auth = new LicenseChecker();
        // If the expiry check fails, no verification is attempted.
        if (!auth.isBeforeExpiry())
        {
            result="-99";
        }
        
        
else{
        int kind;
        // value is a one-element array so that the verifiers it is passed to can hand back a
        // string, such as a rebuilt key record. On kind 200 that string becomes the result.
        String value[]=new String[1];
        // The key is trimmed here, and every later step uses the trimmed key. A 294-character key
        // skips the rest of the method, and OtpVerifier's answer, called with argument 5, is
        // returned as is.
        if ((key = key.trim()).length() == 294) {
            return new OtpVerifier().verify(key, otp, 5);
        }
        // parseByType must return 1 for the key to be accepted. Any other value becomes kind -1,
        // which maps to result "-1".
        kind = auth.parseByType(key);
        value[0] = key;
        if (kind != 1) {
            kind = -1;
        } else {
            // Character 6 of the key selects the token type, and here only the OTP length is
            // checked. Types '3' and '4' need 8 characters, '6' needs 6 or 8, and '7' needs 6. A
            // mismatch sets kind 300, which skips the verification block and yields "0". Other
            // type characters pass through this check unchanged.
            if (key.charAt(6) == '3' || key.charAt(6) == '4') {
                if (otp.length() != 8) {
                    result= "0";
                    kind=300;
                }
            } else if (key.charAt(6) == '6') {
                if (otp.length() != 6 && otp.length() != 8) {
                    result= "0";
                    kind=300;
                }
            } else if (key.charAt(6) == '7') {
                if (otp.length() != 6) {
                    result= "0";
                    kind=300;
                }
            }
            if (kind==1){
            // Codes longer than 8 characters give kind -2, which maps to "-2".
            if (otp.length() > 8) {
                kind = -2;
            } else {
                TotpVerifier tOtp = new TotpVerifier();
                OtpCodeVerifier topt_rd = new OtpCodeVerifier();
                OtpValidator verifier_offline = new OtpValidator();
                // Types '3' and '4' pass the length check but are then rejected here with kind
                // 300.
                if (key.charAt(6) == '3' || key.charAt(6) == '4') {
                   result= "0";
                    kind=300;
                } else if (key.charAt(6) == '6') {
                    // records is a one-element array so that parseRecord can fill in the decoded
                    // record.
                    OtpPacketTemplate records[] = new OtpPacketTemplate[1];
                    records[0] = new OtpPacketTemplate();
                    long i, minute, counter = 0;
                    
                    // computeOtp fills both buffers, the 6-byte raw code and the 8-byte form. The
                    // record's mode decides which one is compared with otp.
                    byte[] rawExpectedOtp = new byte[6];
                    int diffDays;
                    // count stays 1 until a candidate matches and is then set to 0. tolerance is
                    // the half-width, in counter steps, of the search window.
                    int count = 1, tolerance = 60;
                    byte[] hexExpectedOtp = new byte[8];
                    ByteCodec bc = new ByteCodec();
                    if (key != null && otp != null) {
                        // The key is validated a second time with verifyKey, which must return 1,
                        // and the type must still be '6'.
                        kind = tOtp.verifyKey(key);
                        value[0] = key;
                        if (kind != 1) {
                            kind = -1;
                        } else if (key.charAt(6) != '6') {
                            kind = -1;
                        } else if (otp.length() != 6 && otp.length() != 8) {
                           result= "0";
                            kind=300;
                        } else {
                            // parseRecord decodes the key into records[0]. Any return value other
                            // than 1 rejects the key with -1.
                            if (TotpVerifier.parseRecord(key, records) != 1) {
                                kind = -1;
                            } else {
                                tolerance = 60;
                                // The value from currentCounter(60) is compared with the record's
                                // window field. A larger value rejects the key with -1.
                                minute = TotpVerifier.currentCounter(tolerance);
                                if (minute > records[0].window) {
                                    kind = -1;
                                } else if (records[0].timeStep == 1) {
                                    // A time step of 1 hands the whole check to checkOtp with
                                    // argument 1 (passwordsyn passes 10), and checkOtp also writes
                                    // value.
                                    kind = tOtp.checkOtp(key, otp, 1, value);
                                } else {
                                    int c = 0;
                                    // c is 1 when key character 8 is '0'. It decides whether the
                                    // stored lastCounter offset is added to candidate counters and
                                    // how a match is saved.
                                    if (key.charAt(8) == '0') {
                                        c = 1;
                                    }
                                    counter = TotpVerifier.currentCounter(records[0].timeStep);
                                    // counter is the current counter for the record's time step.
                                    // diffDays is the age, from toDays, of the last stored
                                    // timestamp.
                                    diffDays = TotpVerifier.toDays(counter - records[0].timestamp, records[0].timeStep);
                                    // Older records get wider windows: 10 steps up to 30 days, 15
                                    // up to 90, 20 up to 180, 40 up to 360, and 60 beyond that.
                                    if (diffDays <= 30) {
                                        tolerance = 10;
                                    } else if (diffDays > 30 && diffDays <= 90) {
                                        tolerance = 15;
                                    } else if (diffDays > 90 && diffDays <= 180) {
                                        tolerance = 20;
                                    } else if (diffDays > 180 && diffDays <= 360) {
                                        tolerance = 40;
                                    } else {
                                        tolerance = 60;
                                    }

                                    // Step 0 and step 60 keep the tolerance, step 20 triples it
                                    // and step 30 doubles it. Tolerance times step therefore stays
                                    // the same as at step 60; for example, 10×60 = 30×20 = 20×30 =
                                    // 600. Any other time step returns "0" at once.
                                    switch (records[0].timeStep) {
                                        case 0:
                                        case 60: {
                                            break;
                                        }
                                        case 20: {
                                            tolerance *= 3;
                                            break;
                                        }
                                        case 30: {
                                            tolerance *= 2;
                                            break;
                                        }
                                        default: {
                                            result= "0";
                                            kind=300;
                                            return result;
                                       
                                        }
                                    }
                                    // With time step 0, counters timestamp+1 through timestamp+200
                                    // are tried in order. The first match becomes the new
                                    // timestamp, and lastCounter is reset to 0.
                                    if (records[0].timeStep == 0) {
                                        long p = 200;
                                        i = records[0].timestamp + 1;
                                        while (i <= records[0].timestamp + p) {
                                            tOtp.computeOtp(records[0].data, i, rawExpectedOtp, hexExpectedOtp);
                                            // Mode 1 compares the 6-byte raw code; any other mode
                                            // compares the 8-byte form.
                                            if (records[0].mode == 1) {
                                                if (bc.bytesToString(rawExpectedOtp).equals(otp)) {
                                                    count = 0;
                                                }
                                            } else if (bc.bytesToString(hexExpectedOtp).equals(otp)) {
                                                count = 0;
                                            }
                                            if (count == 0) {
                                                records[0].lastCounter = 0;
                                                records[0].timestamp = i;
                                                // buildRecord writes the updated record into
                                                // value[0], which is returned because kind becomes
                                                // 200.
                                                tOtp.buildRecord(key, records[0], value);
                                                kind = 200;
                                                break;
                                            }
                                            ++i;
                                        }
                                    } else {

                                        // Other time steps try counter-tolerance through
                                        // counter+tolerance. Any counter not greater than the
                                        // stored timestamp is skipped, so the stored counter and
                                        // older ones cannot match.
                                        i = -1 * tolerance;
                                        while (i <= tolerance) {
                                            if (counter + i > records[0].timestamp) {
                                                if (c == 0) {
                                                    // With c at 0, the stored lastCounter offset is
                                                    // added to each candidate counter.
                                                    tOtp.computeOtp(records[0].data, counter + i + records[0].lastCounter, rawExpectedOtp, hexExpectedOtp);
                                                } else {
                                                    tOtp.computeOtp(records[0].data, counter + i, rawExpectedOtp, hexExpectedOtp);
                                                }
                                                if (records[0].mode == 1) {
                                                    if (bc.bytesToString(rawExpectedOtp).equals(otp)) {
                                                        count = 0;
                                                    }
                                                } else if (bc.bytesToString(hexExpectedOtp).equals(otp)) {
                                                    count = 0;
                                                }
                                                // On a match with c at 0, i is added to lastCounter
                                                // and the timestamp is set to the current counter.
                                                // With c at 1, the matched counter itself is stored.
                                                // Example: with counter 1000 and a match at i = -3,
                                                // c 0 stores lastCounter += -3 and timestamp 1000,
                                                // while c 1 stores timestamp 997.
                                                if (count == 0) {
                                                    if (c == 0) {
                                                        records[0].lastCounter += i;
                                                    }
                                                    records[0].timestamp = c == 0 ? counter : counter + i;
                                                    tOtp.buildRecord(key, records[0], value);
                                                    kind = 200;
                                                    break;
                                                }
                                            }
                                            ++i;
                                        }
                                    }
                                    // No candidate in the window matched, so kind is 300 and the
                                    // result is "0".
                                    if (count != 0) {
                                        value[0] = key;
                                       result= "0";
                                            kind=300;
                                    }
                                }
                            }
                        }
                    } else {
                        kind = -1;
                    }
                } else if (key.charAt(6) == '7') {
                    // verifyCode fills otpresult with character codes ended by a 0 entry. On kind
                    // 200 the codes are joined into the returned string, up to at most 600
                    // characters.
                    int resultSize = 600;
                    int[] otpresult = new int[resultSize];
                    kind = topt_rd.verifyCode(key, otp, otpresult, resultSize);
                    String revstr = "";
                    if (kind == 200) {
                        for (int i = 0; i < resultSize; i++) {
                            if (otpresult[i] == 0) {
                                break;
                            }
                            revstr += (char) otpresult[i];
                        }
                        value[0] = revstr;

                    }
                } else if (key.charAt(5) == '9' && key.charAt(6) == '1') {
                    kind = verifier_offline.verifyShortWindow(key, otp, value, 600);
                } else {
                    // Any other type character yields kind 300, which maps to "0".
                    value[0] = key;
                    result= "0";
                    kind=300;
                }
            }

        }
        }
        // Maps the internal status to the returned string: 300 to "0", -1 to "-1", 200 to the
        // value string, and anything else, including -2, to "-2".
        if (kind == 300) {
            result= "0";
        }else if (kind == -1) {
            result= "-1";
        }else if (kind == 200) {
            result= value[0];
        } else {
            result= "-2";
        }
         
}  
    
    return result;
}
    
    
//sync
     public String passwordsyn(String key,String otp)
    {
        // Follows checkpassword step for step but searches much wider windows. Only the
        // differences are commented below.
        String result="0";
        LicenseChecker auth = new LicenseChecker();
            if (!auth.isBeforeExpiry())
            {
                result="-99";
            }
            else{
                int kind;
                String value[]=new String[1];
                // Unlike checkpassword, the key is not trimmed before this length test.
                // OtpVerifier is called with 60 instead of 5.
                if (key.length() == 294) {
                    return new OtpVerifier().verify(key, otp, 60);
                }
                kind = auth.parseByType(key);
                value[0] = key;
                if (kind != 1) {
                    kind = -1;
                } else {
                    if (key.charAt(6) == '3' || key.charAt(6) == '4') {
                        if (otp.length() != 8) {
                            result= "0";
                            kind=300;
                        }
                    } else if (key.charAt(6) == '6') {
                        if (otp.length() != 6 && otp.length() != 8) {
                            result= "0";
                            kind=300;
                        }                
                    } else if (key.charAt(6) == '7') {
                        if (otp.length() != 6) {
                            result= "0";
                            kind=300;
                        }                
                    }
                    if (kind==1){
                     if (otp.length() > 8) {
                        kind = -2;
                    } else {
                        TotpVerifier tOtp = new TotpVerifier();
                        OtpCodeVerifier topt_rd = new OtpCodeVerifier();
                        OtpValidator verifier_offline = new OtpValidator();
                        if (key.charAt(6) == '3' || key.charAt(6) == '4') {
                            result= "0";
                            kind=300;
                        } else if (key.charAt(6) == '6') {
                            OtpPacketTemplate records[] = new OtpPacketTemplate[1];
                            records[0] = new OtpPacketTemplate();
                            long i, minute, counter = 0;
                            byte[] rawExpectedOtp = new byte[6];
                            int diffDays;
                            int count = 1, tolerance = 60;
                            byte[] hexExpectedOtp = new byte[8];
                            ByteCodec bc = new ByteCodec();
                            if (key != null && otp != null) {
                                kind = tOtp.verifyKey(key);
                                value[0] = key;
                                if (kind != 1) {
                                    kind = -1;
                                } else if (key.charAt(6) != '6') {
                                    kind = -1;
                                } else if (otp.length() != 6 && otp.length() != 8) {
                                    result= "0";
                                    kind=300;
                                } else {
                                    if (TotpVerifier.parseRecord(key, records) != 1) {
                                        kind = -1;
                                    } else {
                                        tolerance = 60;
                                        minute = TotpVerifier.currentCounter(tolerance);
                                        if (minute > records[0].window) {
                                            kind = -1;
                                        } else if (records[0].timeStep == 1) {
                                            // checkOtp receives 10 here instead of 1.
                                            kind = tOtp.checkOtp(key, otp, 10, value);
                                        } else {
                                            counter = TotpVerifier.currentCounter(records[0].timeStep);
                                            diffDays = TotpVerifier.toDays(counter - records[0].timestamp, records[0].timeStep);
                                            // Tolerance is 500 for records up to 540 days old and
                                            // 600 beyond that, before time-step scaling. For
                                            // example, a step-30 record within 540 days searches
                                            // ±1000 counters.
                                            if (diffDays <= 540) {
                                                tolerance = 500;
                                            } else {
                                                tolerance = 600;
                                            }
                                            switch (records[0].timeStep) {
                                                case 0:
                                                case 60: {
                                                    break;
                                                }
                                                case 20: {
                                                    tolerance *= 3;
                                                    break;
                                                }
                                                case 30: {
                                                    tolerance *= 2;
                                                    break;
                                                }
                                                default: {
                                                    result= "0";
                                                    kind=300;
                                                    return result;
                                                }
                                            }
                                            if (records[0].timeStep == 0) {
                                                // Time step 0 scans the 300 counters after the
                                                // stored one instead of 200.
                                                long p = 300;
                                                i = records[0].timestamp + 1;
                                                while (i <= records[0].timestamp + p) {
                                                    tOtp.computeOtp(records[0].data, i, rawExpectedOtp, hexExpectedOtp);
                                                    if (records[0].mode == 1) {
                                                        if (bc.bytesToString(rawExpectedOtp).equals(otp)) {
                                                            count = 0;
                                                        }
                                                    } else if (bc.bytesToString(hexExpectedOtp).equals(otp)) {
                                                        count = 0;
                                                    }
                                                    if (count == 0) {
                                                        records[0].lastCounter = 0;
                                                        records[0].timestamp = i;
                                                        tOtp.buildRecord(key, records[0], value);
                                                        kind = 200;
                                                        break;
                                                    }
                                                    ++i;
                                                }
                                            } else {

                                                i = -1 * tolerance;
                                                while (i <= tolerance) {
                                                    if (counter + i > records[0].timestamp) {
                                                        // lastCounter is added to every candidate here, with
                                                        // no key-character switch. Example: counter 5000,
                                                        // lastCounter 10 and a match at i = 250 use
                                                        // candidate 5260, then save lastCounter 260 and
                                                        // timestamp 5000.
                                                        tOtp.computeOtp(records[0].data, counter + i + records[0].lastCounter, rawExpectedOtp, hexExpectedOtp);
                                                        if (records[0].mode == 1) {
                                                            if (bc.bytesToString(rawExpectedOtp).equals(otp)) {
                                                                count = 0;
                                                            }
                                                        } else if (bc.bytesToString(hexExpectedOtp).equals(otp)) {
                                                            count = 0;
                                                        }
                                                        if (count == 0) {

                                                            records[0].lastCounter += i;

                                                            records[0].timestamp = counter;
                                                            tOtp.buildRecord(key, records[0], value);
                                                            kind = 200;
                                                            break;
                                                        }
                                                    }
                                                    ++i;
                                                }
                                            }
                                            if (count != 0) {
                                                value[0] = key;
                                                result= "0";
                                                kind=300;
                                            }
                                        }
                                    }
                                }
                            } else {
                                kind = -1;
                            }
                        } else if (key.charAt(6) == '7') {
                            int resultSize = 600;
                            int[] otpresult = new int[resultSize];
                            // Type '7' uses verifyAndRepair with extra arguments 0 and "0". On
                            // kind 200 the returned codes are joined into a string as in
                            // checkpassword.
                            kind = topt_rd.verifyAndRepair(key, otp, 0, "0", otpresult, resultSize);
                            String revstr = "";
                            if (kind == 200) {
                                for (int i = 0; i < resultSize; i++) {
                                    if (otpresult[i] == 0) {
                                        break;
                                    }
                                    revstr += (char) otpresult[i];
                                }
                                value[0] = revstr;

                            }
                        } else if (key.charAt(5) == '9' && key.charAt(6) == '1') {
                            // This type uses verifyLongWindow, again with 600.
                            int passno = 600;
                            kind = verifier_offline.verifyLongWindow(key, otp, value, passno);
                        } else {
                            value[0] = key;
                            result= "0";
                            kind=300;
                        }
                    }
                    }
                }
                if (kind == 300) {
                            result= "0";
                        }  else if (kind == -1) {
                            result= "-1";
                        }  else if (kind == 200) {
                            result= value[0];
                        } else {
                            result= "-2";
                        }

            }
        return result;
            }        
        
     /**
      * Returns the 6-character raw code for a counter given as a decimal string. After the expiry
      * check and verifyKey, otp is parsed as an int and passed with the record's data to
      * computeOtp. The result is "-99" if the expiry check fails, "-1" if verifyKey or parseRecord
      * rejects the key, and "-2" if otp is not an int.
      */
     public String GetUnlockPIN(String key,String otp) {
         String result="0";
        TotpVerifier tOtp = new TotpVerifier();
        // Here the expiry check goes through TotpVerifier rather than LicenseChecker.
        if (!tOtp.isBeforeExpiry()) {
            result= "-99";
        }
        else{
        String pin = otp;
        if (tOtp.verifyKey(key) != 1) {
            return "-1";
        }
        int toPin;
        try {
            // parseInt accepts a leading sign, so "-5" is used as counter -5. Non-digit text and
            // values outside the int range give "-2".
            toPin = Integer.parseInt(pin);
        } catch (NumberFormatException e) {
            return "-2";
        }
        OtpPacketTemplate records[] = new OtpPacketTemplate[1];
        records[0] = new OtpPacketTemplate();
        if (tOtp.parseRecord(key, records) != 1) {
            return "-1";
        }
        byte[] rawExpectedOtp = new byte[6];
        byte[] hexExpectedOtp = new byte[8];
        ByteCodec bcodec = new ByteCodec();
        // The parsed number is used directly as the counter, with no time window or stored
        // timestamp involved. The 8-byte form is discarded.
        tOtp.computeOtp(records[0].data, toPin, rawExpectedOtp, hexExpectedOtp);
        return bcodec.bytesToString(rawExpectedOtp);
        }
        // Reached only when the expiry check has failed, so it returns "-99".
        return result;
    }
    
    
}
