/*
 * Stand-in for Bing's image archive, which no machine here reaches. A small HTTP server on
 * 127.0.0.1 that serves the pictures of one folder as the archive serves its daily images. The app
 * keeps its http://www.bing.com URLs: the JVM's proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=PORT) sends them here.
 *   /HPImageArchive.aspx?format=xml&idx=I&n=N  the list, newest first, from position I, at most N:
 *       an <image> a picture, its startdate the file's date (yyyyMMdd), its copyright the file's
 *       name without the extension, its url the picture at 1366x768
 *   /az/hprichbg/rb/NAME_WxH.jpg  that picture scaled to WxH, as JPEG
 * Run on its own: java stubs/bing/BingArchive.java FOLDER PORT
 */
package bing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class BingArchive {

    private static final String PICTURE_PATH = "/az/hprichbg/rb/";
    private static final Pattern PICTURE_NAME = Pattern.compile("(.+)_(\\d+)x(\\d+)\\.jpg");

    private final File folder;
    private final HttpServer server;

    public BingArchive(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/HPImageArchive.aspx", this::archive);
        server.createContext(PICTURE_PATH, this::picture);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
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

    public static void main(String[] args) throws IOException {
        BingArchive archive = new BingArchive(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Bing stand-in serving " + args[0] + " on 127.0.0.1:" + archive.getPort());
    }
}
