/*
 * Stand-in for the app's update server, which answers the latest version name on GET /version
 * (the url in R.string.update_url). It serves this machine only (localhost). Run it by hand with
 * `java stubs/updateserver/UpdateServer.java [port] [version]` (defaults 8765 and 1.1), or start it
 * from a test with UpdateServer.start(0, "2.0") and read the port it got.
 */
package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {

    public static HttpServer start(int port, String latestVersion) throws IOException {
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/version", exchange -> {
            byte[] body = (latestVersion + "\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
            args.length > 1 ? args[1] : "1.1");
        System.out.println("update server on http://localhost:" + server.getAddress().getPort()
            + "/version");
    }
}
