package com.torbetix.wptmobile.util;

/**
 * Converts between byte arrays and hex strings. It writes upper case and reads either case.
 */
public final class HexUtility 
{

	/** Table representing the 0-9, A-F ASCII characters. */
	private static final char[] HEX_DIGITS = {'0','1','2','3','4','5','6','7','8','9','A', 'B','C','D','E','F'};
	
	/**
     *  This method returns the corresponding value for a hex digit.
     *
     *  @param digit        Hex digit for which the corresponding value is
     *                      returned.
     *  @return             Corresponding value for the hex digit (zero-ed on the
     *                      sign value).
     */
    public static int hexDigitValue(char digit)
    {
        if (digit >= '0' && digit <= '9') {
            return (digit - '0');
        }
        if (digit >= 'A' && digit <= 'F') {
            return (digit - 'A' + 10);
        }
        if (digit >= 'a' && digit <= 'f') {
            return (digit - 'a' + 10);
        }
        throw new IllegalArgumentException("Hex.fromDigit : Not a valid Hex character - " + digit);
    }

	public static String toHexString(byte[] buffer) {
	    return toHexString(buffer, 0, buffer.length);
	}
	
	/**
	 * Converts the byte array into a string of hexadecimal digits.
	 * 
	 * @param buffer bytes to convert
	 * @param offset index of the first byte
	 * @param length number of bytes to convert
	 * @return upper case hex string
	 */
	public static String toHexString(byte[] buffer, int offset, int length) {
	    char[] temp = new char[length * 2];
	    int bufferIndex = 0;
	    // offset + length must stay within buffer. A zero length returns an empty string.
	    for (int i=offset; i<offset+length; i++) {
	        byte current = buffer[i];
	        // >>> works on the byte widened to int with its sign kept, so the mask is needed: byte
	        // 0xAB (-85) gives A and B.
	        temp[bufferIndex++] = HEX_DIGITS[(current >>> 4) & 0x0f];
	        temp[bufferIndex++] = HEX_DIGITS[current & 0x0f];
	    }
	    return new String(temp);
	}
    
    public static byte[] fromHexString(String hexData) {
        int len = hexData.length();
        // Odd input gets a leading half byte, so ABC becomes {0x0A, 0xBC}. Characters other than
        // hex digits throw IllegalArgumentException.
        byte data[] = new byte[(len + 1) / 2];
        int index;
        int count;
        if (len % 2 == 1) {
            // odd length: the first digit forms a byte on its own
            data[0] = (byte) hexDigitValue(hexData.charAt(0));
            index = 1;
            count = 1;
        } else {
            index = 0;
            count = 0;
        }
        for (; count < len; count += 2) {
            data[index++] = (byte) ((hexDigitValue(hexData.charAt(count)) << 4) | hexDigitValue(hexData.charAt(count + 1)));
        }
        return(data);
    }
}
