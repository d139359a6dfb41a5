// Stand-in for the app's backend server, which can't be had: it serves the SOAP operations that the
// app posts to https://app-server.example//Quote_server.php and https://quotes.example//Quote_server.php
// (stubs/hosts maps both to 127.0.0.1), keeping everything in memory, and serves the pictures.
// Users come from stubs/users.txt: id, password, nickname, friends (comma separated). Its TLS key
// and certificate for both hosts are in target/stub.p12, which build-android.sh makes.
// Run: java stubs/QuoteServer.java   (listens on 127.0.0.1:443)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class QuoteServer {
    record User(String password, String nickname, Set<String> friends) {}

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, String> sessions = new ConcurrentHashMap<>(); // session id -> user id
    static final List<Map<String, Object>> quotes = new ArrayList<>(); // newest first
    static final Map<String, byte[]> pictures = new ConcurrentHashMap<>(); // path -> bytes
    static final String HOST = "app-server.example";

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of("stubs/users.txt"))) {
            String[] f = line.trim().split("\\s+");
            users.put(f[0], new User(f[1], f[2], f.length > 3 ? Set.of(f[3].split(",")) : Set.of()));
        }
        pictures.put("/avatar.png", Files.readAllBytes(Path.of("stubs/avatar.png")));
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(Files.newInputStream(Path.of("target/stub.p12")), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/Quote_server.php")) {
                soap(exchange);
                return;
            }
            byte[] picture = pictures.get(path);
            send(exchange, picture == null ? 404 : 200, "image/*", picture == null ? new byte[0] : picture);
        });
        server.start();
        System.out.println("QuoteServer listening on 127.0.0.1:443");
    }

    static void soap(HttpExchange exchange) throws IOException {
        String answer;
        String operation = "";
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element body = (Element) factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS("*", "Body").item(0);
            Map<String, String> p = new HashMap<>();
            Element op = null;
            for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e) op = e;
            }
            operation = op.getLocalName();
            for (Node n = op.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element e) p.put(e.getLocalName(), e.getTextContent());
            }
            answer = answer(exchange, operation, p);
        } catch (Exception e) {
            e.printStackTrace();
            answer = "-1";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="
                + "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body><" + operation + "Response><return>"
                + answer.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</return></" + operation + "Response></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        send(exchange, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    static String answer(HttpExchange exchange, String operation, Map<String, String> p) {
        String user_id = p.get("user_id");
        if (operation.equals("login")) {
            User user = users.get(user_id);
            if (user == null || !user.password().equals(p.get("password"))) return "-1";
            String session = UUID.randomUUID().toString();
            sessions.put(session, user_id);
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
            return user.nickname();
        }
        if (operation.equals("addQuote")) {
            // quotes.example never receives the session cookie, which app-server.example set.
            return addQuote(p);
        }
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (sessions.keySet().stream().noneMatch(s -> cookie.contains("PHPSESSID=" + s))) return "-3";
        synchronized (quotes) {
            switch (operation) {
                case "querySquareQuotes":
                    return page(p, q -> q.get("quote_public").equals("1"));
                case "queryFriendQuotes":
                    Set<String> friends = users.get(user_id).friends();
                    return page(p, q -> q.get("quote_public").equals("1") && friends.contains(q.get("quote_ownerID")));
                case "queryMyGroupQuotes":
                    String group = p.getOrDefault("quote_group", "");
                    return page(p, q -> q.get("quote_ownerID").equals(user_id)
                            && (group.isEmpty() || q.get("quote_remark").equals(group)));
                case "likeQuotes":
                    for (Map<String, Object> q : quotes) {
                        @SuppressWarnings("unchecked")
                        List<String> likers = (List<String>) q.get("quote_likeNames");
                        if (((Map<?, ?>) q.get("_id")).get("$id").equals(p.get("quote_id")) && !likers.contains(user_id)) {
                            likers.add(user_id);
                            q.put("quote_likeCount", likers.size());
                        }
                    }
                    return "1";
                default:
                    return "-1";
            }
        }
    }

    static String addQuote(Map<String, String> p) {
        String id = UUID.randomUUID().toString().replace("-", "");
        pictures.put("/quotes/" + id + ".jpg", Base64.getMimeDecoder().decode(p.get("quote_img")));
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("_id", Map.of("$id", id));
        q.put("quote_ownerID", p.get("user_id"));
        q.put("quote_title", p.get("quote_title"));
        q.put("quote_signature", p.get("quote_signature"));
        q.put("quote_detailURL", p.get("quote_detailURL"));
        q.put("quote_remark", p.get("quote_remark"));
        q.put("quote_public", p.get("quote_public"));
        q.put("quote_likeCount", 0);
        q.put("quote_likeNames", new ArrayList<String>());
        q.put("quote_img", HOST + "/quotes/" + id + ".jpg");
        q.put("user_pic", HOST + "/avatar.png");
        q.put("quote_time", System.currentTimeMillis() / 1000);
        synchronized (quotes) {
            quotes.add(0, q);
        }
        return "1";
    }

    // 每页 10 条：quote_time 不晚于 time 的最新几条
    static String page(Map<String, String> p, Predicate<Map<String, Object>> filter) {
        long time = Long.parseLong(p.get("time"));
        List<Map<String, Object>> page = quotes.stream().filter(q -> (long) q.get("quote_time") <= time)
                .filter(filter).limit(10).collect(Collectors.toList());
        return page.isEmpty() ? "0" : json(page);
    }

    static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            return map.entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof Collection<?> list) {
            return list.stream().map(QuoteServer::json).collect(Collectors.joining(",", "[", "]"));
        }
        if (value instanceof Number) return value.toString();
        StringBuilder s = new StringBuilder("\"");
        for (char c : value.toString().toCharArray()) {
            s.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return s.append('"').toString();
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
