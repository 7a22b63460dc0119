/*
 * Stand-in for the crash upload server, which can't be had here: a JDK HttpServer on loopback
 * that keeps each POST it gets (headers and body) and answers 200. Run on its own with a port and
 * a folder, it also writes each POST there as a file: its headers, a blank line, its body.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CrashServer {
    /** One POST as the server received it. */
    public static final class Upload {
        public final Headers headers;
        public final String body;

        Upload(final Headers headers, final String body) {
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer mServer;
    private final File mFolder;
    private final List<Upload> mUploads = new ArrayList<Upload>();

    /** Port 0 takes a free port; a null folder keeps the uploads in memory only. */
    public CrashServer(final int port, final File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public synchronized List<Upload> getUploads() {
        return new ArrayList<Upload>(mUploads);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        final Upload upload = new Upload(exchange.getRequestHeaders(), body);
        synchronized (this) {
            mUploads.add(upload);
            if (mFolder != null) {
                save(upload, new File(mFolder, "upload-" + mUploads.size() + ".txt"));
            }
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static void save(final Upload upload, final File file) throws IOException {
        final StringBuilder text = new StringBuilder();
        for (final Map.Entry<String, List<String>> header : upload.headers.entrySet()) {
            text.append(header.getKey()).append(": ").append(String.join(", ", header.getValue())).append('\n');
        }
        text.append('\n').append(upload.body);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Arguments: port, folder. */
    public static void main(final String[] args) throws IOException {
        final File folder = new File(args[1]);
        folder.mkdirs();
        final CrashServer server = new CrashServer(Integer.parseInt(args[0]), folder);
        System.out.println("Crash server listening on " + server.getUrl() + ", writing uploads to " + folder);
    }
}
