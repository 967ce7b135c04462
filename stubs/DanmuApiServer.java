// Stand-in for the danmu API (DANMU_API in DanmuActivity), a server that can't be had here. It takes the
// app's form POST at /danmu_api.aspx on 127.0.0.1: action=push keeps the message, prints it as one line
// and answers 200 with how many messages it holds; any other action is answered 400.
// Start: java stubs/DanmuApiServer.java [port]   (8088 when no port is given)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DanmuApiServer {
    private static final List<Map<String, String>> messages = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/danmu_api.aspx", DanmuApiServer::handle);
        server.start();
        System.out.println("danmu API stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/danmu_api.aspx");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        int status = 400;
        String answer = "unknown action";
        if ("POST".equals(exchange.getRequestMethod()) && "push".equals(form.get("action"))) {
            synchronized (messages) {
                messages.add(form);
                answer = String.valueOf(messages.size());
            }
            status = 200;
            System.out.println("[" + form.get("platform") + " " + form.get("user_id") + " " + form.get("live_room_url") + "] "
                    + form.get("msg_type") + " " + form.get("username") + ": " + form.get("content"));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
