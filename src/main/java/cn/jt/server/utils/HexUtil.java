/*
 * Converts between byte arrays and uppercase hex text, two characters per byte, and builds UTF-8
 * text, 4-bit binary strings and packed BCD on top of that. Every method is static and keeps no
 * state; hexStr2Str and str2Bcd go through hexStr2Bytes, and str2HexStr goes through the array
 * form of byte2HexStr.
 */
package cn.jt.server.utils;

import java.nio.charset.StandardCharsets;

public class HexUtil
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();


    public static String byte2HexStr(byte[] bs)
    {
        StringBuilder sb = new StringBuilder(bs.length * 2);
        for (byte b : bs)
        {
            sb.append(byte2HexStr(b));
        }
        return sb.toString();
    }


    public static String byte2HexStr(byte b)
    {
        // Masking after the shift drops the sign extension: byte -1 (0xFF) gives indexes 15 and
        // 15, so "FF".
        return new String(new char[] { HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F] });
    }


    public static byte[] hexStr2Bytes(String hexStr)
    {
        // An odd trailing character is ignored, so "ABC" gives the single byte 0xAB; a pair such
        // as "ZZ" throws NumberFormatException.
        byte[] bs = new byte[hexStr.length() / 2];
        for (int i = 0; i < bs.length; i++)
        {
            bs[i] = (byte) Integer.parseInt(hexStr.substring(i * 2, i * 2 + 2), 16);
        }
        return bs;
    }


    public static String hexStr2binaryStr(String hexStr)
    {
        StringBuilder sb = new StringBuilder(hexStr.length() * 4);
        for (char c : hexStr.toCharArray())
        {
            String bits = Integer.toBinaryString(Character.digit(c, 16));
            // Pads each digit to four bits: '3' gives "11", which becomes "0011".
            sb.append("0000".substring(bits.length())).append(bits);
        }
        return sb.toString();
    }


    public static String hexStr2Str(String hexStr)
    {
        return new String(hexStr2Bytes(hexStr), StandardCharsets.UTF_8);
    }


    public static String str2HexStr(String str)
    {
        return byte2HexStr(str.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * packed BCD, two digits a byte: each decimal digit is the hex nibble of the same value; an odd count gets a leading 0
     */
    public static byte[] str2Bcd(String str)
    {
        return hexStr2Bytes(str.length() % 2 == 0 ? str : "0" + str);
    }
}
