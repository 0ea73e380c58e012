/*
 * Stand-in for Bing's image archive, which no machine here reaches. A small HTTPS server on
 * 127.0.0.1 that serves the pictures of one folder as the archive serves its daily images. The app
 * keeps its https://www.bing.com URLs: the JVM's proxy setting (https.proxyHost=127.0.0.1,
 * https.proxyPort=PORT) sends them to the tunnel on PORT, which passes them on to the server. Its
 * certificate, for www.bing.com, is made by keytool at start into a keystore that the app's JVM
 * trusts (javax.net.ssl.trustStore=KEYSTORE, trustStorePassword=bing-stand-in), or through
 * getSslContext in the same JVM.
 *   /HPImageArchive.aspx?format=xml&idx=I&n=N  the list, newest first, from position I, at most N:
 *       an <image> a picture, its startdate the file's date (yyyyMMdd), its copyright the file's
 *       name without the extension, its url the picture at 1366x768
 *   /az/hprichbg/rb/NAME_WxH.jpg  that picture scaled to WxH, as JPEG
 * Run on its own: java stubs/bing/BingArchive.java FOLDER PORT (it prints KEYSTORE)
 */
package bing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class BingArchive {

    private static final String PICTURE_PATH = "/az/hprichbg/rb/";
    private static final Pattern PICTURE_NAME = Pattern.compile("(.+)_(\\d+)x(\\d+)\\.jpg");

    private static final char[] PASSWORD = "bing-stand-in".toCharArray();
    private static File keyStore;

    private final File folder;
    private final HttpsServer server;
    private final ServerSocket tunnel;
    private final SSLContext ssl;

    public BingArchive(File folder, int port) throws IOException, GeneralSecurityException {
        this.folder = folder;
        KeyStore keys = KeyStore.getInstance(getKeyStore(), PASSWORD);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/HPImageArchive.aspx", this::archive);
        server.createContext(PICTURE_PATH, this::picture);
        server.start();
        tunnel = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(this::acceptTunnels);
    }

    /** The keystore with the certificate for www.bing.com, made once a JVM. */
    public static synchronized File getKeyStore() throws IOException {
        if (keyStore == null) {
            File file = new File(Files.createTempDirectory("bing").toFile(), "bing.p12");
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            try {
                int exit = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getPath(),
                        "-storepass", new String(PASSWORD), "-alias", "bing", "-keyalg", "EC",
                        "-dname", "CN=www.bing.com", "-ext", "SAN=dns:www.bing.com", "-validity", "2")
                        .inheritIO().start().waitFor();
                if (exit != 0) {
                    throw new IOException("keytool exited with " + exit);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            keyStore = file;
        }
        return keyStore;
    }

    /** Trusts the certificate, for a client in the same JVM. */
    public SSLContext getSslContext() {
        return ssl;
    }

    public int getPort() {
        return tunnel.getLocalPort();
    }

    public void stop() throws IOException {
        tunnel.close();
        server.stop(0);
    }

    private static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                daemon(() -> connect(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Answers the client's CONNECT, then passes the bytes both ways between it and the server. */
    private void connect(Socket client) {
        try (Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            int last = 0;
            int b;
            while ((b = in.read()) >= 0 && (last = (last << 8) | b) != 0x0d0a0d0a) {
                // the request's header ends at its first empty line
            }
            if (b < 0) {
                return;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            daemon(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            // the client or the server went away
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // either side closed
        }
    }

    private File[] newestFirst() {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        return files;
    }

    private static String stem(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private void archive(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        int idx = Integer.parseInt(query.getOrDefault("idx", "0"));
        int n = Integer.parseInt(query.getOrDefault("n", "1"));

        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><images>");
        File[] files = newestFirst();
        for (int i = idx; i < files.length && i < idx + n; i++) {
            String stem = stem(files[i]);
            String url = PICTURE_PATH + URLEncoder.encode(stem, "UTF-8").replace("+", "%20") + "_1366x768.jpg";
            xml.append("<image><startdate>").append(day.format(new Date(files[i].lastModified())))
                    .append("</startdate><url>").append(escape(url))
                    .append("</url><copyright>").append(escape(stem)).append("</copyright></image>");
        }
        xml.append("</images>");
        send(exchange, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void picture(HttpExchange exchange) throws IOException {
        Matcher name = PICTURE_NAME.matcher(exchange.getRequestURI().getPath().substring(PICTURE_PATH.length()));
        File source = null;
        if (name.matches()) {
            for (File file : newestFirst()) {
                if (stem(file).equals(name.group(1))) {
                    source = file;
                }
            }
        }
        BufferedImage image = source != null ? ImageIO.read(source) : null;
        if (image == null) {
            send(exchange, 404, "text/plain", "no such picture".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int width = Integer.parseInt(name.group(2));
        int height = Integer.parseInt(name.group(3));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", jpeg);
        // Not image/jpeg: URLConnection.getContent() would turn that into an image producer.
        send(exchange, 200, "application/octet-stream", jpeg.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        BingArchive archive = new BingArchive(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Bing stand-in serving " + args[0] + " on 127.0.0.1:" + archive.getPort()
                + ", keystore " + getKeyStore());
    }
}
