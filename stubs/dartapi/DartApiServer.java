// Stands in for the app's Dart-side HTTP API on port 7072, which TalkPlugin posts to: POST and
// DELETE /file (found films, missing files, the closing empty POST of a scan) and POST
// /blurayFile (a disc's playlists). It keeps every request it is sent (method, path, body) in
// arrival order and answers 200 with an empty body.
package dartapi;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class DartApiServer {
    public static final class Request {
        public final String method, path, body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();

    private DartApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        for (String path : new String[] {"/file", "/blurayFile"}) {
            server.createContext(path, exchange -> {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (requests) {
                    requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body));
                    requests.notifyAll();
                }
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
        }
        server.start();
    }

    /** Listens on all addresses, as the app's API does, so Network's address reaches it. */
    public static DartApiServer start(int port) throws IOException {
        return new DartApiServer(port);
    }

    /** A copy of the requests so far. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Waits up to timeoutMillis until the requests so far satisfy done, and returns them, or null on
     * timeout. Callers that must keep a looper going pass short timeouts in a loop.
     */
    public List<Request> await(Predicate<List<Request>> done, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (!done.test(requests)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
            return new ArrayList<>(requests);
        }
    }

    public void clear() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public void stop() {
        server.stop(0);
    }
}
