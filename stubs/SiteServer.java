/*
 * Stand-in for the app's site servers (a.portal.example, a.sitehost.example,
 * api.siteservice.example), which can't be had here. It listens on 127.0.0.1:80 and
 * answers from a data folder:
 *   GET  <path>?<query>  -> the file <data><path>/<query>, or <data><path> when there is no query
 *                           (settings, menus, icons); 404 when there is no such file
 *   POST /p/xs.upload_file?fileid=<id> -> stores the body as <data>/uploads/<id>, answers its byte count
 *   GET  /p/xs.update_user?device=<d>&userid=<u> -> stores <u> as <data>/users/<d>, answers it
 * Start: java stubs/SiteServer.java stubs/data   (point the host names here with stubs/hosts)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SiteServer {

    public static HttpServer start(File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } catch (Exception e) {
                e.printStackTrace();
                answer(exchange, 500, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = params(query);
        if (path.equals("/p/xs.upload_file") && params.containsKey("fileid")) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            answer(exchange, 200, store(data, "uploads", params.get("fileid"), body, String.valueOf(body.length)));
        } else if (path.equals("/p/xs.update_user") && params.containsKey("device")) {
            byte[] user = String.valueOf(params.get("userid")).getBytes(StandardCharsets.UTF_8);
            answer(exchange, 200, store(data, "users", params.get("device"), user, new String(user, StandardCharsets.UTF_8)));
        } else {
            File file = new File(data, query == null ? path : path + "/" + URLDecoder.decode(query, StandardCharsets.UTF_8));
            if (!file.isFile()) {
                answer(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        }
    }

    private static byte[] store(File data, String folder, String name, byte[] body, String reply) throws IOException {
        File file = new File(data, folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : "stubs/data");
        start(data);
        System.out.println("site server stand-in on 127.0.0.1:80, data " + data.getAbsolutePath());
    }
}
