/*
 * Asks a conversion service at the configured URL for a converted file by passing a command code,
 * the source File, an optional page and the target's extension, together with the target File, to
 * HttpClientUtils.uploadAndDownloadFile. The path-string methods wrap their arguments in File
 * objects and the File methods pick the command code. All of them end in sendCommond, which checks
 * that the source exists, creates the target's directory, and holds a slot in a bounded queue
 * during the call. Unlike the local converter, only the target's extension goes into the
 * parameters, not its path.
 */
package com.evvino.daemon.client;

import com.evvino.aeolus.authorize.utlis.SystemParamUtils;
import com.evvino.daemon.client.common.Constant;
import com.evvino.daemon.client.util.HttpClientUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 负责调用远程服务进行文档转换处理，将转换后的文件流以文件形式返回
 *
 * 配置项
 * <b>aeolus.document.converter.service.url</b> 转换服务接口
 */
public class RemoteDocumentConverter {

    private static final int CMD_2PDF = 0;
    private static final int CMD_2TXT = 1;
    private static final int CMD_2IMG = 2;

    /**
     * Capacity 15 limits concurrent calls from this class. It is separate from the local
     * converter's queue, so each mode has its own 15 slots.
     */
    private static final BlockingQueue<String> CONVERT_QUEUE = new LinkedBlockingQueue<String>(15);

    private static Logger logger = LoggerFactory.getLogger(RemoteDocumentConverter.class);

    public static boolean toPdf(String srcFilePath, String targetFilePath) {
        logger.info("调用远程daemon服务将[" + srcFilePath + "]转换为[" + targetFilePath + "]");
        return toPdf(new File(srcFilePath), new File(targetFilePath));
    }

    public static boolean toTxt(String srcFilePath, String targetFilePath) {
        logger.info("调用远程daemon服务将[" + srcFilePath + "]转换为[" + targetFilePath + "]");
        return toTxt(new File(srcFilePath), new File(targetFilePath));
    }

    public static boolean toImage(String srcFilePath, String targetFilePath, int pageNum) {
        logger.info("调用远程daemon服务将[" + srcFilePath + "]的第[" + pageNum + "]页转换为[" + targetFilePath + "]");
        return toImage(new File(srcFilePath), new File(targetFilePath), pageNum);
    }

    /**
     * Returns true whenever uploadAndDownloadFile returns without throwing; no reply content is
     * examined here. Any Throwable, including an interrupt while waiting for a slot, gives false.
     */
    private static boolean sendCommond(int cmd, File source, File target, Integer page) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("cmd", cmd);
        // The File object itself goes into the map, not a path string as in the local converter.
        params.put("source", source);
        params.put("page", page);
        // The output type comes from the target's extension, with case kept: "report.PDF" gives
        // "PDF".
        params.put("type", FilenameUtils.getExtension(target.getName()));

        String url = SystemParamUtils.getProperty(Constant.SysParamKey.DOC_CONVERTER_SERVICE_URL);
        logger.info("请求本地服务进行文档转换", url, params);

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
        // Makes sure the target's directory exists before the transfer starts.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        long id = Thread.currentThread().getId();
        String threadName = Thread.currentThread().getName();
        // Id plus name, e.g. "17-worker-2", identifies this thread's queue entry so the finally
        // can remove it.
        threadName = id + "-" + threadName;
        boolean success = false;

        try {
            CONVERT_QUEUE.put(threadName);
            logger.info("将[" + source + "]转换为[" + target + "]" + System.currentTimeMillis());
            logger.info("调用远程daemon服务", url, params);
            HttpClientUtils.uploadAndDownloadFile(url, params, target);
            success = true;
            logger.info("转换是否成功:" + success);
            return success;
        } catch (Throwable e) {
            logger.info("调用本地服务进行PDF转换失败!", e);
            return false;
        } finally {
            logger.info("[" + source + "]转换为[" + target + "]操作结束" + System.currentTimeMillis());
            // Frees this call's slot whether the transfer succeeded or threw.
            CONVERT_QUEUE.remove(threadName);
        }
    }

    public static boolean toPdf(File source, File target) {
        logger.info("调用远程daemon服务将[" + source + "]转换为[" + target + "]");
        return sendCommond(CMD_2PDF, source, target, null);
    }

    public static boolean toTxt(File source, File target) {
        logger.info("调用远程daemon服务将[" + source + "]转换为[" + target + "]");
        return sendCommond(CMD_2TXT, source, target, null);
    }

    public static boolean toImage(File source, File target, int pageNum) {
        logger.info("调用远程daemon服务将[" + source + "]的第[" + pageNum + "]页转换为[" + target + "]");
        return sendCommond(CMD_2IMG, source, target, pageNum);
    }

}
