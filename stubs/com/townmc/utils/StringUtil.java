/*
 * Stand-in for com.townmc.utils.StringUtil, outside code that no registry here serves:
 * only the member this project calls.
 */
package com.townmc.utils;

public class StringUtil
{
    /**
     * true for null, empty or whitespace only
     */
    public static boolean isBlank(String str)
    {
        return str == null || str.trim().isEmpty();
    }
}
