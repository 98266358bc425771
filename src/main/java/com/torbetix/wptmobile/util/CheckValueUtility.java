package com.torbetix.wptmobile.util;

import com.torbetix.wptmobile.state.AppState;

/*** 
 * Utility class to form the Check Value from two values held in the application state.
 * 
 * The last four digits of their sum are followed by a check digit and
 * padded with spaces to six bytes.
 */

public class CheckValueUtility
{
	
	/**
	 * Builds six bytes: the last four digits of init vector plus start time, a check digit, then
	 * space padding. A sum of 1234567 keeps 4567, adds check digit 5, and gives 45675 followed by
	 * one space.
	 */
	public static byte[] buildCheckValue()
	{
		
		long check_value = 0;
		AppState settings=AppState.getInstance();
		long start_time = 0;
		
		String sumStr = null;
		try
		{
			try
			{
				start_time = settings.getStartTime();
				// If either read fails, the values read so far are used and the rest stay 0.
				check_value = Long.parseLong(""+settings.getInitVector());
			}
			catch (Exception e)
			{
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
			
			long  checksum_value = check_value + start_time;
	        sumStr = String.valueOf(checksum_value);
		}
		catch(Exception e1)
		{
			sumStr = null;
		}
		
		try{
	        /** ======== 
	         * if the checksum string is longer than 4 digits, only extract last 4 digits, 
	         * if is shorter than 4, append 0's front 
	         *  ========== */
	        
	        int checkStrLngth = sumStr.length();
	        if (checkStrLngth > 4) {
	            sumStr = sumStr.substring(checkStrLngth - 4);
	        } else if (checkStrLngth < 4) {
	            for (int i = 0; i < 4 - checkStrLngth; i++) {
	                sumStr = "0" + sumStr;
	            }
	        }
	        
	        int iDigit[] = new int[4];
	        for (int i = 0; i < 4; i++) {
	            iDigit[i] = Character.digit(sumStr.charAt(i), 10);
	        }
	
	        // For digits 4567: 7 doubled is 14, kept as 4, plus 6 gives 10. 5 doubled is 10,
	        // giving 1, for 11. Adding 4 makes 15, so the check digit is 10 - 5 = 5.
	        int s = iDigit[3];
	        s *= 2;
	        if (s >= 10) {
	            s = s % 10;
	        }
	        s += iDigit[2];
	
	        int s2 = iDigit[1];
	        s2 *= 2;
	        if (s2 >= 10) {
	            s2 = (s2 % 10) + 1;
	        }
	        s += s2;
	        int check_digit = iDigit[0];
	        s += check_digit;
	        s = s % 10;
	        check_digit = 10 - s;
	
	        sumStr = sumStr + String.valueOf(check_digit);
	
	        // When the digit sum is a multiple of 10 the check digit is 10, and this cut keeps
	        // only its 1.
	        if (sumStr.length() > 5) {
	            sumStr = sumStr.substring(0, 5);
	        }
        }
		catch(Exception e)
		{
			// keeps the value built so far
		}
			
		/** Pad the checksum value to consist 6 bytes. **/
		
		byte checksum[] = new byte[6];				
			
		// 0x20 is ASCII space. The built characters overwrite the front and the remaining bytes
		// stay spaces.
		for (int i = 0; i < checksum.length; i++)				
			checksum[i] = 0x20;				
			

		System.arraycopy(sumStr.getBytes(), 0, checksum, 0,sumStr.length());				
			
		return checksum;
	}
	
}
