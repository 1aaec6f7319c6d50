package com.gardetec.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the game's server: the JDK's HttpServer on the loopback port and path of server_url,
 * keeping each registration id (the form field regId) posted to it.
 */
public class GameServer {
    public final List<String> ids = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public GameServer(String url) throws IOException {
        URI uri = URI.create(url);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
        server.createContext(uri.getPath(), exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : form.split("&"))
                if (field.startsWith("regId="))
                    ids.add(URLDecoder.decode(field.substring(6), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
