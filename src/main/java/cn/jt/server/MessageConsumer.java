/*
 * Per-message handler contract; a null reply means nothing is sent back.
 */
package cn.jt.server;

import org.apache.mina.core.session.IoSession;

public interface MessageConsumer
{
    public MsgResponse consume(IoSession session, JtMessage msg);
}
