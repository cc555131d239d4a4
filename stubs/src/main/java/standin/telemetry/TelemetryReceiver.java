// Stand-in for the mod's telemetry server: an HTTP receiver on this machine that prints each
// report it gets and answers with one status, 200 unless told otherwise.
package standin.telemetry;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class TelemetryReceiver {
    /** Arguments: the port (default 8765) and the status to answer (default 200). */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        int status = args.length > 1 ? Integer.parseInt(args[1]) : 200;
        HttpServer server = start(port, status, System.out);
        System.out.println("Telemetry receiver on http://localhost:" + server.getAddress().getPort() + "/ answers " + status);
    }

    public static HttpServer start(int port, int status, PrintStream out) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            out.println("Received " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + ": " + body);
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
