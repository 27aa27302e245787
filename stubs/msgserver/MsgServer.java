/*
 * An in-memory HTTP server built on com.sun.net.httpserver. It answers every path with a JSON body
 * of code, msg and data, and sends that code as the HTTP status. The token path checks the
 * client-id and client-secret headers and the scope and grant_type query values, then issues a
 * random token that expires after the configured lifetime. Every other path needs an unexpired
 * token in the Authorization header. After that, an upload is parsed as multipart, and a message
 * is checked for its required fields and for a known mediaId. The server then stores the message
 * and prints it to stdout, and a batch mail becomes one stored message per address.
 */
package msgserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in of the message push service, for the tests and the example: it registers one client,
 * issues client-credentials tokens, stores attachments, messages and notices in memory, and prints
 * each message it would have delivered to stdout.
 */
public class MsgServer {
    private static final Map<String, String[]> REQUIRED_FIELDS = new HashMap<>(10);
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");

    static {
        REQUIRED_FIELDS.put("/msg/sms/sendSmsMsg", new String[]{"phones", "content"});
        REQUIRED_FIELDS.put("/msg/mp/sendMpMsg", new String[]{"toUsers", "content"});
        REQUIRED_FIELDS.put("/msg/appIm/send/text", new String[]{"toUsers", "content"});
        REQUIRED_FIELDS.put("/msg/appIm/send/article", new String[]{"toUsers", "title", "url"});
        REQUIRED_FIELDS.put("/msg/appIm/send/img", new String[]{"toUsers", "mediaId"});
        REQUIRED_FIELDS.put("/msg/appIm/send/file", new String[]{"toUsers", "mediaId"});
        REQUIRED_FIELDS.put("/msg/appPushInfo/add", new String[]{"toUsers", "title", "content"});
        REQUIRED_FIELDS.put("/msg/msgMail/send", new String[]{"to", "subject", "content"});
        REQUIRED_FIELDS.put("/msg/msgMail/bathsend", new String[]{"to", "subject", "content"});
        REQUIRED_FIELDS.put("/msg/notice/send/insertOrUpdate", new String[]{"title", "content"});
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String scope;
    private final long tokenLifetimeSeconds;
    private final AtomicLong lastId = new AtomicLong();
    // Issued token -> its expiry in epoch milliseconds; tokens are never removed.
    private final Map<String, Long> tokens = new ConcurrentHashMap<>(16);
    private final Map<String, String> attachmentNames = new ConcurrentHashMap<>(16);
    private final Map<String, JSONObject> messages = new ConcurrentHashMap<>(16);
    private final Map<String, JSONObject> notices = new ConcurrentHashMap<>(16);

    public MsgServer(int port, String clientId, String clientSecret, String scope, long tokenLifetimeSeconds) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.scope = scope;
        this.tokenLifetimeSeconds = tokenLifetimeSeconds;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        MsgServer msgServer = fromSettings();
        msgServer.start();
        System.out.println("Message push stand-in listening on port " + msgServer.server.getAddress().getPort());
    }

    /** Listens on the port of msg_push.setting and registers its client, tokens living 7200 seconds. */
    public static MsgServer fromSettings() throws IOException {
        Properties settings = settings();
        return new MsgServer(URI.create(settings.getProperty("server")).getPort(), settings.getProperty("clientId"),
                settings.getProperty("clientSecret"), settings.getProperty("scope"), 7200);
    }

