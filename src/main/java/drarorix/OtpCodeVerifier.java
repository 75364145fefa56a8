/*
 * Checks one-time passwords against a fixed-layout code string whose integrity is guarded by an
 * MD5 digest over a seed plus most of the string. verify rebuilds the string, picks the layout
 * from the type character at index 6 and recomputes the digest. verifyCode and verifyAndRepair
 * call verify first. For type '7' they unpack user data and time fields with copyOTPUserInfo and
 * search a window of counters with OtpCodeGenerator. On a match the caller's int array receives an
 * updated, re-signed copy of the code string, and the result is a status int: 1 from verify, 200
 * accepted, 300 rejected, negatives for bad strings or types.
 */
package drarorix;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Instances hold only the seed string and seq; every method builds its own hasher, generator and
 * formatter per call, so calls share nothing but the seed and the caller's output array.
 */
public final class OtpCodeVerifier
{
    //构造函数。
    public OtpCodeVerifier()
    {
        seq = 0;
    }
    
    //验证口令令码。
    public final int verifyCode(String codeString, 
                                String singlepwd, 
                                int[] errcodeString, 
                                int iFlag)
    {
        int i;
        int checkResult = 0;
        int errcode = 0;
        checkResult = verify(codeString);            
        // The copy runs before the verify result is tested, so even a -1 result leaves the raw
        // characters in the array; an array shorter than codeString throws here.
        for (i = 0; i < codeString.length(); i++) {
            errcodeString[i] = codeString.charAt(i);     
        }       
        if (checkResult != 1) {
            errcode = -1; 
            return errcode; 
        } else {
            // Index 6 holds the type character; verify has already confirmed it is '3', '4' or
            // '7', so one of these length rules applies.
            if (codeString.charAt(6) == '3' || codeString.charAt(6) == '4') {
                if (singlepwd.length() != 8) {
                    errcode = 300;
                    return errcode; 
                }
            } else if (codeString.charAt(6) == '7') {
                if (singlepwd.length() != 6) {
                    errcode = 300;
                    return errcode; 
                }
            }
        }
        if (singlepwd.length() > 8) {
            errcode = -2;
            return errcode; 
        }  
        // Type '4' passes the length check but is not handled further and reports -2.
        if (codeString.charAt(6) == '4') {
            errcode = -2;
            return errcode;
        }
        // searchCode is called with 600, which satisfies its flag test; it relies on the copy into
        // errcodeString made above.
        if (codeString.charAt(6) == '7') {
            errcode = searchCode(codeString, singlepwd, errcodeString, 600);
            return errcode;
        }   
        // Only type '3' reaches here, so a correctly sized 8-character password for it still
        // yields 300.
        errcode = 300;
        return errcode;
    }
    
    //验证令码的校验和。
    public final int verify(String codeString)
    {
        int i;
        int errcode = 0;
        int length;
        String tempString = "";
        String digest;
                       
        length = codeString.length();
        // Rebuilds the string one character at a time into tempString; length and every later
        // index refer to this copy.
        for (i = 0; i < length; i++) {
            if (codeString.substring(i) != " ") {
                tempString += codeString.substring(i, i + 1);
            }
        }      
        codeString = tempString;
        length = tempString.length();
        if (length < 100) {
            errcode = -1;
            return errcode;
        }        
        Md5Hasher tmedigest = new Md5Hasher();
        // For type '3' the digest sits at indices 511 to 542 and covers indices 0 to 509 plus the
        // final two characters 543 and 544.
        if (codeString.substring(6, 7).equals("3")) {
            if (length != 545) {
                errcode = -1;
                return errcode;
            }
            digest = tmedigest.md5Hex(seed + codeString.substring(0, 510) + codeString.substring(543, 545));
            
            if (!codeString.substring(511, 543).equals(digest)) {
                errcode = -1;
                return errcode;
            }
            errcode = 1;
            return errcode;
        } else if (codeString.substring(6, 7).equals("4")) {
            if (length != 489) {
                errcode = -1;
                return errcode;
            }
            digest = tmedigest.md5Hex(seed + codeString.substring(0, 49) + codeString.substring(81, 489));
            if (!codeString.substring(49, 81).equals(digest)) {
                errcode = -1;
                return errcode;
            }
            errcode = 1;
            return errcode;
        } else if (codeString.substring(6, 7).equals("7")) {
            if (length != 400) {
                errcode = -1;
                return errcode;
            }
            digest = tmedigest.md5Hex(seed + codeString.substring(0, 49) + codeString.substring(81, 400));
            if (!codeString.substring(49, 81).equals(digest)) {
                errcode = -1;
                return -1;
            }            
            errcode = 1;
            return errcode;
        }
        errcode = -1;
        return errcode;         
    }
        
