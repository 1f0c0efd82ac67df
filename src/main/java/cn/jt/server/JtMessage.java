/*
 * Holds one decoded inbound frame, filled in by MsgRequestDecoder.convertMsg. Header fields are
 * kept as hex strings, flags and package counters as primitives, and the body as raw bytes.
 * MsgServerHandler reads the message id, transaction id and mobile from it to build replies, and
 * passes the whole object to the consumer chosen by its id. Instances are plain mutable beans with
 * no validation.
 */
package cn.jt.server;

import cn.jt.server.utils.HexUtil;

import java.io.Serializable;

@SuppressWarnings("all")
public class JtMessage implements Serializable
{

    private static final long serialVersionUID = -3535120396445326780L;

    /**
     * The two header bytes after the start marker, as hex text; the handler appends it to a class
     * name to pick the consumer.
     */
    private String msgIdHexStr;

    private String transIdHexStr;

    /**
     * Six header bytes rendered as hex text and echoed unchanged into replies.
     */
    private String mobile;

    private boolean isMutiPackage;

    /**
     * Total and current counters are read only when the multi-package flag is set; otherwise they
     * stay 0.
     */
    private int totalPackage;

    private int currPackage;

    private boolean isRsa;

    /**
     * Length declared by the header property bits. msgBodyByte is allocated to exactly this size,
     * so its trailing bytes stay zero if the frame carries fewer body bytes.
     */
    private int msgBodyLength;

    private byte[] msgBodyByte;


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


    public boolean isRsa()
    {
        return isRsa;
    }


    public void setRsa(boolean isRsa)
    {
        this.isRsa = isRsa;
    }


    public int getMsgBodyLength()
    {
        return msgBodyLength;
    }


    public void setMsgBodyLength(int msgBodyLength)
    {
        this.msgBodyLength = msgBodyLength;
    }


    public byte[] getMsgBodyByte()
    {
        return msgBodyByte;
    }


    public void setMsgBodyByte(byte[] msgBodyByte)
    {
        this.msgBodyByte = msgBodyByte;
    }


    @Override
    public String toString()
    {
        return new StringBuilder("msgIdHexStr:").append(msgIdHexStr).append(".")
                .append("mobile:").append(mobile).append(".")
                .append("isMutiPackage").append(isMutiPackage).append(".")
                .append("totalPackage:").append(totalPackage).append(".")
                .append("currPackage:").append(currPackage).append(".")
                .append("isRsa").append(isRsa).append(".")
                .append("msgBodyLength:").append(msgBodyLength).append(".")
                .append("msgBodyHexStr:").append(HexUtil.byte2HexStr(msgBodyByte)).toString();
    }
}
