/*
 * Supplies the MINA codec filter with one encoder and one decoder, created once from the charset
 * and returned to every session.
 */
package cn.jt.server;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class MsgCodecFactory implements ProtocolCodecFactory
{

    private final MsgResponseEncoder encoder;
    private final MsgRequestDecoder  decoder;


    /**
     * Every session shares these instances; CumulativeProtocolDecoder keeps partial-frame bytes
     * per session.
     */
    public MsgCodecFactory(String charset)
    {
        encoder = new MsgResponseEncoder(charset);
        decoder = new MsgRequestDecoder(charset);
    }


    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception
    {
        return encoder;
    }


    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception
    {
        return decoder;
    }
}
