/*
 * Stand-in for the outside hosts the app names, on loopback ports 80 (http) and 443 (https):
 * - api.service.example: the sign-in service (wechat.qrcode, wechat.qrscan, wechat.authorize), a plain
 *   stand-in, not a rebuilt sign-in service;
 * - api.readingpen.example: system.upgrade with the APK, course.send / course.list for reading records,
 *   and the online videos of assets/video_urls.txt (media/);
 * - api.bookstore.example: book.index built from stubs/books/, with the books' files (Range served) and icons.
 * It makes a self-signed certificate for those names at its start (stubs/work/), and the app's JVM trusts
 * it through javax.net.ssl.trustStore; stubs/hosts points the names at 127.0.0.1. Sign-in and upgrade
 * answer over https alone. A QR code is scanned at its second poll and confirmed at its third, when the
 * token comes. A book file asked for with ?chunked=1 comes without a Content-Length.
 * Settings (system properties): authorize.code (1234), upgrade.version.code (2), upgrade.version.name (1.1),
 * upgrade.description. A query version_code= or apk= on system.upgrade overrides the latest version or its APK.
 * Run: java stubs/StubServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Serves one handler on both the plain and the TLS listener and routes by path alone, so every
 * named host gets the same answers; the Host header only goes into the URLs it hands back.
 * makeCertificate has to run before sslContext, because sslContext loads the keystore that
 * makeCertificate writes, which is why main calls it first. polls and records are held only in
 * memory, so a restart forgets QR progress and reading records.
 */
