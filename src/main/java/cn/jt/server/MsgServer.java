/*
 * Starts the TCP server. It configures log4j and reads the port from config.properties. It then
 * binds a MINA NIO acceptor whose chain decodes frames with MsgCodecFactory and hands them to
 * MsgServerHandler.
 */
package cn.jt.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;


public class MsgServer
{
    private static final Logger log = Logger.getLogger(MsgServer.class);


    public static void main(String[] args)
    {

        PropertyConfigurator.configure(MsgServer.class.getResourceAsStream("/log4j.properties"));

        InputStream configIns = MsgServer.class.getResourceAsStream("/config.properties");
        // This default is kept only when loading the properties throws an IOException.
        int port = 54321;
        Properties prop = new Properties();
        try
        {
            prop.load(configIns);
            port = Integer.valueOf((String) prop.get("port"));
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }

        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        try
        {
            acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MsgCodecFactory("UTF-8")));
            // The read buffer is 1 MiB. Idle events fire after 10 seconds without reads or writes,
            // and the handler only logs them.
            acceptor.getSessionConfig().setReadBufferSize(1024 * 1024);
            acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 10);
            // The codec and handler are set before bind, so the first accepted session already has
            // both.
            acceptor.setHandler(new MsgServerHandler());
            acceptor.bind(new InetSocketAddress(port));
            log.info("server start ... port: " + port);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
