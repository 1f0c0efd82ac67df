/*
 * Stand-in for com.townmc.utils.DateUtil, outside code that no registry here serves:
 * only the member this project calls.
 */
package com.townmc.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil
{
    /**
     * the current time in the given SimpleDateFormat pattern
     */
    public static String currenDateToString(String pattern)
    {
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
