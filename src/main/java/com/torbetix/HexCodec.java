/*
 * Converts between numbers, byte arrays and hex text: packed decimal encoding of longs (two
 * decimal digits per byte, one per nibble), uppercase hex rendering of bytes, parsing hex back
 * into bytes or characters, and big-endian folding of up to four bytes into an int. All methods
 * are static and keep no state. hexToBytes parses each character through hexDigitValue, while the
 * other parsers use Integer.parseInt.
 */
package com.torbetix;

public class HexCodec {

    /**
     * Fills the array from its last byte backward, two decimal digits per byte; e.g. 1234 with
     * length 3 gives 00 12 34, and digits beyond the length are dropped.
     */
    public static byte[] toBcdBytes(long value, int length) {
        byte[] r = new byte[length];
        int pos = length - 1;

        while (pos >= 0) {
            r[pos] = toBcdByte((int) (value % 100));
            value /= 100;
            pos--;
        }

        return r;
    }

    public static byte toBcdByte(int value) {
        int tmp = value % 100;

        // The tens digit goes in the high nibble and the units in the low nibble; e.g. 47 gives
        // 4*16+7 = 0x47.
        int result = ((tmp - (tmp % 10)) / 10) * 16 + (tmp % 10);
        return (byte) (result & 0xff);
    }

    public static String bytesToHex(byte[] b) {
        String result = "";

        if (b == null) return result;

        StringBuilder sb = new StringBuilder();
        for (final byte i : b) {
            sb.append(String.format("%02X", i));
        }
        result = sb.toString();

        return result;
    }

    @Deprecated
    public static byte[] hexToBytes(String text) {
        int idx;
        int len = text.length();
        // Odd-length text gets one extra byte, and its leading digit alone fills the first byte;
        // e.g. "ABC" gives 0x0A, 0xBC.
        byte[] result = new byte[(len + 1) / 2];
        int pos = 0;

        if (len % 2 == 1) {
            result[pos++] = (byte) hexDigitValue(text.charAt(0));
            idx = 1;
        } else {
            idx = 0;
        }

        while (idx < len) {
            result[pos++] = (byte) ((hexDigitValue(text.charAt(idx)) << 4) | hexDigitValue(text.charAt(idx + 1)));
            idx += 2;
        }

        return result;
    }

    private static int hexDigitValue(char digit) {

        final int c = digit;
        int result;

        if (c >= '0' && c <= '9') {
            result = c - '0';
        } else if (c >= 'A' && c <= 'F') {
            result = c - 'A' + 10;
        } else if (c >= 'a' && c <= 'f') {
            result = c - 'a' + 10;
        } else {
            throw new IllegalArgumentException("Hex.fromDigit : Not a valid Hex character - " + digit);
        }

        return result;
    }

    public static int bytesToInt(byte[] b) {
        int result = 0;

        // A null array or one longer than four bytes yields 0.
        if (b == null || b.length > 4) return result;

        for (final byte i : b) {
            // Earlier bytes shift left, so the first byte is the most significant; e.g. {0x01,
            // 0x02} gives 258.
            result = (result << 8) + (i & 0xff);
        }

        return result;
    }


    public static byte[] hexPairsToBytes(String hex) {
        // Integer division means a trailing odd character is never parsed.
        byte[] val = new byte[hex.length() / 2];
        for (int i = 0; i < val.length; i++) {
            val[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return val;
    }

    public static String hexToText(String hex) {
        int i;
        StringBuilder str = new StringBuilder();
        if (hex != null && hex.length() > 0) {
            for (i = 0; i < hex.length(); i += 2) str.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
        }

        return str.toString();
    }
}
