// Stand-in for the lottery results server, which cannot be reached from here. It keeps the draws in
// data files (stubs/data/<path>.txt, one line per draw in the wire format the app's tasks parse:
// "yyyyMMdd,numbers…<TAB>prize table") and answers each path with the draws newer than the
// request's "from" date, oldest first. Lines starting with "#" (#MESSAGE, #DELETE) are always sent.
// Requests without "from" (the jackpot paths amjp, apjp) get their file whole. The app reaches it
// through the JVM's http.proxyHost / http.proxyPort settings; start() sets them.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ResultsServer {
    public static final File DEFAULT_DATA = new File("stubs/data");

    public final HttpServer server;
    public final File dataDir;

    public ResultsServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            String query = exchange.getRequestURI().getQuery();
            File file = new File(dataDir, path + ".txt");
            byte[] body;
            int status = 200;
            if (path.contains("/") || !file.isFile()) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else {
                body = answer(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8), param(query, "from"))
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Starts a server on 127.0.0.1 and points the JVM's HTTP proxy settings at it. */
    public static ResultsServer start(File dataDir) throws IOException {
        ResultsServer results = new ResultsServer(dataDir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(results.server.getAddress().getPort()));
        return results;
    }

    public void stop() {
        server.stop(0);
    }

    /** The "#" lines, then the draws dated after from; a request without from gets the file whole. */
    public static String answer(List<String> lines, String from) {
        if (from == null) {
            return String.join("\n", lines) + "\n";
        }
        List<String> draws = new ArrayList<>();
        StringBuilder body = new StringBuilder();
        for (String line : lines) {
            if (line.startsWith("#")) {
                body.append(line).append('\n');
            } else if (line.trim().length() > 0 && line.substring(0, 8).compareTo(from) > 0) {
                draws.add(line);
            }
        }
        Collections.sort(draws);
        for (String draw : draws) {
            body.append(draw).append('\n');
        }
        return body.toString();
    }

    public static String param(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        ResultsServer results = new ResultsServer(args.length > 0 ? new File(args[0]) : DEFAULT_DATA);
        System.out.println("results server on 127.0.0.1:" + results.server.getAddress().getPort());
    }
}
