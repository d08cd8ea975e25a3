/*
 * Asks a daemon at the configured URL to convert files by posting a JSON command that holds
 * absolute source and target paths, so the daemon reads and writes the files itself. The
 * path-string methods wrap their arguments in File objects and the File methods pick a command
 * code. All of them end in sendCommond, which checks that the source exists, creates the target's
 * directory, and holds a slot in a bounded queue while the request runs.
 */
package com.evvino.daemon.client;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.daemon.client.common.Constant;
import com.evvino.daemon.client.util.HttpClientUtils;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责调用本地daemon服务进行文档转换处理
 *
 * 配置项
 * <b>aeolus.document.converter.service.url</b> 2Pdf转换服务接口
 */
public class LocalDocumentConverter {

    private static final int CMD_2PDF = 0;
    private static final int CMD_2TXT = 1;
    private static final int CMD_2IMG = 2;

    /**
     * Works as a counting limit: each request puts an entry before its HTTP call and removes it
     * afterwards, so with capacity 15 a sixteenth concurrent caller blocks in put until one
     * finishes.
     */
    private static final BlockingQueue<String> CONVERT_QUEUE = new LinkedBlockingQueue<String>(15);

    private static Logger logger = LoggerFactory.getLogger(LocalDocumentConverter.class);

    public static boolean toPdf(String srcFilePath, String targetFilePath) {
        logger.info("调用本地daemon服务将[" + srcFilePath + "]转换为[" + targetFilePath + "]");
        return toPdf(new File(srcFilePath), new File(targetFilePath));
    }

    public static boolean toTxt(String srcFilePath, String targetFilePath) {
        logger.info("调用本地daemon服务将[" + srcFilePath + "]转换为[" + targetFilePath + "]");
        return toTxt(new File(srcFilePath), new File(targetFilePath));
    }

    public static boolean toImage(String srcFilePath, String targetFilePath, int pageNum) {
        logger.info("调用本地daemon服务将[" + srcFilePath + "]的第[" + pageNum + "]页转换为[" + targetFilePath + "]");
        return toImage(new File(srcFilePath), new File(targetFilePath), pageNum);
    }


    /**
     * Returns true only when the daemon's reply is non-empty JSON whose "success" is true. A
     * missing source, an empty reply, an absent or false flag, an unparsable reply or an error
     * thrown during the request all give false.
     */
    private static boolean sendCommond(int cmd, File source, File target, Integer page) {
        JSONObject cmdJson = new JSONObject();
        cmdJson.put("cmd", cmd);
        JSONObject param = new JSONObject();
        // Windows separators become forward slashes, e.g. C:\data\a.doc is sent as C:/data/a.doc.
        param.put("source", FilenameUtils.separatorsToUnix(source.getAbsolutePath()));
        param.put("target", FilenameUtils.separatorsToUnix(target.getAbsolutePath()));
        // page stays null for PDF and text commands; only image conversion supplies it.
        param.put("page", page);
        cmdJson.put("param", param);

        String url = SystemParamUtils.getProperty(Constant.SysParamKey.DOC_CONVERTER_SERVICE_URL);
        logger.info("请求本地服务进行文档转换", url, cmdJson);

        logger.info("源文件是否存在:" + source.exists());
        logger.info("源文件是否可读:" + source.canRead());
        // A bare file name such as "out.pdf" has a parent directory only once made absolute.
        target = target.getAbsoluteFile();
        logger.info("目标目录是否存在:" + target.getParentFile().exists());
        logger.info("目标目录是否可读:" + target.getParentFile().canRead());
        logger.info("目标目录是否可写:" + target.getParentFile().canWrite());

        // 检测源文件是否存在
        if (!source.exists()) {
            return false;
        }
        // 创建生成文件路径
        File parentDir = target.getParentFile();
        // Created before the request because the daemon is handed the target path to write into.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        long id = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        // The id prefix, e.g. "42-worker-3", keeps entries of live threads distinct even when
        // their names repeat, so the finally removes this thread's own entry.
        threadName = id + "-" + threadName;
        boolean success = false;

        try {
            // Blocks while 15 other requests are in flight; an interrupt during the wait is caught
            // below and gives false.
            CONVERT_QUEUE.put(threadName);
            logger.info("将[" + source + "]转换为[" + target + "]" + System.currentTimeMillis());
            logger.info("调用本地daemon服务", url, cmdJson);
            String rjson = HttpClientUtils.sendJsonPostRequest(url, cmdJson.toJSONString(), "UTF-8");
            if (StringUtils.isNotEmpty(rjson)) {
                // getBooleanValue yields false when the field is absent, so a reply without
                // "success" counts as failure.
                success = JSON.parseObject(rjson).getBooleanValue("success");
            }
            logger.info("转换是否成功:" + success);
            return success;
        } catch (Throwable e) {
            logger.info("调用本地服务进行PDF转换失败!", e);
            return false;
        } finally {
            logger.info("[" + source + "]转换为[" + target + "]操作结束" + System.currentTimeMillis());
            // Runs on every exit from the try, freeing the slot for a waiting caller.
            CONVERT_QUEUE.remove(threadName);
        }
    }

    public static boolean toPdf(File source, File target) {
        logger.info("调用本地daemon服务将[" + source + "]转换为[" + target + "]");
        return sendCommond(CMD_2PDF, source, target, null);
    }

    public static boolean toTxt(File source, File target) {
        logger.info("调用本地daemon服务将[" + source + "]转换为[" + target + "]");
        return sendCommond(CMD_2TXT, source, target, null);
    }

    public static boolean toImage(File source, File target, int pageNum) {
        logger.info("调用本地daemon服务将[" + source + "]的第[" + pageNum + "]页转换为[" + target + "]");
        return sendCommond(CMD_2IMG, source, target, pageNum);
    }

}
