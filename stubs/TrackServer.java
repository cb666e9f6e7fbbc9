/*
 * A stand-in for the server that hosts the app's tracks, which can't be had here: it serves the
 * files of one folder over HTTP, with Range requests ("bytes=a-b", "bytes=a-" and "bytes=-n" give
 * 206 with Content-Range) and 404 for a missing file. JDK only.
 *
 * Run: java stubs/TrackServer.java 8080 stubs/tracks
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrackServer {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange, folder);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on port " + port);
    }

    private static void serve(HttpExchange exchange, Path folder) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = (range == null) ? null : RANGE.matcher(range.trim());
        if ((matcher == null) || !matcher.matches() || (matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            send(exchange, 200, body);
            return;
        }
        long start;
        long end;
        if (matcher.group(1).isEmpty()) {
            start = Math.max(0, body.length - Long.parseLong(matcher.group(2)));
            end = body.length - 1;
        } else {
            start = Long.parseLong(matcher.group(1));
            end = matcher.group(2).isEmpty() ? body.length - 1 : Math.min(Long.parseLong(matcher.group(2)), body.length - 1);
        }
        if ((start >= body.length) || (start > end)) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(body, (int) start, part, 0, part.length);
        send(exchange, 206, part);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, (body.length == 0) ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
