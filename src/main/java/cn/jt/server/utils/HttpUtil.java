/*
 * Sends an HTTP GET whose query string is built from a map and returns the response body decoded
 * as UTF-8, or logs the error and returns null.
 */
package cn.jt.server.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;

public class HttpUtil
{
    private static final Logger log = Logger.getLogger(HttpUtil.class);


    /**
     * GET url with params as its query string; the response body, or null when the request fails
     */
    public String get(String url, Map<String, Object> params)
    {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet())
        {
            // Keys and values are URL-encoded as UTF-8, and a null value becomes the text "null";
            // only entries after the first get a leading &.
            query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
                    .append("=").append(URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8));
        }
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            // HttpURLConnection throws an IOException here for an error status, so such a response
            // also ends in null.
            try (InputStream in = conn.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException e)
        {
            log.error("http get failed: " + url, e);
            return null;
        }
    }
}
