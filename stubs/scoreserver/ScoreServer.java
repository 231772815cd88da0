// Stand-in for the game's online score server (checkscore.php, savescore.php, halloffame.php under
// /alien/); not the real server. It keeps the scores it is sent in memory, per map, until it stops.
// Run: java stubs/scoreserver/ScoreServer.java [port]   (port 8088 by default)
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ScoreServer {

    /** The key of unnamed.ScoreCodec, which seals the records sent to savescore.php. */
    static final byte[] KEY = "Alien20-ScoreKey".getBytes(StandardCharsets.UTF_8);

    /** One saved score. */
    record Entry(String nick, long score, String tag) {}

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
    }

    /** Starts a server with an empty score list on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port) throws IOException {
        Map<String, List<Entry>> scores = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/alien/", exchange -> handle(exchange, scores));
        server.start();
        return server;
    }

    static synchronized void handle(HttpExchange exchange, Map<String, List<Entry>> scores) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String body;
        String type = "text/plain; charset=utf-8";
        int status = 200;
        if (path.equals("/alien/checkscore.php")) {
            body = checkScore(query, scores);
        } else if (path.equals("/alien/savescore.php")) {
            body = saveScore(query.get("i"), scores);
        } else if (path.equals("/alien/halloffame.php")) {
            body = hallOfFame(query.getOrDefault("m", "1"), scores);
            type = "text/html; charset=utf-8";
        } else {
            body = "not found";
            status = 404;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The map's scores, best first. */
    static List<Entry> ranked(String map, Map<String, List<Entry>> scores) {
        List<Entry> list = new ArrayList<>(scores.getOrDefault(map, List.of()));
        list.sort((a, b) -> Long.compare(b.score(), a.score()));
        return list;
    }

    /**
     * "ALIEN_CHECKSCORE" padded to 20 characters, then "rank;top1;...;top10;" and, for t=, the tag's
     * state. A t= request carries no map: the game has one, so map 1 is ranked.
     */
    static String checkScore(Map<String, String> query, Map<String, List<Entry>> scores) {
        String tag = query.get("t");
        long score;
        try {
            score = Long.parseLong(query.get("s"));
        } catch (NumberFormatException e) {
            return "ALIEN_CHECKSCORE ERROR";
        }
        if (tag == null && !query.containsKey("m")) {
            return "ALIEN_CHECKSCORE ERROR";
        }
        List<Entry> list = ranked(query.getOrDefault("m", "1"), scores);
        StringBuilder body = new StringBuilder(String.format("%-20s", "ALIEN_CHECKSCORE"));
        body.append(1 + list.stream().filter(e -> e.score() > score).count()).append(';');
        list.stream().limit(10).forEach(e -> body.append(e.score()).append(';'));
        if (tag != null) {
            boolean exists = scores.values().stream().flatMap(List::stream).anyMatch(e -> e.tag().equals(tag));
            body.append(exists ? "IDTAGEXIST" : "IDTAGNOEXIST");
        }
        return body.toString();
    }

    /** i is the hex of the AES-sealed record "nick;map;score;idtag;". */
    static String saveScore(String sealed, Map<String, List<Entry>> scores) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
            byte[] data = new byte[sealed.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(sealed.substring(2 * i, 2 * i + 2), 16);
            }
            String[] record = new String(cipher.doFinal(data), StandardCharsets.UTF_8).split(";");
            // A tag names one saved score: a save under a tag the map holds replaces that entry.
            List<Entry> list = scores.computeIfAbsent(record[1], m -> new ArrayList<>());
            list.removeIf(e -> e.tag().equals(record[3]));
            list.add(new Entry(record[0], Long.parseLong(record[2]), record[3]));
            return "ALIEN_SAVESCORE OK";
        } catch (Exception e) {
            return "ALIEN_SAVESCORE ERROR";
        }
    }

    static String hallOfFame(String map, Map<String, List<Entry>> scores) {
        StringBuilder page = new StringBuilder("<html><body><h3>Map " + map.replaceAll("\\D", "") + "</h3><ol>");
        ranked(map, scores).stream().limit(10).forEach(e -> page.append("<li>").append(e.nick()).append(" ").append(e.score()).append("</li>"));
        return page.append("</ol></body></html>").toString();
    }
}
