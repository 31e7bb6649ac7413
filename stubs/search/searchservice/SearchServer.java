// Stand-in for the music search service at music-search.example, which cannot be had here.
// POST /pushnotification/Applications/itune/<query> answers, as a JSON array, the entries of catalog.txt
// (artist|title|art file|track file) whose artist or title contains the query, case-insensitively;
// GET /<file> serves the art files beside it. The hosts file stubs/search/hosts points the name at 127.0.0.1.
package searchservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class SearchServer {
    static final String DIR = "stubs/search/searchservice";
    static final String SEARCH = "/pushnotification/Applications/itune/";
    static final String BASE = "http://music-search.example/";
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", SearchServer::handle);
        server.start();
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(DIR, new File(path).getName());
        byte[] body;
        if (exchange.getRequestMethod().equals("POST") && path.startsWith(SEARCH)) {
            body = search(path.substring(SEARCH.length())).getBytes(StandardCharsets.UTF_8);
        } else if (exchange.getRequestMethod().equals("GET") && path.endsWith(".png") && file.isFile()) {
            body = Files.readAllBytes(file.toPath());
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

    static String search(String query) throws IOException {
        String wanted = query.toLowerCase(Locale.ROOT);
        StringBuilder json = new StringBuilder("[");
        for (String line : Files.readAllLines(new File(DIR, "catalog.txt").toPath())) {
            String[] track = line.split("\\|");
            if (track.length < 4 || !(track[0].toLowerCase(Locale.ROOT).contains(wanted)
                    || track[1].toLowerCase(Locale.ROOT).contains(wanted)))
                continue;
            if (json.length() > 1)
                json.append(',');
            json.append("{\"name\":").append(quote(track[0]))
                .append(",\"trackname\":").append(quote(track[1]))
                .append(",\"url\":").append(quote(BASE + track[3]))
                .append(",\"image\":").append(quote(BASE + track[2])).append('}');
        }
        return json.append(']').toString();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
