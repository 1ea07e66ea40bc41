package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for Amazon S3 (not the real service): an HTTPS server on 127.0.0.1, on a free
 * port, that answers GET /<bucket>/<key> (path-style, as the SDK asks an IP host) with the
 * bytes of <folder>/<bucket>/<key>, their Content-Length and an ETag that is their hex MD5,
 * and 404 for a missing key. Its certificate is made with keytool when it starts; this JVM
 * trusts it, and the AWS SDK's regions override (regions.xml beside this file) points the
 * region's S3 endpoint at it.
 */
public final class S3StandIn {
    private static final char[] PASSWORD = "standin".toCharArray();
    private final File folder;

    public S3StandIn(File folder) throws Exception {
        this.folder = folder;
        SSLContext ssl = selfSignedContext();
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::serve);
        server.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        Path regions = Files.createTempFile("s3-regions", ".xml");
        String template = new String(Files.readAllBytes(new File("stubs/s3/regions.xml").toPath()), StandardCharsets.UTF_8);
        Files.write(regions, template.replace("PORT", String.valueOf(server.getAddress().getPort())).getBytes(StandardCharsets.UTF_8));
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());
    }

    private void serve(HttpExchange exchange) throws IOException {
        File object = new File(folder, exchange.getRequestURI().getPath());
        try (OutputStream out = exchange.getResponseBody()) {
            // Only GET is served; HEAD, PUT and any other method get 404 here, unlike S3.
            if (!"GET".equals(exchange.getRequestMethod()) || !object.isFile()
                    || !object.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                // S3 sends an XML error body with its 404; this sends none.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(object.toPath());
            exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(bytes) + "\"");
            // Always octet-stream, while S3 returns the type stored with the object.
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, bytes.length);
            out.write(bytes);
        }
    }

    private static String md5Hex(byte[] bytes) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** A key pair and certificate for 127.0.0.1 made by keytool, for the server and for this JVM's trust. */
    private static SSLContext selfSignedContext() throws Exception {
        Path keystore = Files.createTempFile("s3-standin", ".p12");
        Files.delete(keystore);
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "s3", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", keystore.toString(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore.toFile())) {
            store.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
