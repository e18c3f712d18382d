/*
 * Stand-in for the SDK's ad server and tracking server, which can't be had here: a small HTTP
 * server on loopback, at the port of BuildConfig.SERVER_URL. GET /ads?zone=N answers the zone's
 * inventory from zoneN.json beside this file, with a fresh request id; GET /images/NAME answers the
 * file from images/; every other call (tracking, click tracking) is taken with an empty answer.
 * Each request is printed as "SERVER: <method> <path and query>", then its body if it has one.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.up.ads.BuildConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.UUID;

public class AdServer implements HttpHandler {

    private static final File FILES = new File("stubs/adserver");

    public static HttpServer start() throws IOException {
        int port = new URL(BuildConfig.SERVER_URL).getPort();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new AdServer());
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
        System.out.println("SERVER: " + exchange.getRequestMethod() + " " + uri + (body.isEmpty() ? "" : "\n" + body));
        byte[] answer = new byte[0];
        File file = null;
        if (uri.getPath().equals("/ads")) {
            String zone = "";
            for (String pair : String.valueOf(uri.getQuery()).split("&")) {
                if (pair.startsWith("zone=")) {
                    zone = pair.substring(5);
                }
            }
            file = new File(FILES, "zone" + zone + ".json");
        } else if (uri.getPath().startsWith("/images/")) {
            file = new File(FILES, uri.getPath());
        }
        if (file != null && !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        if (file != null) {
            answer = Files.readAllBytes(file.toPath());
            if (file.getName().endsWith(".json")) {
                answer = new String(answer, "UTF-8").replace("$REQUEST_ID", UUID.randomUUID().toString()).getBytes("UTF-8");
            }
        }
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
