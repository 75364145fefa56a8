package drarorix;

public class test 
{
    public static void main(String[] args)
    {
        
        seamoonapi api=new seamoonapi();
       
        String key="SS000060900213075C66030F6D450671FA18A0B6741BC748B424789FCF449036F59C6150E359E6DCAD646148EA7ADC46E3B2C919294EB89021774DEF2E0B621D2E4B94C3596113C2F17111BC3D7480C392AF5266F0E0F5714F5F4658515FE82600E85EAEFBB7B12890E85EAEFBB7B12890E85EAEFBB7B12890E85EAEFBB7B12890E85EAEFBB7B12890E85EAEFBB7B1289==";
        
        System.out.println(api.checkpassword(key, "405239"));
        System.out.println(api.passwordsyn(key, "123456"));
        System.out.println(api.GetUnlockPIN(key, "952886"));
    }
}
