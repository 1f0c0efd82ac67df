/*
 * Turns each decoded MsgCarry into a reply. A checksum failure gets an immediate 8001 reply with
 * result 02. Other messages go to a consumer class found by message id, and an unknown id gets
 * result 03. Replies are written as byte arrays for MsgResponseEncoder; the other lifecycle
 * callbacks only log.
 */
package cn.jt.server;

import cn.jt.server.utils.HexUtil;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class MsgServerHandler extends IoHandlerAdapter
{
    public static final Logger log = Logger.getLogger(MsgServerHandler.class);


    @Override
    public void sessionCreated(IoSession session) throws Exception
    {
        log.info("sessionCreated ...");
    }


    @Override
    public void sessionOpened(IoSession session) throws Exception
    {
        log.info("sessionOpened ...");
    }


    @Override
    public void sessionClosed(IoSession session) throws Exception
    {
        log.info("sessionClosed ...");
    }


    @Override
    public void messageReceived(IoSession session, Object message) throws Exception
    {
        MsgCarry carry = (MsgCarry) message;
        log.debug("" + carry);
        JtMessage jtMessage = carry.getJtMessage();

        String msgIdHexStr = jtMessage.getMsgIdHexStr();
        String transIdHexStr = jtMessage.getTransIdHexStr();
        // The default reply echoes the mobile and transaction id. Its body is the transaction id,
        // the original message id and a one-byte result; for example, 0007 and 0102 give
        // 0007010202 on a checksum error.
        MsgResponse response = new MsgResponse();
        response.setMsgIdHexStr("8001");
        response.setMobile(jtMessage.getMobile());
        response.setTotalPackage(1);
        response.setCurrPackage(1);
        response.setRsa(false);
        response.setTransIdHexStr(transIdHexStr);

        if (carry.getErrorCode() == MsgCarry.ERROR_CODE_INVALID_CHECK_CODE)
        {
            response.setMsgBodyByte(HexUtil.hexStr2Bytes(transIdHexStr + msgIdHexStr + "02"));
            session.write(response.responseByte());
            return;
        }

        try
        {
            // consumer class is looked up by message id
            Class mc = Class.forName("cn.jt.server.message.MessageConsumer" + msgIdHexStr);

            Method method = mc.getMethod("consume", IoSession.class, JtMessage.class);

            // A new instance is created for every message and consume is invoked by reflection;
            // for example, id 0102 resolves to MessageConsumer0102. A null result sends nothing.
            MsgResponse re = (MsgResponse) method.invoke(mc.newInstance(), session, jtMessage);
            if (null != re)
            {
                session.write(re.responseByte());
            }

        }
        catch (ClassNotFoundException ex)
        {
            log.error(ex);
            response.setMsgBodyByte(HexUtil.hexStr2Bytes(transIdHexStr + msgIdHexStr + "03"));
            session.write(response.responseByte());
        }

    }


    @Override
    public void messageSent(IoSession session, Object message) throws Exception
    {
        log.info("messageSent ...");
    }


    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception
    {
        log.info("sessionIdle ...");
    }


    @Override
    public void exceptionCaught(IoSession session, Throwable cause) throws Exception
    {
        log.error("exceptionCaught ...", cause);
    }
}
