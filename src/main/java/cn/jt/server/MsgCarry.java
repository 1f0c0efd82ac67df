/*
 * Wraps one decoder result for the handler: an error code, a message text and the parsed frame.
 * MsgRequestDecoder writes one per frame, with code 0 for a matching checksum and 3 for a
 * mismatch. MsgServerHandler branches on the code before dispatch.
 */
package cn.jt.server;

import java.io.Serializable;

public class MsgCarry implements Serializable
{

    private static final long serialVersionUID = -1354243816923546119L;

    /**
     * The handler compares only against ERROR_CODE_INVALID_CHECK_CODE and dispatches every other
     * value as a normal message.
     */
    public static final int ERROR_CODE_SUCCESS            = 0;
    public static final int ERROR_CODE_INVALID_SIGN_START = 1;
    public static final int ERROR_CODE_INVALID_SIGN_END   = 2;
    public static final int ERROR_CODE_INVALID_CHECK_CODE = 3;
    private int             errorCode;
    private String          errorMsg;
    /**
     * Set even when the checksum fails, because the decoder parses the frame before it verifies
     * it.
     */
    private JtMessage       jtMessage;


    public MsgCarry(int errorCode, String errorMsg, JtMessage jtMessage)
    {
        super();
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.jtMessage = jtMessage;
    }


    public int getErrorCode()
    {
        return errorCode;
    }


    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }


    public String getErrorMsg()
    {
        return errorMsg;
    }


    public void setErrorMsg(String errorMsg)
    {
        this.errorMsg = errorMsg;
    }


    public JtMessage getJtMessage()
    {
        return jtMessage;
    }


    public void setJtMessage(JtMessage jtMessage)
    {
        this.jtMessage = jtMessage;
    }


    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }


    @Override
    public String toString()
    {
        return new StringBuilder("errorCode:").append(errorCode).append(".")
                .append("errorMsg:").append(errorMsg).append(".")
                .append("jtMessage:").append(jtMessage).toString();
    }

}
