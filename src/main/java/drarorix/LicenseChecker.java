/*
 * Sends a trimmed code string to one of three verifiers based on the characters at indexes 6 and
 * 5, and returns -1 for anything it rejects. A separate method compares the current clock with a
 * fixed expiry date.
 */
package drarorix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class LicenseChecker
{
  static int parseByType(String text)
  {
    text = text.trim();
    OtpCodeVerifier localDraroRixVerifier = new OtpCodeVerifier();
    OtpValidator localOtpValidator = new OtpValidator();
    TotpVerifier localTotpVerifier = new TotpVerifier();

    // Indexes 5 and 6 are read below, so shorter input is rejected here before charAt could throw.
    if (text.length() < 7) {
      return -1;
    }
    if ((text.charAt(6) == '3') ||
        (text.charAt(6) == '4')) {
      return -1;
    }
    // All three verifiers are built before dispatch, even though at most one is called.
    if (text.charAt(6) == '6') {
      return localTotpVerifier.verifyKey(text);
    }
    if (text.charAt(6) == '7') {
      return localDraroRixVerifier.verify(text);
    }
    // This is reached only when index 6 is not 3, 4, 6 or 7. For example, "ABCDE91" goes to
    // checkChecksum.
    if ((text.charAt(5) == '9') &&
      (text.charAt(6) == '1')) {
      return localOtpValidator.checkChecksum(text);
    }
    return -1;
  }

  public static boolean isBeforeExpiry()
  {
    SimpleDateFormat localSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
    try {
      Date localDate = new Date();
      Date expiry = localSimpleDateFormat.parse("2029-12-31");
      if (localDate.getTime() <= expiry.getTime()) {
        return true;
      }
      return false;
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return false;
  }
}
