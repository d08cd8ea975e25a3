package com.evvino.aeolus.authorize.utlis;

/**
 * 系统参数工具类
 *
 * 参数取自JVM系统属性，以 <b>-Dkey=value</b> 或 System.setProperty 设置
 */
public class SystemParamUtils {

    /**
     * Returns null when the key is not set.
     */
    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    public static String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }
}