    public static Properties settings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = MsgServer.class.getResourceAsStream("/msg_push.setting")) {
            settings.load(in);
        }
        return settings;
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int issuedTokens() {
        return tokens.size();
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            reply = answer(exchange, exchange.getRequestURI().getPath(), readAll(exchange.getRequestBody()));
        } catch (RuntimeException e) {
            reply = reply(400, "bad request: " + e.getMessage());
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(reply.getIntValue("code"), body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(HttpExchange exchange, String path, byte[] body) {
        if ("/oauth2/client_token".equals(path)) {
            return issueToken(exchange);
        }
        Long expiry = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
        if (expiry == null || System.currentTimeMillis() >= expiry) {
            return reply(401, "invalid or expired token");
        }
        if ("/msg/app/access/getAppService".equals(path)) {
            JSONObject registration = new JSONObject();
            registration.put("clientId", clientId);
            registration.put("scope", scope);
            return success(registration);
        }
        if ("/msg/attachment/uploadfilewithdrag".equals(path)) {
            return upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        }
        String[] required = REQUIRED_FIELDS.get(path);
        if (required == null) {
            return reply(404, "no such path: " + path);
        }
        JSONObject message = JSONObject.parseObject(new String(body, StandardCharsets.UTF_8));
        for (String field : required) {
            Object value = message.get(field);
            if (value == null || value.toString().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty()) {
                return reply(400, field + " is required");
            }
        }
        String mediaId = message.getString("mediaId");
        if (mediaId != null && !attachmentNames.containsKey(mediaId)) {
            return reply(400, "no attachment " + mediaId);
        }
        if ("/msg/notice/send/insertOrUpdate".equals(path)) {
            return saveNotice(message);
        }
        if ("/msg/msgMail/bathsend".equals(path)) {
            JSONArray ids = new JSONArray();
            for (Object address : message.getJSONArray("to")) {
                JSONObject mail = (JSONObject) message.clone();
                mail.put("to", new JSONArray().fluentAdd(address));
                ids.add(deliver(path, mail));
            }
            return success(ids);
        }
        JSONObject data = new JSONObject();
        data.put("id", deliver(path, message));
        return success(data);
    }

    private JSONObject issueToken(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>(2);
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        if (!clientId.equals(exchange.getRequestHeaders().getFirst("client-id"))
                || !clientSecret.equals(exchange.getRequestHeaders().getFirst("client-secret"))
                || !scope.equals(query.get("scope")) || !"client_credentials".equals(query.get("grant_type"))) {
            return reply(401, "invalid client, secret, scope or grant type");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, System.currentTimeMillis() + tokenLifetimeSeconds * 1000);
        JSONObject data = new JSONObject();
        data.put("client-token", token);
        data.put("expires-in", tokenLifetimeSeconds);
        return success(data);
    }

    private JSONObject upload(String contentType, byte[] body) {
        int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (boundaryAt < 0) {
            return reply(400, "multipart/form-data expected");
        }
        String delimiter = "--" + contentType.substring(boundaryAt + "boundary=".length()).split(";")[0].replace("\"", "");
        // ISO-8859-1 keeps one char per byte, so the part's length is the file's size.
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0 || !part.substring(0, headersEnd).contains("; name=\"file\"")) {
                continue;
            }
            Matcher fileName = FILE_NAME.matcher(part.substring(0, headersEnd));
            String name = fileName.find() ? new String(fileName.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : "file";
            String id = nextId();
            attachmentNames.put(id, name);
            JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("name", name);
            // The part ends with the CRLF that comes before the next delimiter.
            data.put("size", part.length() - headersEnd - 4 - 2);
            return success(data);
        }
        return reply(400, "part \"file\" is required");
    }

    private JSONObject saveNotice(JSONObject notice) {
        String id = notice.getString("id");
        if (id == null || id.isEmpty()) {
            id = nextId();
            notice.put("id", id);
        } else if (!notices.containsKey(id)) {
            return reply(404, "no notice " + id);
        }
        notices.put(id, notice);
        JSONObject data = new JSONObject();
        data.put("id", id);
        return success(data);
    }

    /** Stores the message and prints what would have been delivered. */
    private String deliver(String path, JSONObject message) {
        String id = nextId();
        messages.put(id, message);
        Object recipients = message.containsKey("phones") ? message.get("phones")
                : message.containsKey("to") ? message.get("to") : message.get("toUsers");
        StringBuilder text = new StringBuilder();
        for (String field : new String[]{"subject", "title", "content", "url", "mediaId"}) {
            if (message.containsKey(field)) {
                text.append(text.length() == 0 ? "" : " | ").append(message.getString(field));
            }
        }
        System.out.println(path + " #" + id + " to " + recipients + ": " + text);
        return id;
    }

    private String nextId() {
        return String.valueOf(lastId.incrementAndGet());
    }

    private static JSONObject success(Object data) {
        JSONObject reply = reply(200, "success");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject reply(int code, String msg) {
        JSONObject reply = new JSONObject();
        reply.put("code", code);
        reply.put("msg", msg);
        return reply;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
