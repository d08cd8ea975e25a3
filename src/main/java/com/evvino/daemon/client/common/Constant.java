/*
 * Shared string constants: parameter keys naming the document converter service's address and mode
 * settings, plus the charset name for files.
 */
package com.evvino.daemon.client.common;

/**
 * 系统常量
 *
 */
public interface Constant {

    /**
     * 系统参数键
     *
     */
    public interface SysParamKey {
        public static final String DOC_CONVERTER_SERVICE_URL = "aeolus.document.converter.service.url"; //文档转换服务地址
        public static final String DOC_CONVERTER_SERVICE_MODE = "aeolus.document.converter.service.mode"; //文档转换服务模式
    }

    public static final String FILE_CHARSET = "UTF-8";
}
