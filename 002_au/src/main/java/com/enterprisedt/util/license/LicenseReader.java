package com.enterprisedt.util.license;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Decodes an EDT license key, extracting the expiry date and other
 * features
 *  
 */
public class LicenseReader extends LicenseConstants 
{
    /**
     * CVS information
     */
    public final static String cvsId 
        = "@(#)$Id$";
    
    /**
     * The pattern fits the 8 date digits, and 6-digit dates are widened to it before parsing. The
     * default parser is lenient, so out-of-range days or months roll over instead of failing.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");     
    
    /**
     * Calculate the expiry date from the username and registration key.
     *
     * @param regName user's name.
     * @param regKey registration key.
     * @return expiry date.
     */
    public Date calcRegExpiryDate(String regName, String regKey)
    {
        // If less than 5 characters then date = today's date.
        if (regName.length() < 5) 
            return new Date();

        // strip out non numeric digits
        StringBuffer numericKey = new StringBuffer(regKey.length());
        // Validation reads name characters 0 to 4, which is why names under 5 characters are
        // rejected above.
        for (int i = 0; i < regKey.length(); i++)
        {
            char ch = regKey.charAt(i);
            if (ch >= '0' && ch <= '9')
                numericKey.append(ch);
        }

        // A 15-digit key has 11 structural digits (5 validation plus 6 date) and a 17-digit key
        // has 13, leaving 4 flag digits either way. Separators and other non-digits are dropped
        // first.
        if (numericKey.length() == 15)
            return decodeExpiryDate(regName, numericKey.toString(), 6);
        if (numericKey.length() == 17)
            return decodeExpiryDate(regName, numericKey.toString(), 8);

        // If no valid date found, then date = today's date.
        return new Date();
    }

    /**
     * Decode the key details given the expected length of the string
     * representing the expiry date. This defines the structure
     * of the key. Returns expiry date if the key is valid.
     * 
     * @param regName name to which license is issued
     * @param regKey numeric key, containing expiry date
     * @param expiryLength length of digits used to represent expiry
     * @return expiry date
     */
    private Date decodeExpiryDate(String regName, String regKey, int expiryLength)
    {
        /*
         * Each key digit is decoded by subtracting the running sum of the
         * preceding key digits (mod 10). Odd positions among the first ten
         * digits are validation digits checked against the characters of
         * the name; the remaining digits make up the expiry date.
         */

        StringBuffer expiryStr = new StringBuffer();
        // carry is the running sum of the raw key digits, not the decoded ones. decodeFlags
        // rebuilds the same sum so it can carry on from where this loop stops.
        int carry = 0;
        for (int count = 0; count < expiryLength + 5; count++)
        {
            char thisDigit = (char) (regKey.toString().charAt(count) - 48);
            int leftDigit = thisDigit;
            // Positions 1, 3, 5, 7 and 9 are validation digits. For date digits, length 6 uses
            // positions 0, 2, 4, 6, 8 and 10, and length 8 adds 11 and 12.
            if (count % 2 == 0 || count / 2 >= 5) // expiry date digit ?
            {
               // Adding 10 until the value is non-negative gives (digit - carry) mod 10. For
               // example, digit 3 with carry 17 decodes to 6.
               while ((leftDigit - carry) < 0)
                    leftDigit += 10;
               expiryStr.append((leftDigit - carry) % 10);
            }
            else // validation digit
            {
                // The key digit must equal (name char code + carry) mod 10, so 'A' (65) with carry
                // 0 needs digit 5. A mismatch returns now, which checkLicence treats as expired.
                if ((regName.charAt(count / 2) + carry) % 10 != thisDigit) 
                    return new Date();
            }
            carry += thisDigit;
        }

        // Resultant expiry date: format is ddmmyyyy
        try
        {
           // A date ending in 99 means no expiry and gives 31 December 9999, since Calendar months
           // start at 0. This is checked before the century is added, so a two-digit year of 99
           // also qualifies.
           if (expiryStr.toString().endsWith("99"))
           {
               Calendar calendar = Calendar.getInstance();
               calendar.set(9999, 11, 31);
               return calendar.getTime();
           }
            // The date ddmmyy becomes ddmm20yy, so 150630 becomes 15062030.
            if (expiryLength == 6)
                expiryStr.insert(4, "20");
            return dateFormat.parse(expiryStr.toString());
        }
        catch (ParseException e)
        {
            // An unparsable date also decodes to now.
            return new Date();
        }
    }
     
    /**
     * Calculate flags from the username and registration key.
     * These are used to control product features..
     * 
     * @param regName user's name.
     * @param regKey registration key.
    * 
    * @return calculated flags
    */
    public boolean[] calcRegFlags(String regName, String regKey)
    {
        // If less than 5 characters then characteristics = null.
        if (regName.length() < 5) return null;

        // strip out non-numeric digits
        StringBuffer numericKey = new StringBuffer();
        for (int i = 0; i < regKey.length(); i++)
        {
            char ch = regKey.charAt(i);
            if (ch >= '0' && ch <= '9')
                numericKey.append(ch);
        }

        if (numericKey.length() == 15)
            return decodeFlags(regName, numericKey.toString(), 6);
        if (numericKey.length() == 17)
            return decodeFlags(regName, numericKey.toString(), 8);

        // If the key length is not valid, then flags = null.
        return null;
    }

    /**
    * Decode the key details given the expected length of the string
    * representing the expiry date. This defines the structure
    * of the key. Returns the flags if the key is valid.
    * 
    * @param regName name to which license is issued
    * @param regKey numeric key, containing expiry date
    * @param expiryLength length of digits used to represent expiry
    * @return flags
    */
    private boolean[] decodeFlags(String regName, String regKey, int expiryLength)
    {
        /*
          * Each digit after the expiry part is decoded by subtracting the
          * running sum of the preceding key digits (mod 10); the lowest
          * three bits of each result give three flags.
          */

        int carry = 0;
        int count;
        // This replays the carry over the validation and date digits so the flag digits decode
        // with the same running sum.
        for (count = 0; count < 5 + expiryLength; count++)
            carry += regKey.charAt(count) - 48;
        List flags = new ArrayList();
        boolean[] flagArray;
        for (; count < regKey.length(); count++)
        {
            char thisDigit = (char)(regKey.charAt(count) - 48); 
            int leftDigit = thisDigit;
            while ((leftDigit - carry) < 0)
                leftDigit += 10;
            int result = (leftDigit - carry) % 10; 
            carry += thisDigit;             
            // Bits 0 to 2 of each decoded digit give three flags in order, so 4 digits give 12
            // flags. flags[0] is read as the trial flag, and bit 3 of an 8 or 9 is dropped.
            for (int bit = 0; bit < 3; bit++) 
                flags.add(new Boolean((result & (1 << bit)) != 0));
        }
        flagArray = new boolean[flags.size()];
        for (int i = 0; i < flags.size(); i++)
            flagArray[i] = (((Boolean) flags.get(i)).booleanValue());
        return flagArray;
    }
}
