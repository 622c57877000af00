// Stand-in for the game's server, which can't be had here: it keeps its accounts in memory and answers
// the app's calls under /app/user/ on 127.0.0.1. Start: java stubs/GameServer.java [port] (8080 by default).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");
    static final DateTimeFormatter BIRTH = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    final Set<String> openIds = ConcurrentHashMap.newKeySet();
    final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> openId
    final Map<String, LocalDate> births = new ConcurrentHashMap<>(); // openId -> birth date of its real-name record
    final HttpServer server;

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/user/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("game server stand-in on http://127.0.0.1:" + server.port());
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> body = new HashMap<>();
        Matcher m = FIELD.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        while (m.find()) {
            body.put(m.group(1), m.group(2));
        }
        String path = exchange.getRequestURI().getPath().substring("/app/user/".length());
        String openId = body.get("openId");
        if (path.equals("register")) {
            send(exchange, 200, openIds.add(openId) ? "" : "该账号已注册");
        } else if (path.equals("login")) {
            if (!openIds.contains(openId)) {
                send(exchange, 200, "账号或密码错误");
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, openId);
            send(exchange, 200, "", "\"token\":\"" + token + "\"");
        } else {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (user == null) {
                send(exchange, 401, "请重新登录");
            } else if (path.equals("submit-fcm")) {
                String id = body.getOrDefault("id", "");
                try {
                    births.put(user, LocalDate.parse(id.length() == 18 ? id.substring(6, 14) : "", BIRTH));
                    send(exchange, 200, "");
                } catch (DateTimeParseException e) {
                    send(exchange, 200, "身份证号无效");
                }
            } else if (path.equals("info")) {
                LocalDate birth = births.get(user);
                boolean adult = birth != null && !birth.plusYears(18).isAfter(LocalDate.now());
                send(exchange, 200, "", "\"hasFcm\":" + (birth == null ? 0 : 1) + ",\"isYoung\":" + (adult ? 0 : 1));
            } else {
                send(exchange, 404, "not found");
            }
        }
    }

    // An empty message is success (code 0); any other is a refusal (code 1).
    static void send(HttpExchange exchange, int status, String message, String... fields) throws IOException {
        StringBuilder json = new StringBuilder("{\"code\":" + (message.isEmpty() ? 0 : 1) + ",\"message\":\"" + message + "\"");
        for (String field : fields) {
            json.append(',').append(field);
        }
        byte[] bytes = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
