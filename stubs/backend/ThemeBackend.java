// Stand-in for the theme backend: serves each app's keyboard download list from a JSON data file, on 127.0.0.1.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ThemeBackend {
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private final HttpServer server;
    private final File dataFile;

    private ThemeBackend(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/theme/download_list", this::downloadList);
        server.start();
    }

    public static ThemeBackend start(int port, File dataFile) throws IOException {
        return new ThemeBackend(port, dataFile);
    }

    public void stop() {
        server.stop(0);
    }

    /** GET /theme/download_list?package=&lt;pkg&gt;: that package's list, re-read from the data file. */
    private void downloadList(HttpExchange exchange) throws IOException {
        String pkg = null;
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("package=")) {
                pkg = pair.substring("package=".length());
            }
        }
        Map<String, List<String>> lists;
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            lists = gson.fromJson(reader, new TypeToken<Map<String, List<String>>>() { }.getType());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        if (pkg != null && lists.containsKey(pkg)) {
            result.put("code", 0);
            result.put("message", "ok");
            result.put("data", Map.of("downloadList", lists.get(pkg)));
        } else {
            result.put("code", 404);
            result.put("message", "unknown package");
            result.put("data", null);
        }
        byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Args: port, data file. Serves until the process is killed. */
    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Theme backend on http://127.0.0.1:" + args[0] + "/");
    }
}
