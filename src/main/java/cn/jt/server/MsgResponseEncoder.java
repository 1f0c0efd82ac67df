/*
 * Writes each outgoing message to the session as raw bytes; callers pass the finished frame from
 * MsgResponse.responseByte.
 */
package cn.jt.server;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MsgResponseEncoder extends ProtocolEncoderAdapter
{

    public static final Logger log = Logger.getLogger(MsgResponseEncoder.class);

    private final String       charset;


    public MsgResponseEncoder(String charset)
    {
        this.charset = charset;
    }


    @Override
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
        // Any message other than a byte array fails this cast, so the handler writes byte arrays
        // rather than MsgResponse objects.
        byte[] re = (byte[]) message;
        IoBuffer ib = IoBuffer.wrap(re);
        out.write(ib);
    }
}
