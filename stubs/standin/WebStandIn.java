/*
 * Stand-in for the web service the app reads over HTTP: the config, the search service (sessions,
 * search, VOD info, covers) and the picture frames of a shared moment. It serves on 127.0.0.1 from
 * the shared Data; the config names this server for search and pictures and the box stand-in's
 * port for the box. Covers and frames are small generated solid-colour JPEGs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Every request goes to handle, which picks a reply by path: the config, a new search session
 * holding the known channel ids from the query, a page of search results, VOD details, a cover, a
 * frame, or a 404. A search needs a session id that set-channels returned; expireSessions forgets
 * them all, so later searches get 400. Results list channels, then each matching programme name
 * for each session channel with its start times from yesterday to tomorrow, then VOD items, and
 * from and count clip that list. A bad frame time gives 404 and any other runtime error gives 400.
 */
public final class WebStandIn {

    private static final Pattern FRAME =
            Pattern.compile("/pix/(\\d+)/(\\d{4})/(\\d{2})/(\\d{2})/(\\d{2})/(\\d{2})/(\\d{2})\\.jpg");
    private static final Pattern INFO = Pattern.compile("/pix/(\\d+)/info\\.json");

    private final Data data;
    private final int boxPort;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Set<Integer>> sessions = new ConcurrentHashMap<>();

