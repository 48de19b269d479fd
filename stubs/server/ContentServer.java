package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's content servers, which these machines cannot reach (songs, chant mp3,
 * art, backgrounds, daily pictures, lyrics, the lyrics update list, stickers). An HTTPS file
 * server on 127.0.0.1:443: a request for https://HOST/PATH gets the file stubs/content/HOST/PATH,
 * and 404 when there is no such file. The app's URLs stay as they are: the JVM that runs it maps
 * the host names to 127.0.0.1 (-Djdk.net.hosts.file=stubs/hosts) and trusts this server's
 * certificate (-Djavax.net.ssl.trustStore=target/stubs/content.p12, made by keytool at build time
 * with every host name in its SAN), which is also the key store this server presents.
 * start() runs it in a JVM of its own (under Robolectric the JDK's TLS server side fails, as
 * Robolectric installs Conscrypt) and stop() ends it; it also ends when the JVM that started it
 * ends. Paths are relative to the project folder. Run alone: java stubs/server/ContentServer.java
 */
public class ContentServer {
    public static final Path ROOT = Paths.get("stubs/content").toAbsolutePath();
    public static final String KEY_STORE = "target/stubs/content.p12", PASSWORD = "changeit";

    static Process process;

    public static synchronized void start() throws IOException {
        if (process != null) return;
        // One that is already listening (started by hand, or by another run) is used as it is.
        try (java.net.Socket probe = new java.net.Socket("127.0.0.1", 443)) {
            return;
        } catch (IOException notListening) {
            // start one below
        }
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/ContentServer.java", "--with-parent").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The first line it prints says it is listening; none means it failed (its error is shown).
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null) {
            process = null;
            throw new IOException("content server did not start");
        }
    }

    public static synchronized void stop() throws InterruptedException {
        if (process == null) return;
        process.destroy();
        process.waitFor();
        process = null;
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path dir = ROOT.resolve(host).normalize();
            Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = dir.getParent().equals(ROOT) && file.startsWith(dir) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Serving " + ROOT + " on https://127.0.0.1:443/");
        if (args.length > 0) { // started by start(): ends with the JVM that started it
            while (System.in.read() != -1) {
            }
            System.exit(0);
        }
    }
}