    //验证口令密文串为7的令码。
    private int searchCode(String codeString, 
                           String singlepwd, 
                           int errcodeString[], 
                           int flag)
    {
        int i, j, l;
        long k;
        int errcode = 0;
        int checkResult;
        DateTimeFields dt = new DateTimeFields();
        DateTimeFields dt1 = new DateTimeFields();
        Md5Hasher tmedigest = new Md5Hasher();
        OtpCodeGenerator myOTP = new OtpCodeGenerator();
        byte OTPUserInfo[] = new byte[200];
        // Single-element arrays act as out-parameters that copyOTPUserInfo fills at index 0.
        int startpoint[] = new int[1];
        int Regtime[] = new int[1];
        byte IfZiFuChuan[] = new byte[1];
        byte IfCount[] = new byte[1];
        byte verifycode[] = new byte[7];
        int Usetime[] = new int[1];
        int logo[] = new int[1];
        byte vipKind[] = new byte[1];
        byte singleOTPkey1[] = new byte[10];
        String tmpstring;
        String tmpstring1;
        DateTimeFields usertimes[] = new DateTimeFields[1];
        DateTimeFields usertimee[] = new DateTimeFields[1];
        usertimes[0] = new DateTimeFields();
        usertimee[0] = new DateTimeFields();
        Date vipdatestart;
        Date vipdateend;
        Date vipdatenow;
        Date vipdatelast;
        long iNowOTPTime;
        long iNowOTPValide;
        int second;
        long iNowMinute;
        long iValideMinute;
        long iNowSecondOTPTime;
        long iNowSecondOTPDays;
        int iOTPChaV;
        int iNowSecondOTPTimeChaV;
        int[] srcinfo = new int[7];
        String singlekey = "";
        int m;
        int iUseTime;
        checkResult = verify(codeString);
        if (checkResult != 1) {
            errcode = -1;
            return errcode;
        }
            
        if (!(errcodeString.equals("")) && flag >= 600) {    
            if (singlepwd.length() != 6) {
                errcode = 300;
                return errcode;
            }
            try {
                // dt is the current UTC+8 time; it is written into the end-time fields when a
                // match is found.
                dt = currentGreenwichTime();
                // 解析令码中的用户信息
                copyOTPUserInfo(codeString, OTPUserInfo, usertimes, usertimee, startpoint, Regtime, IfZiFuChuan, IfCount, verifycode, Usetime, logo, vipKind);
                // parse with a ParsePosition returns null for text it cannot parse, and the
                // following getTime call then throws into the catch below, giving -2.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ParsePosition parsepos = new ParsePosition(0);  
                ParsePosition parsepos1 = new ParsePosition(0);
                ParsePosition parsepos2 = new ParsePosition(0);
                //得到开始时间
                vipdatestart = simpleDateFormat.parse(usertimes[0].format(), parsepos);   
                //得到结束时间
                vipdateend = simpleDateFormat.parse(usertimee[0].format(), parsepos1);         
                // Now is read a second time here, apart from dt, so the counter arithmetic and the
                // time written back come from two separate clock reads.
                vipdatenow = simpleDateFormat.parse(currentGreenwichTime().format(), parsepos2);
                // iNowOTPTime is seconds from start to now and iNowOTPValide seconds from start to
                // end. Dividing by 60 turns both into minute counters, and second keeps the
                // leftover seconds for the 20-second search. Example: 3,725 seconds from start to
                // end gives iValideMinute 62 and second 5.
                iNowOTPTime = vipdatenow.getTime() / 1000L - vipdatestart.getTime() / 1000L;
                iNowOTPValide = vipdateend.getTime() / 1000L - vipdatestart.getTime() / 1000L;
                second = (int)iNowOTPValide % 60;
                iNowMinute = iNowOTPTime / 60L;
                iValideMinute = iNowOTPValide / 60L;
                // Seconds and then whole days since the end time; an end still in the future gives
                // a zero or negative day count and so the smallest window.
                iNowSecondOTPTime = vipdatenow.getTime() / 1000L - vipdateend.getTime() / 1000L;
                iNowSecondOTPDays = iNowSecondOTPTime / 60L / 60L / 24L;
                // 距结束时间越久，搜索窗口越大
                if (iNowSecondOTPDays <= 60L) {
                    iNowSecondOTPTimeChaV = 160;
                } else if (iNowSecondOTPDays > 60L && iNowSecondOTPDays <= 360L) {
                    iNowSecondOTPTimeChaV = 190;
                } else if (iNowSecondOTPDays > 360L && iNowSecondOTPDays <= 720L) {
                    iNowSecondOTPTimeChaV = 220;
                } else {
                    iNowSecondOTPTimeChaV = 360;
                }
                // startpoint is the signed offset that copyOTPUserInfo reads from indices 99 to
                // 102; it is added to every counter so the generator works on that user's time
                // base.
                iOTPChaV = startpoint[0];
                // 获得已保存的口令
                srcinfo[0] = codeString.charAt(229);
                srcinfo[1] = codeString.charAt(231);
                srcinfo[2] = codeString.charAt(228);
                srcinfo[3] = codeString.charAt(235);
                srcinfo[4] = codeString.charAt(234);
                srcinfo[5] = codeString.charAt(230);
                srcinfo[6] = 0;
                
                for(m=0;m<6;m++) {
                    singlekey += (char)srcinfo[m];
                }
                // Six '0' characters mean no password is saved, so this check is skipped.
                if (!singlekey.equals("000000"))
                {
                    // 取已保存口令的时间
                    dt1.year = 2000 + (errcodeString[232] - 48) * 10 + (errcodeString[233] - 48);
                    dt1.month = (errcodeString[236] - 48) * 10 + (errcodeString[237] - 48);
                    dt1.day = (errcodeString[240] - 48) * 10 + (errcodeString[241] - 48);
                    dt1.hour = (errcodeString[238] - 48) * 10 + (errcodeString[239] - 48);
                    dt1.minute = (errcodeString[242] - 48) * 10 + (errcodeString[243] - 48);
                    dt1.second = (errcodeString[247] - 48) * 10 + (errcodeString[248] - 48);
                    vipdatelast = simpleDateFormat.parse(dt1.format(), new ParsePosition(0));
                    iUseTime = (errcodeString[244] - 48) * 100 + (errcodeString[245] - 48) * 10 + (errcodeString[246] - 48);
                    // The saved password is accepted only while fewer than iUseTime seconds have
                    // passed since its time and it equals singlepwd. Its six characters are then
                    // reset to '0', so a later call on the returned string skips this check. The
                    // digest over 0 to 48 and 81 to 399 is recomputed into 49 to 80 so the string
                    // still passes verify.
                    if ((int)((vipdatenow.getTime() - vipdatelast.getTime()) / 1000L) < iUseTime && singlekey.equals(singlepwd))
                    {
                        errcodeString[229] = 48;
                        errcodeString[231] = 48;
                        errcodeString[228] = 48;
                        errcodeString[235] = 48;
                        errcodeString[234] = 48;
                        errcodeString[230] = 48;
                        tmpstring = seed;
                        for (i = 0; i < 49; i++) {
                            tmpstring += (char)errcodeString[i];
                        }
                        for (i = 0; i < 319; i++) {
                            tmpstring += (char)errcodeString[i + 81];
                        }
                        tmpstring = tmedigest.md5Hex(tmpstring);
                        for (i = 0; i < 32; i++) {
                            errcodeString[i + 49] = tmpstring.charAt(i);
                        }
                        errcode = 200;        
                        return errcode;
                    }
                        
                }                
                
                // 按口令周期（60秒或20秒）在时间窗口内搜索匹配的口令
                if (Usetime[0] == 60) {
                    for (k = -1 * iNowSecondOTPTimeChaV; k <= iNowSecondOTPTimeChaV; k++) {
                        // Only counters strictly after the end minute are tried. A match stores
                        // the current time as the new end and k plus the old offset as the new
                        // offset, so the matched counter equals the next call's end boundary, and
                        // this comparison then rejects it and every earlier counter.
                        if ((iNowMinute + iOTPChaV) + k > (iValideMinute + iOTPChaV)) {
                            myOTP.generateCode(OTPUserInfo, (iNowMinute + iOTPChaV) + k, (byte)0, singleOTPkey1);
                            tmpstring1 = "";
                            // Only the first six generated bytes are compared, though
                            // singleOTPkey1 has room for ten.
                            for (i = 0; i < 6; i++) {
                                tmpstring1 += (char)singleOTPkey1[i];
                            }
                            if (singlepwd.equals(tmpstring1)) {
                                // On a match, dt is written digit by digit into the end-time
                                // positions that copyOTPUserInfo reads: year 110, 111, 114, 115;
                                // month 118, 119; day 87, 88; hour 106, 107; minute 83, 84. The
                                // seconds at 122 and 123 become '0'. Adding 48 turns each digit
                                // into its character.
                                errcodeString[110] = (dt.year / 1000) + 48;
                                errcodeString[111] = (dt.year % 1000 / 100) + 48;
                                errcodeString[114] = (dt.year % 100 / 10) + 48;
                                errcodeString[115] = (dt.year % 10) + 48;
                                errcodeString[118] = (dt.month / 10) + 48;
                                errcodeString[119] = (dt.month % 10) + 48;
                                errcodeString[87] = (dt.day / 10) + 48;
                                errcodeString[88] = (dt.day % 10) + 48;
                                errcodeString[106] = (dt.hour / 10) + 48;
                                errcodeString[107] = (dt.hour % 10) + 48;
                                errcodeString[83] = (dt.minute / 10) + 48;
                                errcodeString[84] = (dt.minute % 10) + 48;
                                errcodeString[122] = 48;
                                errcodeString[123] = 48;
                                // The new offset, k plus the old offset, is stored as three digits
                                // at 100 to 102, with '1' at 99 for positive and '2' otherwise,
                                // matching copyOTPUserInfo's sign rule; for example -37 becomes
                                // '2','0','3','7'.
                                errcodeString[100] = (int)(Math.abs(k + iOTPChaV) / 100L) + 48;
                                errcodeString[101] = (int)(Math.abs(k + iOTPChaV) % 100L / 10L) + 48;
                                errcodeString[102] = (int)(Math.abs(k + iOTPChaV) % 10L) + 48;
                                if (k + iOTPChaV > 0L) {
                                    errcodeString[99] = 49;
                                } else {
                                    errcodeString[99] = 50;
                                }
                                // Indices 103 to 105 hold the sign and two digits that
                                // copyOTPUserInfo reads as iRegTime, so that value is reset to
                                // zero.
                                for (l = 103; l < 106; l++) {
                                    errcodeString[l] = 48;
                                }
                                // Index 386 is read by copyOTPUserInfo as bIfCount and is set to
                                // '1' on every accepted match.
                                errcodeString[386] = 49;
                                // Re-signing covers indices 0 to 48 and 81 to 399 and writes the
                                // 32-character digest back at 49 to 80, so the returned array
                                // passes verify as a type '7' string.
                                tmpstring = seed;
                                for (i = 0; i < 49; i++) {
                                    tmpstring += (char)errcodeString[i];
                                }
                                for (i = 0; i < 319; i++) {
                                    tmpstring += (char)errcodeString[i + 81];
                                }    
                                tmpstring = tmedigest.md5Hex(tmpstring);
                                for (i = 0; i < 32; i++) {
                                    errcodeString[i + 49] = tmpstring.charAt(i);
                                }
                                errcode = 200;
                                return errcode;
                            }
                        }
                    }
                } else if (Usetime[0] == 20) {
                    // Unlike the 60-second search, this one also accepts the end minute itself,
                    // with the sub-offset rule below.
                    for (k = -5; k <= 5; k++) {
                        if ((iNowMinute + iOTPChaV) + k >= (iValideMinute + iOTPChaV)) {
                            for (j = 0; j < 60; j += 20) {
                                // Within the end minute, only sub-offsets after the leftover
                                // second qualify: with second 5, 20 and 40 are tried but 0 is not.
                                if (((iNowMinute + iOTPChaV) + k != (iValideMinute + iOTPChaV) || j > second)) {
                                    myOTP.generateCode(OTPUserInfo, (iNowMinute + iOTPChaV) + k, (byte)j, singleOTPkey1);
                                    tmpstring1 = "";
                                    for (i = 0; i < 6; i++) {
                                        tmpstring1 += (char)singleOTPkey1[i];
                                    }
                                    if (singlepwd.equals(tmpstring1)) {
                                        errcodeString[110] = (dt.year / 1000) + 48;
                                        errcodeString[111] = (dt.year % 1000 / 100) + 48;
                                        errcodeString[114] = (dt.year % 100 / 10) + 48;
                                        errcodeString[115] = (dt.year % 10) + 48;
                                        errcodeString[118] = (dt.month / 10) + 48;
                                        errcodeString[119] = (dt.month % 10) + 48;
                                        errcodeString[87] = (dt.day / 10) + 48;
                                        errcodeString[88] = (dt.day % 10) + 48;
                                        errcodeString[106] = (dt.hour / 10) + 48;
                                        errcodeString[107] = (dt.hour % 10) + 48;
                                        errcodeString[83] = (dt.minute / 10) + 48;
                                        errcodeString[84] = (dt.minute % 10) + 48;
                                        // The matching sub-offset j is stored as the end time's
                                        // seconds instead of '00'.
                                        errcodeString[122] = (j / 10) + 48;
                                        errcodeString[123] = (j % 10) + 48;
                                        errcodeString[100] = (int)(Math.abs(k + iOTPChaV) / 100L) + 48;
                                        errcodeString[101] = (int)(Math.abs(k + iOTPChaV) % 100L / 10L) + 48;
                                        errcodeString[102] = (int)(Math.abs(k + iOTPChaV) % 10L) + 48;
                                        if (k + iOTPChaV > 0L) {
                                            errcodeString[99] = 49;
                                        } else {
                                            errcodeString[99] = 50;
                                        }
                                        for (l = 103; l < 106; l++) {
                                            errcodeString[l] = 48;
                                        }
                                        errcodeString[386] = 49;
                                        tmpstring = seed;
                                        for (i = 0; i < 49; i++) {
                                            tmpstring += (char)errcodeString[i];
                                        }                                    
                                        for (i = 0; i < 319; i++) {
                                            tmpstring += (char)errcodeString[i + 81];
                                        }                                            
                                        tmpstring = tmedigest.md5Hex(tmpstring);        
                                        for (i = 0; i < 32; i++) {
                                            errcodeString[i + 49] = tmpstring.charAt(i);
                                        }
                                        errcode = 200;
                                        return errcode;
                                    }
                                }
                            } // for j
                        }
                    } // for k
                } // else if Usetime[0] == 20
                // Nothing matched, so the output is reset to the unchanged code string before
                // reporting 300.
                for (i = 0; i < codeString.length(); i++) {
                    errcodeString[i] = codeString.charAt(i);
                }
                errcode = 300;
                return errcode;
            } 
            catch (Exception e) {
                errcode = -2;
                return errcode;                
            }
        }
        errcode = -2;
        return errcode;
        
    }
    
