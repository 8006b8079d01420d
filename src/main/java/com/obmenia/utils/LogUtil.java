package com.obmenia.utils;

@SuppressWarnings("WeakerAccess")
public class LogUtil {

    /**
     * Delegates to com.obmenia.utils.log.LogUtil.d, passing tag and message unchanged.
     */
    public static void d(String tag, String msg){
        com.obmenia.utils.log.LogUtil.d(tag, msg);
    }

}
