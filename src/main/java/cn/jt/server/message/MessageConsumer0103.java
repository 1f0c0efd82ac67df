/*
 * Answers a terminal-parameter query by fetching the device's settings from an HTTP service and
 * packing them into a reply with message id 8103. The URL comes from http_url in
 * /config.properties, and the request body, decoded from hex, is sent as the deviceId query
 * parameter. Any JSON field that is absent or blank falls back to a fixed default before the
 * values are concatenated as hex entries. A failure in loading config, parsing or encoding replies
 * instead with the transaction id, the original message id and result byte 01.
 */
package cn.jt.server.message;

import cn.jt.server.JtMessage;
import cn.jt.server.MessageConsumer;
import cn.jt.server.MsgResponse;
import cn.jt.server.utils.HexUtil;
import cn.jt.server.utils.HttpUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.townmc.utils.DateUtil;
import com.townmc.utils.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IoSession;

/**
 * 查询终端参数应答
 */
public class MessageConsumer0103 implements MessageConsumer {

	private static final Log log = LogFactory.getLog(MessageConsumer0103.class);

	@Override
	public MsgResponse consume(IoSession session, JtMessage message) {
		MsgResponse response = new MsgResponse();
		response.setMsgIdHexStr("8103");
		response.setMobile(message.getMobile());
		response.setTotalPackage(1);
		response.setCurrPackage(1);
		response.setRsa(false);
		response.setTransIdHexStr(message.getTransIdHexStr());
		String httpUrl = null;
		Properties prop = new Properties();
		InputStream in = MessageConsumer0801.class.getResourceAsStream("/config.properties");
		try {
			prop.load(in);
			httpUrl = (String) prop.get("http_url");
		} catch (IOException e) {
			e.printStackTrace();
			response.setMsgBodyByte(HexUtil.hexStr2Bytes(message.getTransIdHexStr() + message.getMsgIdHexStr() + "01"));//计算结果
			return response;
		}
		if(httpUrl == null){
			log.error("config param is null!");
			response.setMsgBodyByte(HexUtil.hexStr2Bytes(message.getTransIdHexStr() + message.getMsgIdHexStr() + "01"));//计算结果
			return response;
		}
		byte[] mb = message.getMsgBodyByte();
		String mbHexStr = HexUtil.byte2HexStr(mb);
		// The whole body is taken as the client id: every byte is hex-encoded and then decoded
		// back to a string.
		String clientId = mbHexStr.substring(0);
		clientId = HexUtil.hexStr2Str(clientId);
		log.debug("clientId hexStr:" + clientId);
		HttpUtil http = new HttpUtil();
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("deviceId", clientId);
		String httpResult = http.get(httpUrl, param);
		log.debug("http result : " + httpResult);
		ObjectMapper om = new ObjectMapper();
		byte[] msgBodyByte;
		try {
			JsonNode root = om.readTree(httpResult);
			//接收传输频率
			JsonNode transferRateJn = root.path("transferRate");
			// path() does not return null; a missing field yields a node whose asText() is empty,
			// so the blank check below applies the default.
			String transferRate = transferRateJn.asText();
			if(StringUtil.isBlank(transferRate)){
			    transferRate = "1";
			}
			//接收上传时间
			JsonNode uploadDateJn 	= root.path("uploadDate");
			String uploadDate 		= uploadDateJn.asText();
			if(StringUtil.isBlank(uploadDate)){
			    uploadDate = "01";
			}
			//校验比例
			JsonNode validFlagJn 	= root.path("validFlag");
			String validFlag 		= validFlagJn.asText();
			if(StringUtil.isBlank(validFlag)){
			    validFlag = "1";
            }
			//接收后台当前时间串
			JsonNode serverTimeJn 	= root.path("serverTime");
			String serverTime 		= serverTimeJn.asText();
			if(StringUtil.isBlank(serverTime)){
				// With no server time in the reply, the local clock is used in yyyyMMddHHmmss
				// form; this value is only logged and is not placed in the body.
				serverTime = DateUtil.currenDateToString("yyyyMMddHHmmss");
			}
			//接收定时汇报参数
			JsonNode terminalParaJn	= root.path("terminalPara");
			String terminalPara  	= terminalParaJn.asText();
			if(StringUtil.isBlank(terminalPara)){
			    terminalPara = "00";
			}
			//上传时间间隔
			JsonNode uploadTimeJn 	= root.path("uploadTime");
			String uploadTime 		= uploadTimeJn.asText();
			if(StringUtil.isBlank(uploadTime)){
			    uploadTime = "0100";
			}
			//收集比例
			JsonNode collectRateJn 	= root.path("collectRate");
			String collectRate 		= collectRateJn.asText();
			if(StringUtil.isBlank(collectRate)){
			    collectRate = "2";
			}
			log.debug("transferRate:" + transferRate + ". uploadDate:" +
			        uploadDate + ". validFlag:" + validFlag + ". serverTime:" +
			        serverTime + ". terminalPara:" + terminalPara +
			        ". uploadTime:" + uploadTime + ". collectRate:" + collectRate);
			// The body is a count byte 06 followed by six entries, F301 to F306, each written as a
			// 0000F3xx id, a one-byte length and the value. Single-character values are padded
			// with a leading 0, so the default validFlag 1 gives the entry 0000F3010101.
			// uploadTime goes in through str2Bcd under length 02, and terminalPara goes in as the
			// hex of its characters.
			String msgBody = "060000F301010" + validFlag + //校验比例
					"0000F302010" + collectRate +  //收集比例
					"0000F303010" +  transferRate +  //传输频率
					"0000F30401" + uploadDate +  //传输时间
					"0000F30502" + HexUtil.byte2HexStr(HexUtil.str2Bcd(uploadTime)) +  //上传时间
					"0000F30601" + HexUtil.str2HexStr(terminalPara);  //定时汇报参数
			msgBodyByte = HexUtil.hexStr2Bytes(msgBody);
		} catch (Exception e) {
			log.error(e);
			// Any exception from JSON parsing or hex conversion turns the reply into the same 01
			// failure body used for config errors.
			msgBodyByte = HexUtil.hexStr2Bytes(message.getTransIdHexStr() + message.getMsgIdHexStr() + "01");
		}
		response.setMsgBodyByte(msgBodyByte);
		return response;
	}

}
