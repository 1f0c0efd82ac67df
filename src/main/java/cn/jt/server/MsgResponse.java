/*
 * Builds the outbound frame for one reply from hex-string header fields, flags, package counters
 * and a raw body. responseByte assembles the header as hex text, appends the XOR checksum, escapes
 * delimiter bytes and wraps the result in 0x7e markers. MsgResponseEncoder sends the returned
 * bytes as they are. msgIdHexStr, mobile and transIdHexStr are concatenated unchanged, so their
 * widths set the header layout.
 */
package cn.jt.server;

import cn.jt.server.utils.HexUtil;

public class MsgResponse
{
    private String  msgIdHexStr;
    private String  transIdHexStr;
    private String  mobile;
    private boolean isMutiPackage;
    private boolean isRsa;
    private int     totalPackage;
    private int     currPackage;

    private byte[]  msgBodyByte;


    public byte[] responseByte()
    {

        // The body length becomes a zero-padded 10-bit field. It is prefixed by two zero bits, the
        // multi-package bit, two zero bits and the RSA bit to make 16 bits. For example, a 5-byte
        // body with no flags gives 0000000000000101.
        String binaryStr = Integer.toBinaryString(msgBodyByte.length);
        while ((10 - binaryStr.length()) > 0)
        {
            binaryStr = "0" + binaryStr;
        }
        binaryStr = "00" + (isMutiPackage == true ? "1" : "0") + "00" + (isRsa == true ? "1" : "0") + binaryStr;

        // Each 4-bit group becomes one hex digit, so the example yields 0005, or 2005 with the
        // multi-package bit set.
        String propHexStr = Integer.toHexString(Integer.parseInt(binaryStr.substring(0, 4), 2));
        propHexStr += Integer.toHexString(Integer.parseInt(binaryStr.substring(4, 8), 2));
        propHexStr += Integer.toHexString(Integer.parseInt(binaryStr.substring(8, 12), 2));
        propHexStr += Integer.toHexString(Integer.parseInt(binaryStr.substring(12, 16), 2));
        String packageHexStr = "";
        if (isMutiPackage)
        {
            // Counters are written only for multi-package replies, as two 4-digit hex words.
            packageHexStr = String.format("%04x%04x", this.totalPackage, this.currPackage);
        }
        String headAndbodyHexStr = msgIdHexStr + propHexStr + mobile + transIdHexStr + packageHexStr + HexUtil.byte2HexStr(msgBodyByte);

        byte[] headAndBodyByte = HexUtil.hexStr2Bytes(headAndbodyHexStr);
        // XOR of every header and body byte, taken before escaping and without the markers; it
        // becomes the last byte inside the frame.
        byte valid = (byte) 0;
        for (byte b : headAndBodyByte)
        {
            valid ^= b;
        }
        headAndbodyHexStr += HexUtil.byte2HexStr(valid);

        // escape whole bytes only: \G((?:..)*?) skips the byte pairs before the next aligned 7D / 7E
        headAndbodyHexStr = headAndbodyHexStr.replaceAll("(?i)\\G((?:..)*?)7D", "$17D01");
        // This runs after the 7D pass, so the 7D it inserts is not escaped again: 7E becomes 7D02,
        // not 7D0102.
        headAndbodyHexStr = headAndbodyHexStr.replaceAll("(?i)\\G((?:..)*?)7E", "$17D02");

        headAndbodyHexStr = HexUtil.byte2HexStr(BaseConfig.PROTOCOL_START) + headAndbodyHexStr
                + HexUtil.byte2HexStr(BaseConfig.PROTOCOL_END);


        return HexUtil.hexStr2Bytes(headAndbodyHexStr);
    }


    public String getMsgIdHexStr()
    {
        return msgIdHexStr;
    }


    public void setMsgIdHexStr(String msgIdHexStr)
    {
        this.msgIdHexStr = msgIdHexStr;
    }


    public String getTransIdHexStr()
    {
        return transIdHexStr;
    }


    public void setTransIdHexStr(String transIdHexStr)
    {
        this.transIdHexStr = transIdHexStr;
    }


    public String getMobile()
    {
        return mobile;
    }


    public void setMobile(String mobile)
    {
        this.mobile = mobile;
    }


    public boolean isMutiPackage()
    {
        return isMutiPackage;
    }


    public void setMutiPackage(boolean isMutiPackage)
    {
        this.isMutiPackage = isMutiPackage;
    }


    public boolean isRsa()
    {
        return isRsa;
    }


    public void setRsa(boolean isRsa)
    {
        this.isRsa = isRsa;
    }


    public int getTotalPackage()
    {
        return totalPackage;
    }


    public void setTotalPackage(int totalPackage)
    {
        this.totalPackage = totalPackage;
    }


    public int getCurrPackage()
    {
        return currPackage;
    }


    public void setCurrPackage(int currPackage)
    {
        this.currPackage = currPackage;
    }


    public byte[] getMsgBodyByte()
    {
        return msgBodyByte;
    }


    public void setMsgBodyByte(byte[] msgBodyByte)
    {
        this.msgBodyByte = msgBodyByte;
    }

}
