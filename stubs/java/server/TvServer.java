/*
 * Stand-in for the app's servers (tv.example, portal.example, iptv-service.example, ott.watch),
 * none of which can be had here: one server on 127.0.0.1, HTTP on port 80 and HTTPS on 443 with
 * the key that the build makes in target/stub-tls.p12 (login and token answer on HTTPS alone),
 * its data in stubs/data.
 * stubs/hosts points those names at it through -Djdk.net.hosts.file.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TvServer {
    private static final Path DATA = Paths.get("stubs/data");
    private static final int[] DURATIONS_MIN = {30, 45, 60, 90, 25};
    private static final int SEGMENT = 10;
    private static final char[] KEY_PASSWORD = "stubpass".toCharArray();
    private static HttpServer server;

    /** Every report the trace call received, as its form fields. */
    public static final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    private static final Set<String> apiTokens = ConcurrentHashMap.newKeySet();
    private static final Set<String> tvTokens = ConcurrentHashMap.newKeySet();

    /** Starts the server once per JVM. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        for (HttpServer s : new HttpServer[]{server, https}) {
            s.createContext("/", exchange -> {
                try {
                    handle(exchange);
                } catch (RuntimeException | IOException e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            });
            s.start();
        }
    }

    private static SSLContext tls() throws IOException {
        try (InputStream in = Files.newInputStream(Paths.get("target/stub-tls.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, KEY_PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, KEY_PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            // One engine now, before a test's Android host puts its own provider first, so the
            // JDK's TLS classes set themselves up on the JDK's providers.
            context.createSSLEngine();
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/api/channel_now")) {
            json(ex, channelNow());
        } else if (path.startsWith("/api/channel/")) {
            String[] ch = channel(0, path.substring("/api/channel/".length()));
            if (ch == null) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StringBuilder epg = new StringBuilder();
            for (long[] p : schedule(ch)) {
                epg.append(epg.length() == 0 ? "" : ",").append(program(ch, p));
            }
            json(ex, "{\"epg_data\":[" + epg + "]}");
        } else if (path.equals("/api/android_app.json")) {
            json(ex, new String(Files.readAllBytes(DATA.resolve("android_app.json")), StandardCharsets.UTF_8));
        } else if (path.startsWith("/images/") && channel(5, path.substring(8)) != null) {
            send(ex, 200, "image/png", logo(path.substring(8)));
        } else if (path.startsWith("/stream/")) {
            stream(ex, path.substring(8).split("/"), q);
        } else if (path.equals("/index.php") && "api/auth".equals(q.get("r")) && ex instanceof HttpsExchange) {
            Map<String, String> f = form(body(ex));
            if (f.get("username") != null && users().contains(f.get("username") + ":" + f.get("password"))) {
                String token = UUID.randomUUID().toString();
                apiTokens.add(token);
                json(ex, "{\"data\":{\"token\":" + str(token) + "}}");
            } else {
                json(ex, error("Неверный логин или пароль"));
            }
        } else if (path.equals("/index.php") && "api/token".equals(q.get("r")) && ex instanceof HttpsExchange) {
            if (apiTokens.contains(q.get("access-token"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tvTokens.add(token);
                json(ex, "{\"data\":{\"tv-token\":" + str(token) + ",\"access-date\":"
                        + str(LocalDate.now().plusDays(30).toString()) + ",\"server\":\"tv.example\"}}");
            } else {
                json(ex, error("Неверный токен"));
            }
        } else if (path.equals("/index.php") && "api/trace".equals(q.get("r"))) {
            String body = body(ex);
            reports.add(form(body));
            Files.createDirectories(Paths.get("target"));
            Files.write(Paths.get("target/trace-reports.txt"), (body + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** Every channel with the programme that its schedule has on air now; "count" is no channel. */
    private static String channelNow() throws IOException {
        StringBuilder out = new StringBuilder("{\"count\":" + channels().size());
        long now = System.currentTimeMillis() / 1000;
        for (String[] ch : channels()) {
            for (long[] p : schedule(ch)) {
                if (p[0] <= now && now < p[1]) {
                    String prog = program(ch, p);
                    out.append(",").append(str(ch[0])).append(":{\"ch_id\":").append(ch[0])
                            .append(",\"channel_name\":").append(str(ch[1]))
                            .append(",\"rec\":").append(ch[4]).append(",\"img\":").append(str(ch[5]))
                            .append(",\"category\":{\"class\":").append(ch[2]).append(",\"name\":").append(str(ch[3]))
                            .append("},").append(prog, 1, prog.length());
                }
            }
        }
        return out.append("}").toString();
    }

    /**
     * Back-to-back programmes from yesterday's midnight to the midnight after tomorrow, each
     * {begin, end, number}; the lengths turn through DURATIONS_MIN from an offset of the channel id.
     */
    static List<long[]> schedule(String[] ch) {
        ZoneId zone = ZoneId.systemDefault();
        long t = LocalDate.now(zone).minusDays(1).atStartOfDay(zone).toEpochSecond();
        long end = LocalDate.now(zone).plusDays(2).atStartOfDay(zone).toEpochSecond();
        int id = Integer.parseInt(ch[0]);
        List<long[]> list = new ArrayList<>();
        for (int i = 0; t < end; i++) {
            long next = Math.min(end, t + DURATIONS_MIN[(i + id) % DURATIONS_MIN.length] * 60L);
            list.add(new long[]{t, next, i + 1});
            t = next;
        }
        return list;
    }

    private static String program(String[] ch, long[] p) {
        String descr = p[2] % 4 == 0 ? "" : "Выпуск " + p[2] + " на канале " + ch[1] + ".";
        return "{\"name\":" + str(ch[1] + ": передача " + p[2]) + ",\"descr\":" + str(descr) + ",\"time\":" + p[0]
                + ",\"time_to\":" + p[1] + ",\"duration\":" + (p[1] - p[0]) + "}";
    }

    /**
     * /stream/{tv-token}/{id}.m3u8: live is a sliding window with no end; timeshift runs from its
     * start on; archive runs from archive to archive_end and ends.
     */
    private static void stream(HttpExchange ex, String[] parts, Map<String, String> q) throws IOException {
        if (parts.length != 2 || !tvTokens.contains(parts[0]) || !parts[1].endsWith(".m3u8")
                || channel(0, parts[1].substring(0, parts[1].length() - 5)) == null) {
            send(ex, 403, "text/plain", new byte[0]);
            return;
        }
        String id = parts[1].substring(0, parts[1].length() - 5);
        long now = System.currentTimeMillis() / 1000;
        long from = now - now % SEGMENT - 3 * SEGMENT;
        long to = from + 3 * SEGMENT;
        boolean ends = false;
        if (q.containsKey("archive")) {
            from = Long.parseLong(q.get("archive"));
            to = Long.parseLong(q.get("archive_end"));
            ends = true;
        } else if (q.containsKey("timeshift")) {
            from = Long.parseLong(q.get("timeshift"));
        }
        StringBuilder m3u = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT
                + "\n#EXT-X-MEDIA-SEQUENCE:" + from / SEGMENT + "\n");
        for (long t = from; t < to; t += SEGMENT) {
            m3u.append("#EXTINF:").append(Math.min(SEGMENT, to - t)).append(".0,\n/segment/").append(id).append("/").append(t).append(".ts\n");
        }
        if (ends) {
            m3u.append("#EXT-X-ENDLIST\n");
        }
        send(ex, 200, "application/vnd.apple.mpegurl", m3u.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A plain square in a colour of the logo's name. */
    private static byte[] logo(String name) throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        g.fillRect(0, 0, 32, 32);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static List<String[]> channels() throws IOException {
        List<String[]> list = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve("channels.csv"))) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                list.add(line.split(";"));
            }
        }
        return list;
    }

    /** The channel whose given column holds the value, or null. */
    private static String[] channel(int column, String value) throws IOException {
        for (String[] ch : channels()) {
            if (ch[column].equals(value)) {
                return ch;
            }
        }
        return null;
    }

    private static List<String> users() throws IOException {
        return Files.readAllLines(DATA.resolve("users.txt"));
    }

    private static String error(String msg) {
        return "{\"data\":{\"errors\":{\"msg\":" + str(msg) + "}}}";
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                map.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