    public WebStandIn(Data data, int port, int boxPort) throws IOException {
        this.data = data;
        this.boxPort = boxPort;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void expireSessions() {
        sessions.clear();
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    private void handle(HttpExchange exchange) throws IOException {
        System.out.println("web: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher frame = FRAME.matcher(path);
            Matcher info = INFO.matcher(path);
            if (path.endsWith("/app.cfg")) {
                json(exchange, config());
            } else if (path.equals("/search/set-channels.dyn.js")) {
                json(exchange, newSession(query.getOrDefault("channels", "")));
            } else if (path.equals("/search/search.dyn.js")) {
                Set<Integer> session = sessions.get(query.getOrDefault("sessionid", ""));
                if (session == null) {
                    text(exchange, 400, "unknown session");
                    return;
                }
                List<String> results = search(session, query.getOrDefault("q", ""));
                int from = Math.min(Math.max(Integer.parseInt(query.getOrDefault("from", "0")), 0), results.size());
                int count = Math.max(Integer.parseInt(query.getOrDefault("count", "0")), 0);
                int to = (int) Math.min((long) from + count, results.size());
                json(exchange, "[" + String.join(",", results.subList(from, to)) + "]");
            } else if (path.equals("/search/get-vod.dyn.js") && data.vod(number(query.get("id"))) != null) {
                Data.Vod vod = data.vod(number(query.get("id")));
                json(exchange, "{\"id\":" + vod.id + ",\"sourceId\":" + vod.source + ",\"name\":" + quote(vod.name)
                        + ",\"year\":" + quote(vod.year) + ",\"country\":" + quote(vod.country)
                        + ",\"genre\":" + quote(vod.genre) + ",\"description\":" + quote(vod.description)
                        + ",\"castCrew\":" + quote(vod.cast) + ",\"cover\":" + cover("vod", vod.id) + "}");
            } else if (path.startsWith("/search/covers/") && path.endsWith(".jpg")) {
                jpeg(exchange, 64, 64, mix(path.hashCode()));
            } else if (info.matches() && data.channel(number(info.group(1))) != null) {
                json(exchange, "{\"channel\":" + data.channel(number(info.group(1))).id + "}");
            } else if (frame.matches() && data.channel(number(frame.group(1))) != null) {
                LocalDateTime t = LocalDateTime.of(number(frame.group(2)), number(frame.group(3)),
                        number(frame.group(4)), number(frame.group(5)), number(frame.group(6)), number(frame.group(7)));
                jpeg(exchange, 160, 90, mix((int) t.toEpochSecond(ZoneOffset.UTC) * 31 + number(frame.group(1))));
            } else {
                text(exchange, 404, "not found");
            }
        } catch (DateTimeException e) {
            text(exchange, 404, "no such frame time: " + e.getMessage());
        } catch (RuntimeException e) {
            text(exchange, 400, "bad request: " + e);
        } finally {
            exchange.close();
        }
    }

    private String config() {
        List<String> ids = new ArrayList<>();
        for (Data.Channel channel : data.channels) {
            if ((channel.flags & 1) != 0) {
                ids.add(Integer.toString(channel.id));
            }
        }
        String base = "http://127.0.0.1:" + port();
        return "{\"proxy\":[{\"ip\":\"127.0.0.1\",\"port\":" + boxPort + "}],\"pix_url\":" + quote(base + "/pix/")
                + ",\"search_url\":" + quote(base + "/search/")
                + ",\"shared_channel_ids\":[" + String.join(",", ids) + "]}";
    }

    private String newSession(String channels) {
        Set<Integer> ids = new TreeSet<>();
        for (String id : channels.split(",")) {
            if (id.trim().matches("\\d{1,9}") && data.channel(Integer.parseInt(id.trim())) != null) {
                ids.add(Integer.parseInt(id.trim()));
            }
        }
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, ids);
        return "{\"sessionId\":" + quote(sessionId) + "}";
    }

    /** The full result list for q: channels, then programmes of yesterday to tomorrow, then VOD. */
    private List<String> search(Set<Integer> session, String q) {
        List<String> results = new ArrayList<>();
        if (q.isEmpty()) {
            return results;
        }
        String needle = q.toLowerCase(Locale.ROOT);
        for (Data.Channel channel : data.channels) {
            if (session.contains(channel.id) && channel.name.toLowerCase(Locale.ROOT).contains(needle)) {
                results.add("{\"type\":\"channel\",\"id\":" + channel.id + ",\"name\":" + quote(channel.name)
                        + ",\"cover\":" + cover("channel", channel.id) + "}");
            }
        }
        Map<String, List<Data.Programme>> airings = new LinkedHashMap<>();
        LocalDate today = LocalDate.now();
        for (int d = -1; d <= 1; d++) {
            for (Data.Programme p : data.guide(today.plusDays(d))) {
                if (p.name.toLowerCase(Locale.ROOT).contains(needle)) {
                    airings.computeIfAbsent(p.name, k -> new ArrayList<>()).add(p);
                }
            }
        }
        for (Data.Channel channel : data.channels) {
            if (!session.contains(channel.id)) {
                continue;
            }
            for (List<Data.Programme> list : airings.values()) {
                List<String> starts = new ArrayList<>();
                for (Data.Programme p : list) {
                    starts.add(quote(Data.digits(p.begin)));
                }
                results.add("{\"type\":\"epg\",\"id\":" + list.get(0).id + ",\"name\":" + quote(list.get(0).name)
                        + ",\"channelId\":" + channel.id + ",\"cover\":" + cover("epg", list.get(0).id)
                        + ",\"startTimes\":[" + String.join(",", starts) + "]}");
            }
        }
        for (Data.Vod vod : data.vods) {
            if (vod.name.toLowerCase(Locale.ROOT).contains(needle)) {
                results.add("{\"type\":\"vod\",\"id\":" + vod.id + ",\"name\":" + quote(vod.name)
                        + ",\"cover\":" + cover("vod", vod.id) + ",\"country\":" + quote(vod.country)
                        + ",\"year\":" + quote(vod.year) + ",\"sourceId\":" + vod.source + "}");
            }
        }
        return results;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    /** A number from the request; anything else gives -1, which names no channel or VOD item. */
    private static int number(String s) {
        return s != null && s.matches("\\d{1,9}") ? Integer.parseInt(s) : -1;
    }

    private static String cover(String kind, int id) {
        return quote("covers/" + kind + "-" + id + ".jpg");
    }

    private static int mix(int h) {
        h *= 0x9E3779B1;
        return (h ^ (h >>> 15)) & 0xFFFFFF;
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "text/plain; charset=utf-8", (body + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void jpeg(HttpExchange exchange, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        send(exchange, 200, "image/jpeg", out.toByteArray());
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
