/*
 * Cuts the accumulated byte stream into frames delimited by 0x7e, undoes the byte escaping, parses
 * the header and body into a JtMessage and verifies the XOR checksum. Each complete frame yields
 * one MsgCarry written to the decoder output, marked as success or as a checksum error, which MINA
 * then delivers to MsgServerHandler. CumulativeProtocolDecoder calls doDecode again while it
 * returns true and there are bytes left. When it returns false, the unread bytes are kept until
 * more data arrives.
 */
package cn.jt.server;

import cn.jt.server.utils.HexUtil;

import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class MsgRequestDecoder extends CumulativeProtocolDecoder
{

    private static final Logger log = Logger.getLogger(MsgRequestDecoder.class);

    private String              charset;


    public MsgRequestDecoder(String charset)
    {
        this.charset = charset;
    }


    @Override
    protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception
    {


        log.debug(in.toString());

        if (in.remaining() < 5)
        {
            return false;
        }
        log.debug("comming. in position:" + in.position() + " .in limit:" + in.limit() + ". in remainning:" + in.remaining());
        int start = in.position();
        // The mark sits on the start marker, so reset rewinds there: either to copy the complete
        // frame, or to keep it buffered when no end marker has arrived.
        in.mark();

        if (in.get() != (BaseConfig.PROTOCOL_START & 0xFF))
        {
            // drop a byte before the start marker
            return true;
        }

        JtMessage jtMessage = null;
        int end = 0;

        // The first later 0x7e closes the frame, and end holds its position. For example, start 0
        // and end 20 give a 21-byte bs.
        while (in.hasRemaining())
        {
            end = in.position();
            if (in.get() != (BaseConfig.PROTOCOL_END & 0xFF))
            {
                continue;
            }

            log.debug("matched. in position:" + in.position() + " .in limit:" + in.limit() + ". in remainning:" + in.remaining());
            in.reset();
            log.debug("after flip. in position:" + in.position() + " .in limit:" + in.limit() + ". in remainning:" + in.remaining());

            // frame from the start marker up to and including the end marker
            byte[] bs = new byte[end - start + 1];
            in.get(bs);

            log.debug("after get. in position:" + in.position() + " .in limit:" + in.limit() + ". in remainning:" + in.remaining());

            // undo escaping: 0x7d 0x02 -> 0x7e, 0x7d 0x01 -> 0x7d
            Set<Integer> getout = new HashSet<Integer>();
            // Each pair is folded by overwriting its first byte and queuing the second index in
            // getout. For example, 7d 02 at indices 6 and 7 leaves 7e at 6 and drops 7. The pair
            // at indices 0-1 is never examined, so the start marker is untouched.
            for (int i = 0; i < bs.length; i++)
            {
                if (i > 1)
                {
                    if (bs[i] == (byte) 2)
                    {
                        if (bs[i - 1] == (byte) 0x7d)
                        {
                            bs[i - 1] = BaseConfig.PROTOCOL_START;
                            getout.add(i);
                        }
                    }
                    if (bs[i] == (byte) 1)
                    {
                        if (bs[i - 1] == (byte) 0x7d)
                        {
                            bs[i - 1] = (byte) 0x7d;
                            getout.add(i);
                        }
                    }
                }
            }
            byte[] target = new byte[bs.length - getout.size()];
            int ii = 0;
            for (int i = 0; i < bs.length; i++)
            {
                if (!getout.contains(i))
                {
                    target[ii++] = bs[i];
                }
            }
            log.debug("matched hex str: " + HexUtil.byte2HexStr(target));

            try
            {
                // Any exception while parsing closes the session, and the frame bytes are already
                // consumed. This includes an index past the end of a short frame, or a body longer
                // than the declared length.
                jtMessage = convertMsg(target);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                session.closeNow();
                return false;
            }
            // XOR over target[1] to target[length-3], that is the header and body without the
            // markers. It is compared with target[length-2], the byte before the end marker.
            byte valid = (byte) 0;
            for (int i = 1; i < target.length - 2; i++)
            {
                valid ^= target[i];
            }

            if (valid != target[target.length - 2])
            {
                log.debug("XXXXXXXXX" + HexUtil.byte2HexStr(valid) + "--" + HexUtil.byte2HexStr(target[target.length - 1]));
                // A mismatch is still forwarded with the parsed message so the handler can reply
                // with result 02. Returning true lets the decoder continue with any remaining
                // bytes.
                out.write(new MsgCarry(MsgCarry.ERROR_CODE_INVALID_CHECK_CODE, "校验码错误", jtMessage));
                return true;
            }
            break;
        }

        // No end marker has been buffered yet: rewind to the start marker and wait for more data.
        if (null == jtMessage)
        {
            log.debug("not matched ... ");
            in.reset();
            return false;
        }

        log.debug("matched one. remaining:" + in.remaining());

        out.write(new MsgCarry(MsgCarry.ERROR_CODE_SUCCESS, "", jtMessage));
        if (in.remaining() > 0)
        {
            return true;
        }

        return true;
    }


    /**
     * Reads fixed offsets of the unescaped frame: 0 is the start marker, 1-2 the message id, 3-4
     * the body properties, 5-10 the mobile and 11-12 the transaction id. Offsets 13-16 hold the
     * package counters when present, then the body runs up to the checksum and end marker.
     */
    private JtMessage convertMsg(byte[] bs)
    {
        if (bs.length < 3)
        {
            throw new RuntimeException("字节长度不够3");
        }

        String msgIdHexStr = HexUtil.byte2HexStr(new byte[] { bs[1], bs[2] });

        String bodyPropHexStr = HexUtil.byte2HexStr(new byte[] { bs[3], bs[4] });
        // Bits are taken by character position in the binary string: 2 is the multi-package flag,
        // 5 the RSA flag, and 6 onward the body length. For example, 0010000000000101 gives
        // multi-package, no RSA and length 5.
        String bodyPropBinaryStr = HexUtil.hexStr2binaryStr(bodyPropHexStr);
        boolean isMutiPackage = false;
        if ("1".equals(bodyPropBinaryStr.substring(2, 3)))
        {
            isMutiPackage = true;
        }
        int msgBodyLength = 0;
        boolean isRsa = false;
        String bodyLengthBinary = bodyPropBinaryStr.substring(6);
        if (bodyLengthBinary.indexOf("1") >= 0)
        {
            bodyLengthBinary = bodyLengthBinary.substring(bodyLengthBinary.indexOf("1"));
            msgBodyLength = Integer.parseInt(bodyLengthBinary, 2);
        }
        else
        {
            msgBodyLength = 0;
        }
        if ("1".equals(bodyPropBinaryStr.substring(5, 6)))
        {
            isRsa = true;
        }

        String mobile = HexUtil.byte2HexStr(new byte[] { bs[5], bs[6], bs[7], bs[8], bs[9], bs[10] });
        String transIdHexStr = HexUtil.byte2HexStr(new byte[] { bs[11], bs[12] });
        int totalPackage = 0;
        int currPackage = 0;
        if (isMutiPackage)
        {
            totalPackage = Integer.parseInt(HexUtil.byte2HexStr(new byte[] { bs[13], bs[14] }), 16);
            currPackage = Integer.parseInt(HexUtil.byte2HexStr(new byte[] { bs[15], bs[16] }), 16);
        }

        byte[] msgBodyByte = new byte[msgBodyLength];
        int idx = 0;
        // The body starts after the 13- or 17-byte prefix (which counts the start marker) and
        // stops before the checksum and end marker.
        int bsIdx = isMutiPackage ? 17 : 13;
        for (int i = bsIdx; i < bs.length - 2; i++)
        {
            msgBodyByte[idx++] = bs[i];
        }

        JtMessage msg = new JtMessage();
        msg.setMsgIdHexStr(msgIdHexStr);
        msg.setMobile(mobile);
        msg.setMutiPackage(isMutiPackage);
        msg.setTransIdHexStr(transIdHexStr);
        msg.setTotalPackage(totalPackage);
        msg.setCurrPackage(currPackage);
        msg.setRsa(isRsa);
        msg.setMsgBodyLength(msgBodyLength);
        msg.setMsgBodyByte(msgBodyByte);

        return msg;
    }
}