    //用于传递进入的令码串、口令密文、标准时间标志、时区、验证结果串输出、口令令码类型输入。
    public final int verifyAndRepair(             
        String codeString, 
        String singlepwd, 
        int markStandardTime, 
        String timezone, 
        int errcodeString[], 
        int flag)
    {
        int i, j, l;
        long k;
        //字符串变量
        String tmpstring;
        String tmpstring1;

        //byte变量
        byte singleOTPkey1[] = new byte[10];

      //验证结果串，返回验证结果
      
      for (i = 0; i < codeString.length(); i++) {
          // Filling the array before verify means even a -1 result returns the raw characters.
          errcodeString[i] = codeString.charAt(i);     
      }       
      if (verify(codeString) != 1) {
          return -1; 
      } else {
          if (codeString.charAt(6) == '3' || codeString.charAt(6) == '4') {
                if (singlepwd.length() != 8) {
                    return 300; 
                }
            } else if (codeString.charAt(6) == '7') {
                if (singlepwd.length() != 6) {
                    return 300; 
                }
            }
        }
        if (singlepwd.length() > 8) {
            return -2; 
        }  
        if (codeString.charAt(6) == '3') {
            return -2;
        }   
        if (codeString.charAt(6) == '4') {
            return -3;
        }
        if (codeString.charAt(6) == '7') {
            int iFlag = 600;
            DateTimeFields dt = new DateTimeFields();
            DateTimeFields usertimes[] = new DateTimeFields[1];
            DateTimeFields usertimee[] = new DateTimeFields[1];
            usertimes[0] = new DateTimeFields();
            usertimee[0] = new DateTimeFields();
            Md5Hasher tmedigest = new Md5Hasher();
            OtpCodeGenerator myOTP = new OtpCodeGenerator();
            byte OTPUserInfo[] = new byte[200];
            int startpoint[] = new int[1];
            int Regtime[] = new int[1];
            byte IfZiFuChuan[] = new byte[1];
            byte IfCount[] = new byte[1];
            byte verifycode[] = new byte[7];
            int Usetime[] = new int[1];
            int logo[] = new int[1];
            byte vipKind[] = new byte[1];
            if (verify(codeString) != 1) {
                return -1;
            }
            if (!(errcodeString.equals("")) && iFlag >= 600) {
                if (singlepwd.length() != 6) {
                    return 300;
                }
                dt = currentGreenwichTime();
                // 解析令码中的用户信息
                copyOTPUserInfo(codeString, OTPUserInfo, usertimes, usertimee, startpoint, Regtime, IfZiFuChuan, IfCount, verifycode, Usetime, logo, vipKind);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                ParsePosition parsepos = new ParsePosition(0);
                ParsePosition parsepos1 = new ParsePosition(0);
                ParsePosition parsepos2 = new ParsePosition(0);
                Date vipdatestart = simpleDateFormat.parse(usertimes[0].format(), parsepos);
                Date vipdateend = simpleDateFormat.parse(usertimee[0].format(), parsepos1);
                Date vipdatenow = simpleDateFormat.parse(currentGreenwichTime().format(), parsepos2);
                long iNowOTPTime = vipdatenow.getTime() / 1000L - vipdatestart.getTime() / 1000L;
                long iNowOTPValide = vipdateend.getTime() / 1000L - vipdatestart.getTime() / 1000L;
                int second = (int)iNowOTPValide % 60;
                long iNowMinute = iNowOTPTime / 60L;
                long iValideMinute = iNowOTPValide / 60L;
                int iOTPChaV = startpoint[0];
                // 按口令周期（60秒或20秒）在时间窗口内搜索匹配的口令
                if (Usetime[0] == 60) {
                    // The window is fixed at 721 counters here, whereas searchCode sizes it from
                    // 160 to 360 by days past the end.
                    for (k = -360L; k <= 360L; k++) {
                        if ((iNowMinute + iOTPChaV) + k > (iValideMinute + iOTPChaV)) {
                            myOTP.generateCode(OTPUserInfo, (iNowMinute + iOTPChaV) + k, (byte)0, singleOTPkey1);
                            tmpstring1 = "";
                            for (i = 0; i < 6; i++) {
                                tmpstring1 += (char)singleOTPkey1[i];
                            }
                            // On a match the string is rewritten as in searchCode: current time
                            // into the end-time fields, new signed offset at 99 to 102, zeros at
                            // 103 to 105, '1' at 386, and a fresh digest at 49 to 80.
                            if (singlepwd.equals(tmpstring1)) {
                                errcodeString[110] = (dt.year / 1000) + 48;
                                errcodeString[111] = (dt.year % 1000 / 100) + 48;
                                errcodeString[114] = (dt.year % 100 / 10) + 48;
                                errcodeString[115] = (dt.year % 10) + 48;
                                errcodeString[118] = (dt.month / 10) + 48;
                                errcodeString[119] = (dt.month % 10) + 48;
                                errcodeString[87] = (dt.day / 10) + 48;
                                errcodeString[88] = (dt.day % 10) + 48;
                                errcodeString[106] = (dt.hour / 10) + 48;
                                errcodeString[107] = (dt.hour % 10) + 48;
                                errcodeString[83] = (dt.minute / 10) + 48;
                                errcodeString[84] = (dt.minute % 10) + 48;
                                errcodeString[122] = 48;
                                errcodeString[123] = 48;
                                errcodeString[100] = (int)(Math.abs(k + iOTPChaV) / 100L) + 48;
                                errcodeString[101] = (int)(Math.abs(k + iOTPChaV) % 100L / 10L) + 48;
                                errcodeString[102] = (int)(Math.abs(k + iOTPChaV) % 10L) + 48;
                                if (k + iOTPChaV > 0L) {
                                    errcodeString[99] = 49;
                                } else {
                                    errcodeString[99] = 50;
                                }
                                for (l = 103; l < 106; l++) {
                                    errcodeString[l] = 48;
                                }
                                errcodeString[386] = 49;
                                tmpstring = seed;
                                for (i = 0; i < 49; i++) {
                                    tmpstring += (char)errcodeString[i];
                                }
                                for (i = 0; i < 319; i++) {
                                    tmpstring += (char)errcodeString[i + 81];
                                }
                                tmpstring = tmedigest.md5Hex(tmpstring);
                                for (i = 0; i < 32; i++) {
                                    errcodeString[i + 49] = tmpstring.charAt(i);
                                }
                                return 200;
                            }
                        }
                    }
                } else if (Usetime[0] == 20) {
                    // Same 20-second search as searchCode: counters -5 to +5 at or after the end
                    // minute, three sub-offsets each.
                    for (k = -5L; k <= 5L; k++) {
                        if ((iNowMinute + iOTPChaV) + k >= (iValideMinute + iOTPChaV)) {
                            for (j = 0; j < 60; j += 20) {
                                if (((iNowMinute + iOTPChaV) + k != (iValideMinute + iOTPChaV) || j > second)) {
                                    myOTP.generateCode(OTPUserInfo, (iNowMinute + iOTPChaV) + k, (byte)j, singleOTPkey1);
                                    tmpstring1 = "";
                                    for (i = 0; i < 6; i++) {
                                        tmpstring1 += (char)singleOTPkey1[i];
                                    }
                                    if (singlepwd.equals(tmpstring1)) {
                                        errcodeString[110] = (dt.year / 1000) + 48;
                                        errcodeString[111] = (dt.year % 1000 / 100) + 48;
                                        errcodeString[114] = (dt.year % 100 / 10) + 48;
                                        errcodeString[115] = (dt.year % 10) + 48;
                                        errcodeString[118] = (dt.month / 10) + 48;
                                        errcodeString[119] = (dt.month % 10) + 48;
                                        errcodeString[87] = (dt.day / 10) + 48;
                                        errcodeString[88] = (dt.day % 10) + 48;
                                        errcodeString[106] = (dt.hour / 10) + 48;
                                        errcodeString[107] = (dt.hour % 10) + 48;
                                        errcodeString[83] = (dt.minute / 10) + 48;
                                        errcodeString[84] = (dt.minute % 10) + 48;
                                        errcodeString[122] = (j / 10) + 48;
                                        errcodeString[123] = (j % 10) + 48;
                                        errcodeString[100] = (int)(Math.abs(k + iOTPChaV) / 100L) + 48;
                                        errcodeString[101] = (int)(Math.abs(k + iOTPChaV) % 100L / 10L) + 48;
                                        errcodeString[102] = (int)(Math.abs(k + iOTPChaV) % 10L) + 48;
                                        if (k + iOTPChaV > 0L) {
                                            errcodeString[99] = 49;
                                        } else {
                                            errcodeString[99] = 50;
                                        }
                                        
                                        for (l = 103; l < 106; l++) {
                                            errcodeString[l] = 48;
                                        }
                                        errcodeString[386] = 49;
                                        tmpstring = seed;
                                        for (i = 0; i < 49; i++) {
                                             tmpstring += (char)errcodeString[i];
                                        }
                                        for (i = 0; i < 319; i++) {
                                            tmpstring += (char)errcodeString[i + 81];
                                        }
                                        tmpstring = tmedigest.md5Hex(tmpstring);
                                        for (i = 0; i < 32; i++) {
                                            errcodeString[i + 49] = tmpstring.charAt(i);
                                        }
                                        return 200;
                                        
                                    }
                                }
                            } // for j
                        }
                    } // for k
                } // else if Usetime[0] == 20
                // Restores the unchanged string before reporting 300.
                for (i = 0; i < codeString.length(); i++) {
                    errcodeString[i] = codeString.charAt(i);
                }
                return 300;
            }
            return -2;
        }           
        return -3;
    }
    
