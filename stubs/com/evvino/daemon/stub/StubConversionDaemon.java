/*
 * Stand-in for the document conversion daemon, for tests and tries only: no real daemon can be
 * had here. It converts with Apache PDFBox: plain text to PDF (cmd 0), PDF to text (cmd 1) and
 * one page of a PDF to an image (cmd 2, page 1 is the first).
 */
package com.evvino.daemon.stub;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StubConversionDaemon {

    private static final int LINES_PER_PAGE = 50;

    private static Logger logger = LoggerFactory.getLogger(StubConversionDaemon.class);

    public static void main(String[] args) {
        start(Integer.parseInt(args[0]));
    }

    /**
     * Listens on the loopback address, port 0 taking a free one.
     */
    public static HttpServer start(int port) {
        try {
            return start(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Serves conversions on a server made by the caller, e.g. an HttpsServer.
     */
    public static HttpServer start(HttpServer server) {
        server.createContext("/", StubConversionDaemon::handle);
        server.start();
        logger.info("转换服务替身已启动:" + server.getAddress());
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            handleUpload(exchange, contentType);
        } else {
            handleCommand(exchange);
        }
    }

    /**
     * Local mode: the command names both paths, the daemon reads the source and writes the target.
     */
    private static void handleCommand(HttpExchange exchange) throws IOException {
        boolean success = false;
        try {
            JSONObject command = JSONObject.parseObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8));
            JSONObject param = command.getJSONObject("param");
            File target = new File(param.getString("target"));
            byte[] result = convert(command.getIntValue("cmd"), FileUtils.readFileToByteArray(new File(param.getString("source"))),
                    param.getInteger("page"), FilenameUtils.getExtension(target.getName()));
            FileUtils.writeByteArrayToFile(target, result);
            success = true;
        } catch (Exception e) {
            logger.info("转换失败", e);
        }
        reply(exchange, 200, ("{\"success\":" + success + "}").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Remote mode: the source comes as a file part, the result goes back as the reply body.
     */
    private static void handleUpload(HttpExchange exchange, String contentType) throws IOException {
        byte[] result;
        try {
            Map<String, byte[]> parts = new HashMap<String, byte[]>();
            FileItemIterator items = new FileUpload().getItemIterator(requestContext(exchange, contentType));
            while (items.hasNext()) {
                FileItemStream item = items.next();
                parts.put(item.getFieldName(), IOUtils.toByteArray(item.openStream()));
            }
            Integer page = parts.containsKey("page") ? Integer.valueOf(text(parts.get("page"))) : null;
            result = convert(Integer.parseInt(text(parts.get("cmd"))), parts.get("source"), page, text(parts.get("type")));
        } catch (Exception e) {
            logger.info("转换失败", e);
            reply(exchange, 500, new byte[0]);
            return;
        }
        reply(exchange, 200, result);
    }

    private static String text(byte[] part) {
        return new String(part, StandardCharsets.UTF_8);
    }

    private static RequestContext requestContext(final HttpExchange exchange, final String contentType) {
        return new RequestContext() {
            public String getCharacterEncoding() {
                return StandardCharsets.UTF_8.name();
            }

            public String getContentType() {
                return contentType;
            }

            public int getContentLength() {
                return -1;
            }

            public InputStream getInputStream() {
                return exchange.getRequestBody();
            }
        };
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Converts source by cmd, type being the target's extension. Throws when the source can't be
     * read as the conversion needs, or the page is out of range.
     */
    public static byte[] convert(int cmd, byte[] source, Integer page, String type) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (cmd == 0) {
            try (PDDocument document = new PDDocument()) {
                String[] lines = new String(source, StandardCharsets.UTF_8).split("\r?\n");
                PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
                for (int first = 0; first < lines.length; first += LINES_PER_PAGE) {
                    PDPage pdfPage = new PDPage();
                    document.addPage(pdfPage);
                    try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                        content.beginText();
                        content.setFont(font, 12);
                        content.setLeading(14);
                        content.newLineAtOffset(50, 740);
                        for (int i = first; i < Math.min(first + LINES_PER_PAGE, lines.length); i++) {
                            content.showText(lines[i]);
                            content.newLine();
                        }
                        content.endText();
                    }
                }
                document.save(out);
            }
        } else if (cmd == 1) {
            try (PDDocument document = Loader.loadPDF(source)) {
                out.write(new PDFTextStripper().getText(document).getBytes(StandardCharsets.UTF_8));
            }
        } else if (cmd == 2) {
            try (PDDocument document = Loader.loadPDF(source)) {
                if (page == null || page < 1 || page > document.getNumberOfPages()
                        || !ImageIO.write(new PDFRenderer(document).renderImage(page - 1), type, out)) {
                    throw new IOException("无法将第" + page + "页转换为" + type);
                }
            }
        } else {
            throw new IOException("未知命令:" + cmd);
        }
        return out.toByteArray();
    }
}
