/*
 * Runs each seamoonapi method once against a fixed key and prints the status string each one
 * returns.
 */
package drarorix;

public class test 
{
    public static void main(String[] args)
    {
        
        seamoonapi api=new seamoonapi();
       
        String key="SS000060900213075CD277A40F1E0882359B0751D9A6D6041FBDD0E954881F125F4E2BFD6C913610BA0FB5D4604CE8BD7A889F798182D8083A889F798182D8083A889F798182D8083A889F798182D80832DA3469CA137766807892B3F0E922384DFDEDFC23128F8E7F573BE56BF25E568F573BE56BF25E568F573BE56BF25E568F573BE56BF25E568F573BE56BF25E568==";
        
        // The printed values follow seamoonapi's codes, such as "-99", "-1", "-2", "0" or a
        // returned value string.
        System.out.println(api.checkpassword(key, "405239"));
        System.out.println(api.passwordsyn(key, "123456"));
        System.out.println(api.GetUnlockPIN(key, "952886"));
    }
}
