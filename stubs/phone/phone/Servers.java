/*
 * Small working replacements for two servers that can't be had here, run with the JDK's HTTP
 * server on this machine at the addresses that the app's settings name (the phone's part starts them
 * for each test and stops them after it):
 * - the music service (127.0.0.1:18081): /music/mplay?songid=<song's source id> answers the bytes
 *   of audio/<id>.mp3 from the data folder, 404 for an unknown id, 401 without a sign-in token;
 * - Last.fm (127.0.0.1:18082): /2.0/?method=album.getinfo&artist=..&album=.. answers in Last.fm's
 *   JSON form from the cover images in covers/ ("<artist> - <album>.png" for every size, or
 *   "<artist> - <album> - <size>.png" one a size), an error for an unknown album, and serves the
 *   images themselves under /covers/.
 */
package phone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public final class Servers {
    public static final int MUSIC_PORT = 18081;
    public static final int LASTFM_PORT = 18082;
    private static final String[] SIZES = {"small", "medium", "large", "extralarge", "mega"};

    private static File sData;
    private static HttpServer sMusic;
    private static HttpServer sLastFm;

    /** Starts both servers, serving the given data folder, until stop(). */
    public static synchronized void start(File data) throws IOException {
        sData = data;
        if (sMusic != null) {
            return;
        }
        sMusic = HttpServer.create(new InetSocketAddress("127.0.0.1", MUSIC_PORT), 0);
        sLastFm = HttpServer.create(new InetSocketAddress("127.0.0.1", LASTFM_PORT), 0);
        sMusic.createContext("/music/mplay", Servers::song);
        sMusic.start();
        sLastFm.createContext("/2.0/", Servers::albumInfo);
        sLastFm.createContext("/covers/", Servers::cover);
        sLastFm.start();
    }

    public static synchronized void stop() {
        for (HttpServer server : new HttpServer[]{sMusic, sLastFm}) {
            if (server != null) {
                server.stop(0);
            }
        }
        sMusic = null;
        sLastFm = null;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void song(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("GoogleLogin auth=") || auth.length() == "GoogleLogin auth=".length()) {
            send(exchange, 401, "text/plain", new byte[0]);
            return;
        }
        String id = query(exchange).getOrDefault("songid", "");
        File file = new File(sData, "audio/" + id + ".mp3");
        if (id.isEmpty() || id.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "audio/mpeg", Files.readAllBytes(file.toPath()));
    }

    private static void albumInfo(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange);
        String artist = params.getOrDefault("artist", "");
        String album = params.getOrDefault("album", "");
        JSONObject answer = new JSONObject();
        try {
            if (!"album.getinfo".equalsIgnoreCase(params.get("method")) || params.getOrDefault("api_key", "").isEmpty()) {
                answer.put("error", 10).put("message", "Invalid API key or method");
            } else {
                JSONArray images = new JSONArray();
                String base = artist + " - " + album;
                for (String size : SIZES) {
                    String name = new File(sData, "covers/" + base + " - " + size + ".png").isFile()
                            ? base + " - " + size + ".png" : base + ".png";
                    if (new File(sData, "covers/" + name).isFile()) {
                        String url = "http://127.0.0.1:" + LASTFM_PORT + "/covers/" + name.replace(" ", "%20");
                        images.put(new JSONObject().put("#text", url).put("size", size));
                    }
                }
                if (images.length() == 0) {
                    answer.put("error", 6).put("message", "Album not found");
                } else {
                    answer.put("album", new JSONObject().put("name", album).put("artist", artist).put("image", images));
                }
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void cover(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/covers/".length());
        File file = new File(sData, "covers/" + name);
        if (name.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private Servers() {
    }
}
