/*
 * Stand-in for the platform's HTTP backend behind http_url, which can't be had here.
 * It listens on a loopback port and answers a GET with the JSON object stored for the
 * requested deviceId in a data file (a JSON object keyed by device id), or {} for a
 * device it doesn't know.
 * Start: PlatformBackend <port> <data file>, e.g. 8080 stubs/devices.json
 */
package platform;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

public class PlatformBackend
{
    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        JsonNode devices = new ObjectMapper().readTree(new File(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange ->
        {
            String deviceId = null;
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&"))
            {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && "deviceId".equals(URLDecoder.decode(kv[0], StandardCharsets.UTF_8)))
                {
                    deviceId = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
            JsonNode device = deviceId == null ? null : devices.get(deviceId);
            byte[] body = (device == null ? "{}" : device.toString()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        server.start();
        System.out.println("platform backend stand-in on 127.0.0.1:" + port + " serving " + args[1]);
    }
}
