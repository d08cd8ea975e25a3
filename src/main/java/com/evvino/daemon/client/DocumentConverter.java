/*
 * Routes each conversion (to PDF, to text, or one page to an image) to either the local or the
 * remote converter, choosing the target on every call from the configured service mode. The
 * path-string and File overloads mirror each other: each logs the request, then returns the chosen
 * converter's boolean unchanged, so true means that converter reported success.
 */
package com.evvino.daemon.client;

import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.daemon.client.common.Constant;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责调用本地或远程daemon服务进行文档转换处理
 *
 * 配置项
 * <b>aeolus.document.converter.service.mode = local | remote</b> 是否在本地调用 <b>aeolus.document.converter.service.url</b> 2Pdf转换服务接口
 */
public class DocumentConverter {

    private static Logger logger = LoggerFactory.getLogger(DocumentConverter.class);

    /**
     * Reads the mode setting on every call, with "local" as the default, so an unset setting goes
     * local. The comparison ignores case, so "LOCAL" also goes local, while "remote" or any other
     * value, even a misspelt one, selects the remote converter.
     */
    private static boolean isLocalCall() {
        String mode = SystemParamUtils.getProperty(Constant.SysParamKey.DOC_CONVERTER_SERVICE_MODE, "local");
        return StringUtils.equalsIgnoreCase("local", mode);
    }

    public static boolean toPdf(String srcFilePath, String targetFilePath) {
        logger.info("调用daemon服务将[" + srcFilePath + "]转换为[" + targetFilePath + "]");
        if (isLocalCall()) {
            return LocalDocumentConverter.toPdf(srcFilePath, targetFilePath);
        } else {
            return RemoteDocumentConverter.toPdf(srcFilePath, targetFilePath);
        }
    }

    public static boolean toTxt(String srcFilePath, String targetFilePath) {
        logger.info("调用daemon服务将[" + srcFilePath + "]转换为[" + targetFilePath + "]");
        if (isLocalCall()) {
            return LocalDocumentConverter.toTxt(srcFilePath, targetFilePath);
        } else {
            return RemoteDocumentConverter.toTxt(srcFilePath, targetFilePath);
        }
    }

    /**
     * pageNum is passed through unchecked; which page numbering is valid is decided by the
     * converter, not here.
     */
    public static boolean toImage(String srcFilePath, String targetFilePath, int pageNum) {
        logger.info("调用daemon服务将[" + srcFilePath + "]的第[" + pageNum + "]页转换为[" + targetFilePath + "]");
        if (isLocalCall()) {
            return LocalDocumentConverter.toImage(srcFilePath, targetFilePath, pageNum);
        } else {
            return RemoteDocumentConverter.toImage(srcFilePath, targetFilePath, pageNum);
        }
    }

    /**
     * Same routing as the path-string overloads, but the File objects go straight to the chosen
     * converter without being rebuilt from strings.
     */
    public static boolean toPdf(File source, File target) {
        logger.info("调用daemon服务将[" + source + "]转换为[" + target + "]");
        if (isLocalCall()) {
            return LocalDocumentConverter.toPdf(source, target);
        } else {
            return RemoteDocumentConverter.toPdf(source, target);
        }
    }

    public static boolean toTxt(File source, File target) {
        logger.info("调用daemon服务将[" + source + "]转换为[" + target + "]");
        if (isLocalCall()) {
            return LocalDocumentConverter.toTxt(source, target);
        } else {
            return RemoteDocumentConverter.toTxt(source, target);
        }
    }

    public static boolean toImage(File source, File target, int pageNum) {
        logger.info("调用daemon服务将[" + source + "]的第[" + pageNum + "]页转换为[" + target + "]");
        if (isLocalCall()) {
            return LocalDocumentConverter.toImage(source, target, pageNum);
        } else {
            return RemoteDocumentConverter.toImage(source, target, pageNum);
        }
    }
}
