/*
 * Receives image data from a terminal, reassembles it when it arrives split over several packets,
 * and writes it as a JPEG named from the client id and time in its 36-byte header. A single packet
 * is saved at once. For a split upload, the first packet's header values are kept on the
 * IoSession, and each packet's hex text goes into a per-upload temp directory until all packets
 * are present. Paths come from temp and pic_dir in /config.properties, and the 8001 reply carries
 * result 00, or 01 if config is missing.
 */
package cn.jt.server.message;

import cn.jt.server.JtMessage;
import cn.jt.server.MessageConsumer;
import cn.jt.server.MsgResponse;
import cn.jt.server.utils.Hex2Image;
import cn.jt.server.utils.HexUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.mina.core.session.IoSession;

/**
 * 分包写到不同文件
 */
public class MessageConsumer0801 implements MessageConsumer {

	private static final Log log = LogFactory.getLog(MessageConsumer0801.class);

	@Override
	public MsgResponse consume(IoSession session, JtMessage message) {
		MsgResponse response = new MsgResponse();
		response.setMsgIdHexStr("8001");
		response.setMobile(message.getMobile());
		response.setTotalPackage(1);
		response.setCurrPackage(1);
		response.setRsa(false);
		response.setTransIdHexStr(message.getTransIdHexStr());
		String tempDir = null;
		String picDir = null;
		Properties prop = new Properties();
		InputStream in = MessageConsumer0801.class.getResourceAsStream("/config.properties");
		try {
			prop.load(in);
			tempDir = (String) prop.get("temp");
			picDir = (String) prop.get("pic_dir");
		} catch (IOException e) {
			e.printStackTrace();
			response.setMsgBodyByte(HexUtil.hexStr2Bytes(message.getTransIdHexStr() + message.getMsgIdHexStr() + "01"));//计算结果
			return response;
		}
		if(tempDir == null || picDir == null){
			log.error("config param is null!");
			response.setMsgBodyByte(HexUtil.hexStr2Bytes(message.getTransIdHexStr() + message.getMsgIdHexStr() + "01"));//计算结果
			return response;
		}
		// Both directories get a trailing slash because file names are appended by plain string
		// concatenation.
		if(!picDir.endsWith("/")){
			picDir = picDir + "/";
		}
		if(!tempDir.endsWith("/")){
			tempDir = tempDir + "/";
		}
		String mediaId = "";
		String clientId = "";
		String time = "";
		String picHexStr = "";
		boolean isSavePic = false;
		byte[] mb = message.getMsgBodyByte();
		String mbHexStr = HexUtil.byte2HexStr(mb);
		if(message.isMutiPackage()){
			int totalPack = message.getTotalPackage();
			int currPack = message.getCurrPackage();
			log.debug("package " + currPack + "/" + totalPack);
			if (currPack == 1) {
				// 首包前 36 字节为多媒体数据头
				mediaId = mbHexStr.substring(0, 8);
				clientId = mbHexStr.substring(16, 46);
				// getName() keeps only the last path element of the decoded id, so it cannot add
				// directories to the temp or image paths.
				clientId = new File(HexUtil.hexStr2Str(clientId)).getName();
				time = "20" + mbHexStr.substring(60, 72);
				session.setAttribute("mediaId", mediaId);
				session.setAttribute("clientId", clientId);
				session.setAttribute("time", time);
			}else{
				// Later packets rely on packet 1 having been handled earlier on the same session;
				// otherwise these attributes are null.
				mediaId = (String)session.getAttribute("mediaId");
				clientId = (String)session.getAttribute("clientId");
				time  = (String)session.getAttribute("time");
			}
			// 去掉首包的数据头，只保留图片数据
			mbHexStr = mbHexStr.substring(currPack == 1 ? 72 : 0);
			// 分包内容写入临时文件
			FileOutputStream fop = null;
			String tempFileName = clientId + time;
			try {
				// Each packet is stored as hex text in tempDir/<clientId><time>_<total>/<index>; a
				// repeated index overwrites its file instead of adding one.
				File file = new File(tempDir + tempFileName + "_" + totalPack + "/" + currPack);
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				fop = new FileOutputStream(file);
				if (!file.exists()) {
					file.createNewFile();
				}
				byte[] contentInBytes = mbHexStr.getBytes();
				fop.write(contentInBytes);
				fop.flush();
				fop.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (fop != null) {
						fop.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// 凑包文件转换为图片
			File checkFile = new File(tempDir + tempFileName + "_" + totalPack + "/");
			// Assembly starts only when the directory holds exactly totalPack files, e.g. total 3
			// once files 1, 2 and 3 exist; each file name minus one is its slot, so listing order
			// does not matter.
			if (checkFile.listFiles().length == totalPack) {
				String[] ar = new String[totalPack];
				for (File f : checkFile.listFiles()) {
					String name = f.getName();
					String result = "";
					try {
						BufferedReader br = new BufferedReader(new FileReader(f));
						String line = null;
						while ((line = br.readLine()) != null) {
							result += line;
						}
						br.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					ar[Integer.valueOf(name) - 1] = result.trim();
				}
				StringBuffer sbu = new StringBuffer();
				for (String arstr : ar) {
					sbu.append(arstr);
				}
				isSavePic = true;
				picHexStr = sbu.toString().toUpperCase();
				// The temp files and their directory are removed after assembly, so a later upload
				// with the same name starts empty.
				for (File f : checkFile.listFiles()) {
					f.delete();
				}
				checkFile.delete();
			}
		}else{
			// 前 36 字节为多媒体数据头
			mediaId = mbHexStr.substring(0, 8);
			clientId = mbHexStr.substring(16, 46);
			clientId = new File(HexUtil.hexStr2Str(clientId)).getName();
			time = "20" + mbHexStr.substring(60, 72);
			mbHexStr = mbHexStr.substring(72);
			isSavePic = true;
			picHexStr = mbHexStr.toUpperCase();
		}
		if(isSavePic){
			//转换图片
			Hex2Image to = new Hex2Image();
			to.saveToImgFile(picHexStr, picDir + clientId + time + ".jpg");
		}
		// 应答
		response.setMsgBodyByte(HexUtil.hexStr2Bytes(message.getTransIdHexStr() + message.getMsgIdHexStr() + "00"));//计算结果
		return response;
	}
}
