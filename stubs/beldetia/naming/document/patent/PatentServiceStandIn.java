/*
 * Stand-in that replaces the remote patent publication service (the published-data REST service
 * that PatentFetcher calls) for local runs and tests. It serves stored texts on the loopback
 * address only.
 */
package beldetia.naming.document.patent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers GET {@code .../publication/epodoc/{number}/description} and
 * {@code .../publication/epodoc/{number}/claims} with FOLDER/{number}/description.txt and
 * FOLDER/{number}/claims.txt (UTF-8, text/plain), and 404 for anything else.
 * <p>
 * Point PatentFetcher at it with {@code -Dbeldetia.patent.service=} the address that
 * {@link #getBaseAddress()} returns (main prints it).
 */
public class PatentServiceStandIn {

    private static final Pattern REQUEST = Pattern.compile(".*/publication/epodoc/([A-Za-z0-9]+)/(description|claims)");

    private final HttpServer server;
    private final File folder;

    private PatentServiceStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
    }

    /**
     * Starts serving the texts in folder.
     *
     * @param port the port, 0 for any free port
     * @param folder holds a subfolder per number with description.txt and claims.txt
     */
    static PatentServiceStandIn start(int port, File folder) throws IOException {
        PatentServiceStandIn s = new PatentServiceStandIn(port, folder);
        s.server.start();
        return s;
    }

    int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the value for the system property beldetia.patent.service
     */
    String getBaseAddress() {
        return "http://" + InetAddress.getLoopbackAddress().getHostName() + ":" + getPort() + "/published-data";
    }

    void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            File file = null;
            Matcher m = REQUEST.matcher(exchange.getRequestURI().getPath());
            if ("GET".equals(exchange.getRequestMethod()) && m.matches()) {
                file = new File(new File(folder, m.group(1)), m.group(2) + ".txt");
            }
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(200, file.length());
            OutputStream os = exchange.getResponseBody();
            InputStream is = new FileInputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    os.write(buf, 0, n);
                }
            } finally {
                is.close();
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * Usage: PatentServiceStandIn PORT FOLDER (PORT 0 picks a free port). Runs until killed.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("java " + PatentServiceStandIn.class.getName() + " PORT FOLDER");
            System.exit(1);
        }
        PatentServiceStandIn s = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("-Dbeldetia.patent.service=" + s.getBaseAddress());
    }
}
