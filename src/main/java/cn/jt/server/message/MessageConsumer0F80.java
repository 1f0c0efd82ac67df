/*
 * Answers a time-sync request with message id 8F80 whose body is the server's current local time.
 */
package cn.jt.server.message;

import cn.jt.server.JtMessage;
import cn.jt.server.MessageConsumer;
import cn.jt.server.MsgResponse;
import cn.jt.server.utils.HexUtil;

import com.townmc.utils.DateUtil;

import org.apache.mina.core.session.IoSession;

/**
 * 校时请求
 */
public class MessageConsumer0F80 implements MessageConsumer {

	@Override
	public MsgResponse consume(IoSession session, JtMessage message) {
		MsgResponse response = new MsgResponse();
		response.setMsgIdHexStr("8F80");
		response.setMobile(message.getMobile());
		response.setTotalPackage(1);
		response.setCurrPackage(1);
		response.setRsa(false);
		response.setTransIdHexStr(message.getTransIdHexStr());

		// The 14-digit yyyyMMddHHmmss string is converted by str2Bcd into the body bytes; no other
		// field is sent.
		String currTime = DateUtil.currenDateToString("yyyyMMddHHmmss");
        response.setMsgBodyByte(HexUtil.str2Bcd(currTime));
		return response;
	}

}