public class StubServer {
    static final File STUBS = new File(System.getProperty("stubs.dir", "stubs")).getAbsoluteFile();
    static final File WORK = new File(STUBS, "work");
    static final String PASS = "stubpass";
    static final Map<String, Integer> polls = new ConcurrentHashMap<>();
    static final Map<String, List<String>> records = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        makeCertificate();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", StubServer::handle);
            server.setExecutor(Executors.newFixedThreadPool(8));
            server.start();
        }
        System.out.println("stubs: listening on 127.0.0.1:80 and :443");
    }

    static void makeCertificate() throws Exception {
        WORK.mkdirs();
        File keystore = new File(WORK, "server.p12"), cert = new File(WORK, "server.cer"),
                truststore = new File(WORK, "truststore.p12");
        keystore.delete();
        cert.delete();
        truststore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365", "-alias", "stub",
                "-dname", "CN=api.readingpen.example", "-ext",
                "SAN=dns:api.service.example,dns:api.readingpen.example,dns:api.bookstore.example",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", keystore.getPath(), "-storepass", PASS,
                "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                "-keystore", truststore.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + out);
    }

    static SSLContext sslContext() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(WORK, "server.p12"))) {
            ks.load(in, PASS.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            if ((path.startsWith("/wechat.") || path.equals("/system.upgrade")) && !(ex instanceof HttpsExchange)) {
                json(ex, 403, "{\"error\":\"https required\"}");
                return;
            }
            switch (path) {
                case "/wechat.qrcode" ->
                        json(ex, 200, "{\"qrcode\":\"http://" + host + "/qrcode.png?qrid=" + q.get("qrid") + "\"}");
                case "/qrcode.png" -> send(ex, 200, "image/png", qrImage(q.getOrDefault("qrid", "")));
                case "/wechat.qrscan" -> {
                    int poll = polls.merge(q.getOrDefault("qrid", ""), 1, Integer::sum);
                    json(ex, 200, poll == 1 ? "" : poll == 2 ? "{\"status\":\"scanned\"}"
                            : "{\"access-token\":\"" + token("qr") + "\"}");
                }
                case "/wechat.authorize" -> {
                    Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    String code = form.getOrDefault("authorizeCode", "");
                    if (code.equals(System.getProperty("authorize.code", "1234"))) {
                        json(ex, 200, "{\"access-token\":\"" + token("code") + "\"}");
                    } else {
                        json(ex, 403, "{\"error\":\"invalid authorize code\"}");
                    }
                }
                case "/system.upgrade" -> json(ex, 200, "{\"version_code\":"
                        + q.getOrDefault("version_code", System.getProperty("upgrade.version.code", "2"))
                        + ",\"version_name\":\"" + System.getProperty("upgrade.version.name", "1.1")
                        + "\",\"description\":\"" + System.getProperty("upgrade.description", "Faster start and new books")
                        + "\",\"apk_url\":\"https://" + host + "/apk/" + q.getOrDefault("apk", "reading-pen.apk") + "\"}");
                case "/apk/reading-pen.apk" -> send(ex, 200, "application/vnd.android.package-archive", apk());
                case "/course.send" -> {
                    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                    List<String> list = records.computeIfAbsent(q.getOrDefault("access-token", ""), k -> new ArrayList<>());
                    int count = 0;
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\{[^{}]*\\}").matcher(body);
                    synchronized (list) {
                        while (m.find()) {
                            list.add(m.group());
                            count++;
                        }
                    }
                    json(ex, 200, "{\"received\":" + count + "}");
                }
                case "/course.list" -> {
                    List<String> list = records.getOrDefault(q.getOrDefault("access-token", ""), new ArrayList<>());
                    synchronized (list) {
                        json(ex, 200, "{\"records\":[" + String.join(",", list) + "]}");
                    }
                }
                case "/book.index" -> {
                    String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
                    if (!auth.startsWith("Bearer ") || auth.substring(7).isBlank() || auth.endsWith("null")) {
                        json(ex, 401, "{\"error\":\"token required\"}");
                    } else {
                        json(ex, 200, bookIndex(host));
                    }
                }
                default -> {
                    File file = new File(STUBS, path).getCanonicalFile();
                    boolean served = (path.startsWith("/books/") || path.startsWith("/media/"))
                            && file.getPath().startsWith(STUBS.getPath()) && file.isFile();
                    if (served) sendFile(ex, file, q.containsKey("chunked"));
                    else json(ex, 404, "{\"error\":\"not found\"}");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            json(ex, 500, "{\"error\":\"" + e + "\"}");
        } finally {
            ex.close();
        }
    }

    static String bookIndex(String host) throws IOException {
        List<String> books = new ArrayList<>();
        File[] dirs = new File(STUBS, "books").listFiles(File::isDirectory);
        if (dirs != null) {
            java.util.Arrays.sort(dirs);
            for (File dir : dirs) {
                Properties p = new Properties();
                try (InputStream in = new FileInputStream(new File(dir, "book.properties"))) {
                    p.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
                }
                String base = "https://" + host + "/books/" + dir.getName() + "/";
                List<String> video = new ArrayList<>();
                File[] files = new File(dir, "video").listFiles(File::isFile);
                java.util.Arrays.sort(files);
                for (File f : files) {
                    video.add("{\"size\":\"" + f.length() + "\",\"url\":\"" + base + "video/" + f.getName() + "\"}");
                }
                StringBuilder b = new StringBuilder("{\"id\":\"" + dir.getName() + "\"");
                for (String key : new String[]{"name", "publisher_mer", "ibsn", "publisher_time", "introduce"}) {
                    b.append(",\"").append(key).append("\":\"").append(p.getProperty(key, "")).append('"');
                }
                b.append(",\"icon_light\":\"").append(base).append("icon_light.png\"");
                b.append(",\"icon_dark\":\"").append(base).append("icon_dark.png\"");
                b.append(",\"video\":[").append(String.join(",", video)).append("]}");
                books.add(b.toString());
            }
        }
        return "{\"book_list\":[" + String.join(",", books) + "]}";
    }

    static void sendFile(HttpExchange ex, File file, boolean chunked) throws IOException {
        long size = file.length(), start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only an open-ended range of the form bytes=N- is honoured. A closed range such as
        // bytes=0-99, a suffix range, or a start at or past the file's end gets the whole file
        // with status 200, where HTTP would answer 206 or 416 for them.
        if (range != null && range.matches("bytes=\\d+-")) {
            start = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (start > 0 && start < size) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        } else {
            start = 0;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(start > 0 ? 206 : 200, chunked ? 0 : size - start);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
        }
    }

    static byte[] apk() {
        byte[] data = new byte[64 * 1024];
        // The upgrade download is 64 KiB of generated bytes rather than a package: its first bytes
        // are not a ZIP header, so an Android installer would reject it.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
        return data;
    }

    static byte[] qrImage(String qrid) throws IOException {
        BufferedImage image = new BufferedImage(210, 210, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 210, 210);
        g.setColor(Color.BLACK);
        int hash = qrid.hashCode();
        // The picture only looks like a QR code: it has three solid corner squares and cells set
        // from the qrid's hash bits, with no encoded data, so a real scanner reads nothing. The
        // scan is faked by the poll count in wechat.qrscan instead.
        for (int y = 0; y < 21; y++)
            for (int x = 0; x < 21; x++)
                if (((hash >>> ((x * 7 + y * 3) % 31)) & 1) == 1 || (x < 7 && y < 7) || (x > 13 && y < 7) || (x < 7 && y > 13))
                    g.fillRect(x * 10, y * 10, 10, 10);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A new token, named after the way of signing in that gave it. */
    static String token(String way) {
        return way + "-" + java.util.UUID.randomUUID();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void json(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
