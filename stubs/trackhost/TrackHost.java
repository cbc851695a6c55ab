/*
 * Stand-in for the albums' real file host: a small static HTTP server on this machine that
 * serves the placeholder audio files in stubs/tracks (http://localhost:8765/<album>/<n>.wav, as
 * the album arrays in res/values name them).
 *
 * Start: java stubs/trackhost/TrackHost.java [port] [folder]
 */
package trackhost;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public final class TrackHost {
    public static final int PORT = 8765;

    private TrackHost() {
    }

    /** Serves the files below the folder on the loopback address; port 0 takes a free port. */
    public static HttpServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.getPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String type = file.getName().endsWith(".wav") ? "audio/wav" : URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File folder = new File(args.length > 1 ? args[1] : "stubs/tracks");
        start(port, folder);
        System.out.println("Serving " + folder + " on http://localhost:" + port + "/");
    }
}
