// Stand-in for the ad server of the library in package unnamed (updateConf, adImpression, adClick,
// the images of the config's "bu" template and the ads' click links); not the real ad server.
// Its config values and ads come from stubs/adserver/ads.txt, read from the working directory.
// Run from the project root: java stubs/adserver/AdServer.java [port]   (port 8089 by default)
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class AdServer {

    /** The only publisher key it accepts; any other gets 403. */
    public static final String KEY = "alien20-publisher-key";
    /** Config values by key, as raw JSON; tests may change them before a fetch. */
    public static final Map<String, String> conf = new LinkedHashMap<>();
    /** Ads: id, creative id, package, orientation, tablet assets; tests may drop some. */
    public static final List<String[]> ads = new CopyOnWriteArrayList<>();
    /** Every request as "METHOD uri body", in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
    }

    /** Reloads ads.txt, forgets the recorded requests and serves on 127.0.0.1:port. */
    public static HttpServer start(int port) throws IOException {
        conf.clear();
        ads.clear();
        requests.clear();
        for (String line : Files.readAllLines(Paths.get("stubs/adserver/ads.txt"))) {
            int eq = line.indexOf('=');
            if (line.startsWith("#") || eq < 0) continue;
            if (line.startsWith("ad=")) ads.add(line.substring(eq + 1).split(" "));
            else conf.put(line.substring(0, eq), line.substring(eq + 1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AdServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/sdk/v1/updateConf")) {
            if (body.contains("\"pk\":\"" + KEY + "\"")) send(ex, 200, "application/json", config(base).getBytes(StandardCharsets.UTF_8));
            else send(ex, 403, "text/plain", "unknown publisher key".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/sdk/v1/adImpression/") || path.startsWith("/sdk/v1/adClick/")) {
            send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/img/")) {
            send(ex, 200, "image/jpeg", image(path.endsWith("LAND.jpg"), path.hashCode()));
        } else if (path.startsWith("/click/") && ad(path.substring(7)) != null) {
            ex.getResponseHeaders().set("Location", "market://details?id=" + ad(path.substring(7))[2]);
            send(ex, 302, "text/plain", new byte[0]);
        } else if (path.equals("/about")) {
            send(ex, 200, "text/html", "<html><body>Ads of the ad server stand-in.</body></html>".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The config in the keys ConfigManager.updateConfig reads. */
    static String config(String base) {
        List<String> list = new ArrayList<>();
        for (String[] ad : ads) {
            list.add("{\"i\":" + ad[0] + ",\"c\":" + ad[1] + ",\"p\":\"" + ad[2] + "\",\"o\":\"" + ad[3] + "\",\"t\":" + ad[4]
                + ",\"l\":\"" + base + "/click/" + ad[0] + "?aid={googleAid}&aidsha1={googleAidSHA1}&android={androidId}\"}");
        }
        StringBuilder json = new StringBuilder("{\"bu\":\"" + base + "/img/{pi}/{ai}/{at}/{o}.jpg\",\"ba\":\"" + base + "/about\",\"a\":" + list);
        for (Map.Entry<String, String> entry : conf.entrySet()) {
            json.append(",\"").append(entry.getKey()).append("\":").append(entry.getValue());
        }
        return json.append("}").toString();
    }

    public static String[] ad(String id) {
        for (String[] ad : ads) {
            if (ad[0].equals(id)) return ad;
        }
        return null;
    }

    /** A JPEG of coloured squares, 480x800 or 800x480, tens of kilobytes. */
    static byte[] image(boolean land, int seed) throws IOException {
        BufferedImage image = new BufferedImage(land ? 800 : 480, land ? 480 : 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Random random = new Random(seed);
        for (int x = 0; x < image.getWidth(); x += 16) {
            for (int y = 0; y < image.getHeight(); y += 16) {
                g.setColor(new Color(random.nextInt(0x1000000)));
                g.fillRect(x, y, 16, 16);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