    //取格林威治时间加8小时的当前时间。
    private static DateTimeFields currentGreenwichTime()
    {
        DateTimeFields dt = new DateTimeFields();
        try {
            TimeZone tz = TimeZone.getTimeZone("Etc/Greenwich");
            Calendar calendar = Calendar.getInstance(tz);        
            // add moves the instant, so day, month and year roll over as needed; for example 20:30
            // in the zone becomes 04:30 on the next day.
            calendar.add(calendar.HOUR, 8);
            dt.day = calendar.get(calendar.DAY_OF_MONTH);
            dt.year = calendar.get(calendar.YEAR);
            dt.month  = calendar.get(calendar.MONTH) + 1;
            dt.hour = calendar.get(calendar.HOUR_OF_DAY);
            dt.minute = calendar.get(calendar.MINUTE);
            dt.second = calendar.get(calendar.SECOND);
        } catch (Exception e) {            
        }
        return dt;
    }
     
    /**
     * Unpacks a type '7' code string into the output arrays, each filled at index 0, and returns
     * 1, or -1 for a null string. Every number is read from fixed positions as digit characters
     * minus 48, so a non-digit character there yields an out-of-range value rather than an
     * exception.
     */
    private static int copyOTPUserInfo(String codeString, //原始口令令码串
                                        byte OTPUserInfo[], //拷贝给设置信息。
                                        DateTimeFields usertimes[], //开始时间
                                        DateTimeFields usertimee[], //结束时间                                            
                                        int i32OTPTimes[], //该用户起始标准时间同一时间基准之差
                                        int iRegTime[],
                                        byte bIfZiFuChuan[],
                                        byte bIfCount[],
                                        byte verifycode[],
                                        int iUseTime[],
                                        int logo[],
                                        byte vipKind[])
    {
        int i32OTPLen;//用户信息长度
        int flag = 0; // 过程走向标识量
        if (codeString == null) {
            flag = -1;
            return flag;
        }
        //从令码中拷贝用户信息、开始时间、结束时间及各项参数
        i32OTPLen = (codeString.charAt(91) - 48) * 100 + (codeString.charAt(92) - 48) * 10 + (codeString.charAt(93) - 48);
        for (int i = 0; i < 5; i++) {
            OTPUserInfo[i] = (byte)codeString.charAt(i + 94);
        }
                
        for (int i = 0; i < i32OTPLen - 5; i++) {
            OTPUserInfo[i + 5] = (byte)codeString.charAt(i + 124);
        }
        OTPUserInfo[i32OTPLen] = 0;
        // The start time's digits are interleaved with other fields: year from 81, 82, 89 and 90,
        // month 112 and 113, day 116 and 117, hour 85 and 86, minute 108 and 109, second 120 and
        // 121.
        usertimes[0].year = (codeString.charAt(81) - 48) * 1000 + (codeString.charAt(82) - 48) * 100 + (codeString.charAt(89) - 48) * 10 + (codeString.charAt(90) - 48);
        usertimes[0].month = (codeString.charAt(112) - 48) * 10 + (codeString.charAt(113) - 48);
        usertimes[0].day = (codeString.charAt(116) - 48) * 10 + (codeString.charAt(117) - 48);
        usertimes[0].hour = (codeString.charAt(85) - 48) * 10 + (codeString.charAt(86) - 48);
        usertimes[0].minute = (codeString.charAt(108) - 48) * 10 + (codeString.charAt(109) - 48);
        usertimes[0].second = (codeString.charAt(120) - 48) * 10 + (codeString.charAt(121) - 48);
            
        // These are the same positions the verifier rewrites on a match, so the returned string
        // carries the new end time into the next call.
        usertimee[0].year = (codeString.charAt(110) - 48) * 1000 + (codeString.charAt(111) - 48) * 100 + (codeString.charAt(114) - 48) * 10 + (codeString.charAt(115) - 48);
        usertimee[0].month = (codeString.charAt(118) - 48) * 10 + (codeString.charAt(119) - 48);
        usertimee[0].day = (codeString.charAt(87) - 48) * 10 + (codeString.charAt(88) - 48);
        usertimee[0].hour = (codeString.charAt(106) - 48) * 10 + (codeString.charAt(107) - 48);
        usertimee[0].minute = (codeString.charAt(83) - 48) * 10 + (codeString.charAt(84) - 48);
        usertimee[0].second = (codeString.charAt(122) - 48) * 10 + (codeString.charAt(123) - 48);
       
        // Three digits; a '2' at index 99 makes the value negative, and any other character there
        // leaves it positive.
        i32OTPTimes[0] = (codeString.charAt(100) - 48) * 100 + (codeString.charAt(101) - 48) * 10 + (codeString.charAt(102) - 48);
        
        if (codeString.charAt(99) == '2') {
            i32OTPTimes[0] = -i32OTPTimes[0];
        }
        
        // Same sign rule, with the sign at 103 and the two digits at 104 and 105.
        iRegTime[0] = (codeString.charAt(104) - 48) * 10 + (codeString.charAt(105) - 48);
        if (codeString.charAt(103) == '2') {
            iRegTime[0] = -iRegTime[0];
        }
        bIfZiFuChuan[0] = (byte)(codeString.charAt(224) - 48);
        bIfCount[0] = (byte)(codeString.charAt(386) - 48);
        // verifycode takes six characters from 225, 226 and 393 to 396 and ends with a 0 byte.
        verifycode[0] = (byte)codeString.charAt(225);
        verifycode[1] = (byte)codeString.charAt(226);
        verifycode[2] = (byte)codeString.charAt(393);
        verifycode[3] = (byte)codeString.charAt(394);
        verifycode[4] = (byte)codeString.charAt(395);
        verifycode[5] = (byte)codeString.charAt(396);
        verifycode[6] = 0;
        // Four digits at 387 to 390; the verifier compares this with 60 and 20 to choose the
        // search mode, for example '0','0','2','0' giving 20.
        iUseTime[0] = (codeString.charAt(387) - 48) * 1000 + (codeString.charAt(388) - 48) * 100 + (codeString.charAt(389) - 48) * 10 + (codeString.charAt(390) - 48);
        logo[0] = (codeString.charAt(391) - 48) * 10 + (codeString.charAt(392) - 48);
        vipKind[0] = (byte)(codeString.charAt(397) - 48);
        flag = 1;
        return flag;
    };

    /**
     * The seed is prefixed to every digest input, both in verify and when re-signing, so it must
     * equal the seed used to produce the code strings or every verify returns -1.
     */
    private String seed = "YOUR_SEED_HERE";
    private int seq = 0;
}
