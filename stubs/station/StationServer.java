/*
 * Stand-in for the station's web server (www.radio-station.example and radio-station.example),
 * which can't be had here. It answers the API as the app uses it from a data folder, read anew on
 * each request:
 * - POST /Api/GetPosts12, form index (page, from 0) and cid: the lines of posts/CID, one post in
 *   JSON a line, as {"TotalCount": n, "Posts": [...]} with the 12 posts of that page;
 * - any other path: the file of that name, such as Api/NowPlaying, Api/GetSchedule and the images
 *   that the posts name.
 * Run alone: java stubs/station/StationServer.java FOLDER PORT
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StationServer {

    static final int PAGE = 12;

    public static HttpServer start(final Path data, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Path file = data.resolve(path.substring(1));
                byte[] body;
                if (path.equals("/Api/GetPosts12")) {
                    body = posts(data, form(exchange)).getBytes(StandardCharsets.UTF_8);
                } else if (Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).readLine();
        for (String pair : body == null ? new String[0] : body.split("&")) {
            String[] field = pair.split("=", 2);
            form.put(URLDecoder.decode(field[0], "UTF-8"), field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
        }
        return form;
    }

    static String posts(Path data, Map<String, String> form) throws IOException {
        Path file = data.resolve("posts").resolve(form.get("cid"));
        List<String> posts = Files.isRegularFile(file) ? Files.readAllLines(file, StandardCharsets.UTF_8) : new ArrayList<String>();
        int from = Math.min(posts.size(), Integer.parseInt(form.get("index")) * PAGE);
        return "{\"TotalCount\": " + posts.size() + ", \"Posts\": ["
                + String.join(", ", posts.subList(from, Math.min(posts.size(), from + PAGE))) + "]}";
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]), Integer.parseInt(args[1]));
    }
}
