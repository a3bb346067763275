/*
 * Stand-in for the app's category web server (it cannot be had here). Run with
 *   java stubs/server/categoryserver/CategoryServer.java PORT [SOUNDS_FOLDER]
 * SOUNDS_FOLDER (default stubs/server/sounds) holds a folder per category with its mp3 files.
 * GET /categories/name1;name2; answers the category XML, one category per requested name that has
 * a folder; GET /sounds/<category>/<file> serves a file. Anything else gets 404.
 */
package categoryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class CategoryServer {

    public static HttpServer start(int port, final File sounds) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/categories/", exchange -> {
            String names = exchange.getRequestURI().getRawPath().substring("/categories/".length());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            StringBuilder xml = new StringBuilder("<categories>\n");
            int index = 0;
            for (String name : names.split(";")) {
                File folder = new File(sounds, name);
                if (name.isEmpty() || name.contains("..") || !folder.isDirectory()) {
                    continue;
                }
                index++;
                String displayName = Character.toUpperCase(name.charAt(0)) + name.substring(1);
                xml.append("  <category name=\"").append(name).append("\" displayName=\"").append(displayName)
                        .append("\" index=\"").append(index).append("\">\n");
                File[] files = folder.listFiles((dir, file) -> file.endsWith(".mp3"));
                Arrays.sort(files);
                for (File file : files) {
                    String song = file.getName().substring(0, file.getName().length() - 4);
                    xml.append("    <song url=\"").append(host).append("/sounds/").append(name).append('/')
                            .append(file.getName()).append("\">").append(song).append("</song>\n");
                }
                xml.append("  </category>\n");
            }
            xml.append("</categories>\n");
            send(exchange, 200, xml.toString().getBytes(StandardCharsets.UTF_8), "text/xml; charset=utf-8");
        });
        server.createContext("/sounds/", exchange -> {
            File file = new File(sounds, exchange.getRequestURI().getPath().substring("/sounds/".length()));
            if (file.getPath().contains("..") || !file.isFile()) {
                send(exchange, 404, new byte[0], "text/plain");
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()), "audio/mpeg");
            }
        });
        server.createContext("/", exchange -> send(exchange, 404, new byte[0], "text/plain"));
        server.start();
        return server;
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File sounds = new File(args.length > 1 ? args[1] : "stubs/server/sounds");
        start(port, sounds);
        System.out.println("Category server on http://localhost:" + port + "/categories/ serving " + sounds);
    }
}
