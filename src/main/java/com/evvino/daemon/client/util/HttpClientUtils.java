/*
 * Sends requests to the conversion service through one HTTP client, built when the class loads and
 * shared by every call. sendJsonPostRequest posts a JSON body and returns the reply as text.
 * uploadAndDownloadFile posts a multipart form and streams a 200 reply into a file. Both methods
 * log the status line and close the response in try-with-resources, so its connection is released
 * even when reading fails.
 */
package com.evvino.daemon.client.util;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用daemon服务的HTTP工具类
 *
 * 所有请求共用一个客户端，其SSL连接信任 {@link AnyTrustStrategy}，以便https服务使用自己的证书
 */
public class HttpClientUtils {

    private static Logger logger = LoggerFactory.getLogger(HttpClientUtils.class);

    /**
     * Created during static initialisation and never closed here. If createClient throws, loading
     * the class fails, and so does every later use of it.
     */
    private static final CloseableHttpClient CLIENT = createClient();

    private static CloseableHttpClient createClient() {
        try {
            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                    SSLContexts.custom().loadTrustMaterial(null, new AnyTrustStrategy()).build());
            return HttpClients.custom().setSSLSocketFactory(sslSocketFactory).build();
        } catch (GeneralSecurityException e) {
            // The builder's checked security exceptions are wrapped in an unchecked exception, so
            // createClient can serve as a static field initialiser.
            throw new IllegalStateException("创建HTTP客户端失败", e);
        }
    }

    /**
     * POSTs json as application/json in charset and returns the reply body, read in charset.
     */
    public static String sendJsonPostRequest(String url, String json, String charset) throws IOException {
        HttpPost post = new HttpPost(url);
        // ContentType.create parses the charset name, so an unknown name throws before anything is
        // sent. The entity encodes json in that charset and names it in the Content-Type header.
        post.setEntity(new StringEntity(json, ContentType.create("application/json", charset)));
        try (CloseableHttpResponse response = CLIENT.execute(post)) {
            // The status is logged but not checked, so an error reply's body is still returned as
            // text.
            logger.info("[" + url + "]返回:" + response.getStatusLine());
            return EntityUtils.toString(response.getEntity(), charset);
        }
    }

    /**
     * POSTs params as multipart/form-data: a File value as a file part, a null value left out,
     * any other value as a text part. The reply body of an HTTP 200 is written to target, and any
     * other status throws an IOException.
     */
    public static void uploadAndDownloadFile(String url, Map<String, Object> params, File target) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // instanceof is false for null, so a null value falls through to the next test and is
            // dropped. A File part carries the file's own name and a binary content type.
            if (param.getValue() instanceof File) {
                builder.addBinaryBody(param.getKey(), (File) param.getValue());
            } else if (param.getValue() != null) {
                // String.valueOf turns a value such as the Integer 2 into the text "2".
                builder.addTextBody(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        try (CloseableHttpResponse response = CLIENT.execute(post)) {
            logger.info("[" + url + "]返回:" + response.getStatusLine());
            // Any status other than 200, for example 500, throws before target is opened, so
            // target is neither created nor overwritten.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("转换服务拒绝转换:" + response.getStatusLine());
            }
            // FileUtils creates missing parent directories, replaces an existing target, and
            // closes the entity stream when done.
            FileUtils.copyInputStreamToFile(response.getEntity().getContent(), target);
        }
    }
}
