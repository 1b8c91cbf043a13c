/*
 * Stand-in for the carAid backend, which can't be had. A small working replacement written from
 * the app's own requests and parsers: JDK only (com.sun.net.httpserver), on 127.0.0.1:18089 where
 * res/values/strings.xml points. It keeps users, sessions and all that the app sends in memory and
 * answers from them; reference data comes from the files in stubs/data/, filtered by the
 * request's parameters. Each area registers its endpoints from its own *Endpoints class.
 *
 * Standalone: javac -d target/stubs stubs/server/*.java && java -cp target/stubs server.CarAidServer
 * Tests start it in-process with CarAidServer.start().
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CarAidServer {
    public static final int PORT = 18089;
    /** The folder of the data files: stubs/data under the working folder, or -Dstubs.data. */
    static final Path DATA = Paths.get(System.getProperty("stubs.data", "stubs/data"));

    /** user name to password */
    static final Map<String, String> users = new ConcurrentHashMap<>();
    /** session token to user name */
    static final Map<String, String> sessions = new ConcurrentHashMap<>();

    private static HttpServer server;

    /** Answers the XML for one request's parameters (query and form body merged). */
    public interface Endpoint {
        String answer(Map<String, String> params) throws Exception;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("carAid stand-in server on http://127.0.0.1:" + PORT + "/");
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        AccountEndpoints.register();
        TrafficEndpoints.register();
        DriveCarEndpoints.register();
        UseCarEndpoints.register();
        ExpertEndpoints.register();
        PrivilegeEndpoints.register();
        server.start();
    }

    /** Serves path with an endpoint that answers text/xml. */
    static void handle(String path, Endpoint endpoint) {
        handle(path, "text/xml; charset=UTF-8", endpoint);
    }

    /** Serves path with an endpoint whose text answer has the given content type. */
    static void handle(String path, String contentType, Endpoint endpoint) {
        server.createContext(path, exchange -> {
            try {
                send(exchange, 200, contentType,
                        endpoint.answer(params(exchange)).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", new byte[0]);
            }
        });
    }

    /** Serves path (and everything below it) with fixed bytes of the given content type. */
    static void serve(String path, String contentType, byte[] body) {
        server.createContext(path, exchange -> send(exchange, 200, contentType, body));
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The query's parameters and a form body's, decoded as UTF-8. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            parse(body.toString(StandardCharsets.ISO_8859_1), params);
        }
        return params;
    }

    private static void parse(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** The envelope that login-style parsers read: a code and a result text. */
    static String codeResult(int code, String result) {
        return xml("<code>" + code + "</code><result>" + esc(result) + "</result>");
    }

    /** A well-formed document around body, with no whitespace between elements. */
    static String xml(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + body + "</response>";
    }

    /** One element per name and value pair, in order: element("id", "1", "name", "x"). */
    static String elements(String... namesAndValues) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            out.append('<').append(namesAndValues[i]).append('>').append(esc(namesAndValues[i + 1]))
                    .append("</").append(namesAndValues[i]).append('>');
        }
        return out.toString();
    }

    /** The envelope that list-less writes answer: a result of true or false. */
    static String result(boolean ok) {
        return xml("<result>" + ok + "</result>");
    }

    /** Whether user names a registered user. */
    static boolean known(String user) {
        return user != null && users.containsKey(user);
    }

    /** A page number from 1: a missing or bad pageno gives 1. */
    static int pageNo(String pageno) {
        try {
            return Math.max(1, Integer.parseInt(pageno));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Page pageNo (from 1) of rows, size rows a page. */
    static <T> List<T> page(List<T> rows, int pageNo, int size) {
        int from = Math.min(rows.size(), (pageNo - 1) * size);
        return rows.subList(from, Math.min(rows.size(), from + size));
    }

    static String esc(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The rows of data file name: tab-separated fields, blank lines and # comments left out. */
    static List<String[]> data(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Base URL of this server, for links that the answers carry. */
    static String base() {
        return "http://127.0.0.1:" + PORT;
    }
}
