// Stand-in for the app's backend: the HTTP server (JDK HttpServer), request decoding, envelope and token check.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Server {

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** An error answered as {"code":code,"msg":msg,"data":null}. */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** A response written as it is, without the envelope around it. */
    static final class Whole {
        final Map<String, Object> body;

        Whole(Map<String, Object> body) {
            this.body = body;
        }
    }

    /** One decoded request: query, body fields (JSON, form or multipart text), uploaded files, the user. */
    static final class Req {
        final Store st;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, Object> body = new LinkedHashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String base;
        Store.User user;

        Req(Store st, String path) {
            this.st = st;
            this.path = path;
        }

        String s(String key) {
            Object v = body.containsKey(key) ? body.get(key) : query.get(key);
            return Json.str(v);
        }

        String url(String path) {
            return path == null || path.isEmpty() || path.startsWith("http") ? path : base + path;
        }

        int page() {
            return Math.max(1, Json.num(query.get("current"), 1));
        }

        int size() {
            return Math.max(1, Json.num(query.get("size"), 20));
        }
    }

    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("api/auth/captcha",
            "api-uaa/oauth/mobile/token", "api-uaa/oauth/user/token", "api/user/password/sms",
            "api/user/password/reset", "api/system/dict", "api/system/version", "api/ocr/idcard"));

    private final HttpServer http;
    private final Store store;
    private final Map<String, Handler> routes = new HashMap<>();

    private Server(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
    }

    public static void main(String[] args) throws Exception {
        Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.port());
    }

    public static Server start(int port) throws IOException {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Server server = new Server(http, new Store());
        Account.register(server);
        Info.register(server);
        Practice.register(server);
        Video.register(server);
        Teaching.register(server);
        http.createContext("/", server::serve);
        http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public Store store() {
        return store;
    }

    void on(String path, Handler handler) {
        routes.put(path, handler);
    }

    static Fail fail(int code, String msg) {
        return new Fail(code, msg);
    }

    static Map<String, Object> page(List<?> all, Req r) {
        int size = r.size(), current = r.page(), from = Math.min(all.size(), (current - 1) * size);
        return Json.obj("records", all.subList(from, Math.min(all.size(), from + size)), "total", all.size(),
                "size", size, "current", current, "pages", (all.size() + size - 1) / size);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            if (path.startsWith("files/")) {
                byte[] data = store.files.get(path.substring(6));
                send(ex, data == null ? 404 : 200, Store.type(path), data == null ? new byte[0] : data);
                return;
            }
            if (path.startsWith("protocol/")) {
                send(ex, 200, "text/html; charset=utf-8", Info.FAQ.getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, Object> out;
            synchronized (store) {
                out = answer(ex, path);
            }
            send(ex, 200, "application/json; charset=utf-8", Json.write(out).getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    Json.write(Json.obj("code", 500, "msg", "服务器异常", "data", null)).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> answer(HttpExchange ex, String path) throws Exception {
        Handler handler = routes.get(path);
        if (handler == null) {
            return Json.obj("code", 404, "msg", "Not Found: /" + path, "data", null);
        }
        Req r = new Req(store, path);
        String host = ex.getRequestHeaders().getFirst("Host");
        r.base = "http://" + (host == null ? "127.0.0.1:" + port() : host) + "/";
        form(ex.getRequestURI().getRawQuery(), r.query);
        decodeBody(ex, r);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.trim().replaceAll("^.*\\s+", "");
        r.user = store.users.get(store.tokens.get(token));
        if (r.user == null && !OPEN.contains(path)) {
            return Json.obj("code", 401, "msg", "Invalid access token: " + token, "data", null);
        }
        try {
            Object data = handler.handle(r);
            if (data instanceof Whole) {
                return ((Whole) data).body;
            }
            return Json.obj("code", 200, "msg", "success", "data", data);
        } catch (Fail f) {
            return Json.obj("code", f.code, "msg", f.getMessage(), "data", null);
        }
    }

    private static void decodeBody(HttpExchange ex, Req r) throws IOException {
        byte[] raw = read(ex.getRequestBody());
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), type = header.toLowerCase();
        if (type.startsWith("multipart/")) {
            multipart(raw, header.substring(type.indexOf("boundary=") + 9).replace("\"", "").replaceAll(";.*$", "").trim(), r);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> fields = new HashMap<>();
            form(new String(raw, StandardCharsets.UTF_8), fields);
            r.body.putAll(fields);
        } else if (raw.length > 0) {
            Object json = Json.parse(new String(raw, StandardCharsets.UTF_8));
            if (json instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet()) {
                    r.body.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
        }
    }

    private static void form(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static void multipart(byte[] raw, String boundary, Req r) {
        String text = new String(raw, StandardCharsets.ISO_8859_1);
        String mark = "--" + boundary;
        int at = text.indexOf(mark);
        while (at >= 0) {
            int headStart = at + mark.length() + 2, headEnd = text.indexOf("\r\n\r\n", headStart);
            int next = text.indexOf("\r\n" + mark, headEnd < 0 ? headStart : headEnd);
            if (headEnd < 0 || next < 0) {
                return;
            }
            String head = text.substring(headStart, headEnd);
            byte[] content = Arrays.copyOfRange(raw, headEnd + 4, next);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (fileName != null) {
                r.files.put(name, content);
                r.fileNames.put(name, fileName);
            } else if (name != null) {
                r.body.put(name, new String(content, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
