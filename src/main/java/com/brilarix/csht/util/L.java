/*
 * Logs any object at verbose level; String.valueOf turns a null message into the text "null".
 */
package com.brilarix.csht.util;

import android.util.Log;

/**
 * 日志
 */
public class L {

    public static void v(String tag, Object msg) {
        Log.v(tag, String.valueOf(msg));
    }
}
