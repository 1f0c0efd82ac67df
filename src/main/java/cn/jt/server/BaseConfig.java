/*
 * Frame delimiter constants; the start and end markers are both 0x7e.
 */
package cn.jt.server;

public class BaseConfig
{
    public static final byte PROTOCOL_START = 0x7e;
    public static final byte PROTOCOL_END   = 0x7e;
}
