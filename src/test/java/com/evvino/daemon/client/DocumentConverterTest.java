/*
 * Runs every test twice, once with mode local and once with remote, against one daemon that
 * StubConversionDaemon starts on a free loopback port for the whole class. Before each test,
 * useDaemon writes the mode and service URL system properties. Tests that need a different service
 * then overwrite the URL, and the next @Before restores it. Inputs are written to a fresh
 * TemporaryFolder per test, and PDF inputs are built by calling StubConversionDaemon.convert
 * directly, without HTTP. Each test checks DocumentConverter's boolean and then the content of the
 * file it wrote.
 */
package com.evvino.daemon.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvino.daemon.stub.StubConversionDaemon;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * Every conversion through DocumentConverter, in local and in remote mode, against the stand-in daemon.
 */
@RunWith(Parameterized.class)
public class DocumentConverterTest {

    private static HttpServer daemon;

    /**
     * "{0}" labels each run with its mode, such as toPdfHoldsTheLines[remote].
     */
    @Parameters(name = "{0}")
    public static Object[] modes() {
        return new Object[] {"local", "remote"};
    }

    @Parameter
    public String mode;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startDaemon() {
        // Port 0 lets the system pick a free port. useDaemon reads the real one back from
        // getAddress().
        daemon = StubConversionDaemon.start(0);
    }

    @AfterClass
    public static void stopDaemon() {
        daemon.stop(0);
    }

    @Before
    public void useDaemon() {
        // System properties are JVM-wide, so both properties are reset before every test in case
        // an earlier test changed the URL.
        System.setProperty("aeolus.document.converter.service.mode", mode);
        useService("http", daemon.getAddress().getPort());
    }

    private static void useService(String scheme, int port) {
        // The path /convert is served because StubConversionDaemon registers its handler at "/",
        // which matches every path.
        System.setProperty("aeolus.document.converter.service.url", scheme + "://localhost:" + port + "/convert");
    }

    private File write(String name, byte[] content) throws IOException {
        File file = new File(folder.getRoot(), name);
        FileUtils.writeByteArrayToFile(file, content);
        return file;
    }

    private File pdf(String text) throws IOException {
        // Command 0 turns the UTF-8 text into a PDF and ignores page and type. The name is fixed,
        // so a second call in one test overwrites the first file.
        return write("source.pdf", StubConversionDaemon.convert(0, text.getBytes(StandardCharsets.UTF_8), null, "pdf"));
    }

    @Test
    public void toPdfHoldsTheLines() throws IOException {
        File source = write("hello.txt", "first line\nsecond line".getBytes(StandardCharsets.UTF_8));
        // The out folder does not exist yet, so the conversion must create it for the assertions
        // to pass.
        File target = new File(folder.getRoot(), "out/hello.pdf");
        assertTrue(DocumentConverter.toPdf(source.getPath(), target.getPath()));
        try (PDDocument document = Loader.loadPDF(target)) {
            // The pattern accepts either line ending the stripper emits, and trim drops the
            // trailing separator, so two lines compare exactly.
            assertArrayEquals(new String[] {"first line", "second line"},
                    new PDFTextStripper().getText(document).trim().split("\r?\n"));
        }
    }

    @Test
    public void toTxtHoldsTheText() throws IOException {
        File target = new File(folder.getRoot(), "out/hello.txt");
        assertTrue(DocumentConverter.toTxt(pdf("some text"), target));
        assertEquals("some text", FileUtils.readFileToString(target, StandardCharsets.UTF_8).trim());
    }

    @Test
    public void toImageRendersThePage() throws IOException {
        File target = new File(folder.getRoot(), "out/page.png");
        assertTrue(DocumentConverter.toImage(pdf("a page").getPath(), target.getPath(), 1));
        // A default PDPage is US Letter, 612 points wide. Rendered at scale 1 (72 dpi), one page
        // gives an image exactly 612 pixels wide.
        assertEquals(612, ImageIO.read(target).getWidth());
    }

    @Test
    public void missingOrRefusedSourceGivesFalse() throws IOException {
        File missing = new File(folder.getRoot(), "missing.txt");
        // The source is never written, so the conversion has nothing to read.
        assertFalse(DocumentConverter.toPdf(missing, new File(folder.getRoot(), "out/missing.pdf")));
        File notPdf = write("plain.txt", "not a pdf".getBytes(StandardCharsets.UTF_8));
        // Plain text cannot be loaded as a PDF. Local mode returns success false and remote mode
        // answers with status 500, and both must come out as false.
        assertFalse(DocumentConverter.toTxt(notPdf, new File(folder.getRoot(), "out/plain-out.txt")));
    }

    @Test
    public void bareTargetNameLandsInTheWorkingDirectory() throws IOException {
        // A relative name with no folder resolves against the test JVM's working directory. The
        // mode in the name keeps the two runs' files apart.
        File target = new File("bare-" + mode + ".pdf");
        try {
            assertTrue(DocumentConverter.toPdf(write("hello.txt", "hello".getBytes(StandardCharsets.UTF_8)), target));
            assertTrue(target.isFile());
        } finally {
            // Runs even when an assertion fails, so no file is left in the working directory.
            target.delete();
        }
    }

    @Test
    public void serviceThatDoesNotAnswerGivesFalse() throws IOException {
        // Binding port 0 on loopback and closing the socket at once yields a port that nothing
        // listens on, so the conversion's connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            useService("http", closed.getLocalPort());
        }
        File source = write("hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
        assertFalse(DocumentConverter.toPdf(source, new File(folder.getRoot(), "out/hello.pdf")));
    }

    @Test
    public void httpsServiceWithItsOwnCertificateIsAccepted() throws Exception {
        File keystore = new File(folder.getRoot(), "daemon.p12");
        // keytool writes a self-signed RSA key pair to a PKCS12 store. CN and SAN localhost match
        // the host in the service URL, so the host name check passes while the certificate chains
        // to no known authority.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
        // A non-zero exit means no usable keystore, so the test stops here instead of failing
        // inside KeyStore.load.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key is read with the store password, which keytool also uses for the key in a PKCS12
        // store.
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and null randomness select the defaults; the server only presents
        // its key and asks nothing of the client.
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The return value is not needed: start attaches the handler to https and starts it.
        StubConversionDaemon.start(https);
        try {
            // Replaces the http URL that useDaemon set, for both the local and the remote runs of
            // this test.
            useService("https", https.getAddress().getPort());
            File target = new File(folder.getRoot(), "out/secure.txt");
            assertTrue(DocumentConverter.toTxt(pdf("secure"), target));
            assertEquals("secure", FileUtils.readFileToString(target, StandardCharsets.UTF_8).trim());
        } finally {
            // Stops the server without waiting for open exchanges, so the free port is released
            // before the next run.
            https.stop(0);
        }
    }
}
