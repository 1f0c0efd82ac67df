/*
 * Declares an empty class that holds no state and defines no behaviour.
 */
package cn.jt.server;

public class MsgHandlerFactory
{
}
