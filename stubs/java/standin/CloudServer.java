/*
 * Stand-in for the cloud server: the "<serverURL><name>.php" API the app POSTs to, plus the static
 * web pages under /policy/, /notice/ and /faq/. Plain JDK 8 (com.sun.net.httpserver, javax.crypto),
 * bound to 127.0.0.1 only. Requests carry form fields; every field except get_key.php's is
 * "p" = Utils.encrypt("a=1&b=2", key) (AES/CBC/PKCS5Padding, key = UTF-8 bytes of the key string,
 * IV = its first 16 bytes, standard Base64). Answers are JSON with "rcode" ("0" = success).
 * The data it keeps (devices, handed-out keys, and what the *Api endpoint classes add) lives in named tables
 * of string records, optionally saved to a JSON file.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CloudServer {
    public static final int DEFAULT_PORT = 18480;
    /** The native encryptKey() default; system property necon.encrypt.key overrides it. */
    public static final String DEFAULT_KEY = "NeconStandInKey0123456789abcdefX";

    /** One endpoint: gets the request's fields (p already decoded into them), returns JSON text. */
    public interface Handler {
        String handle(Map<String, String> fields) throws Exception;
    }

    private final Map<String, Handler> handlers = new HashMap<String, Handler>();
    private final Map<String, List<Map<String, String>>> tables = new LinkedHashMap<String, List<Map<String, String>>>();
    private final SecureRandom random = new SecureRandom();
    private final File dataFile;
    private HttpServer server;

    public CloudServer(File dataFile) {
        this.dataFile = dataFile;
        handlers.put("get_key", this::getKey);
        handlers.put("reset_device", this::resetDevice);
        SensorApi.register(this);
        AccountApi.register(this);
        ScheduleApi.register(this);
        StationApi.register(this);
        SpeechApi.register(this);
        DvrApi.register(this);
        LampApi.register(this);
        SettingApi.register(this);
        HomeApi.register(this);
        RemoconApi.register(this);
        CameraApi.register(this);
        AthomeApi.register(this);
        WidgetApi.register(this);
        load();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("necon.server.port", DEFAULT_PORT);
        String data = System.getProperty("necon.server.data");
        CloudServer s = start(port, data == null ? null : new File(data));
        System.out.println("CloudServer listening on http://127.0.0.1:" + s.port() + "/");
    }

    public static CloudServer start(int port) throws IOException {
        return start(port, null);
    }

    public static CloudServer start(int port, File dataFile) throws IOException {
        CloudServer s = new CloudServer(dataFile);
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.createContext("/", s::serve);
        s.server.start();
        return s;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Adds or replaces the endpoint "<name>.php". */
    public void on(String name, Handler h) {
        synchronized (this) { handlers.put(name, h); }
    }

    // ---- endpoints ----

    /** Answers so that loopDecode(decodeToBase64(return_data), rkeyPlain, return_value) gives the key. */
    private String getKey(Map<String, String> f) {
        String rkey;
        try {
            rkey = new String(Base64.getMimeDecoder().decode(nz(f.get("rkey"))), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return err("1", "bad rkey");
        }
        // checkLength calls rkey.charAt(loc): with an empty rkey every return_value throws in the app.
        if (rkey.isEmpty()) return err("1", "empty rkey");
        String key = randomKey(32);
        int rv = random.nextInt(rkey.length());
        int n = rkey.charAt(rv) % rkey.length() + 2;   // one decode in the app + (n - 1) in loopDecode
        String data = key;
        for (int i = 0; i < n; i++) data = b64(data.getBytes(StandardCharsets.UTF_8));
        insert("keys", rec("key", key, "time", now()));
        return json(obj("rcode", "0", "return_data", data, "return_value", rv));
    }

    private String resetDevice(Map<String, String> f) {
        String id = nz(f.get("device_id"));
        Map<String, String> d = find("devices", "device_id", id);
        if (d == null) d = insert("devices", rec("device_id", id));
        synchronized (this) { d.put("reset_time", now()); }
        save();
        return ok();
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.matches("/(policy|notice|faq)(/.*|\\.php)")) {
                String p = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                reply(ex, 200, "text/html", "<html><head><title>" + p + "</title></head><body><h1>" + p + "</h1></body></html>");
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            Handler h;
            synchronized (this) { h = name.endsWith(".php") ? handlers.get(name.substring(0, name.length() - 4)) : null; }
            if (h == null) {
                reply(ex, 404, "text/plain", "not found: " + path);
                return;
            }
            Map<String, String> fields = parseForm(ex.getRequestURI().getRawQuery());
            fields.putAll(parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            String answer = null;
            if (fields.containsKey("p")) {
                String p = fields.remove("p");
                for (String key : candidateKeys()) {
                    String plain = decrypt(p, key);
                    if (plain != null) {
                        fields.putAll(parseQuery(plain));
                        fields.put("_key", key);   // the key the request used, for answers that encrypt
                        break;
                    }
                }
                if (!fields.containsKey("_key")) answer = err("1", "cannot decrypt p");
            }
            if (Boolean.getBoolean("necon.server.log")) System.err.println("CloudServer " + name + " " + fields);
            if (answer == null) answer = h.handle(fields);
            reply(ex, 200, answer.startsWith("<") ? "text/html" : "application/json", answer);   // pages start with "<"
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        OutputStream os = ex.getResponseBody();
        os.write(b);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Form body or URL query: split on '&', then on the first '=', URL-decoded. */
    public static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> m = parseQuery(s);
        Map<String, String> r = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : m.entrySet()) {
            r.put(URLDecoder.decode(e.getKey(), "UTF-8"), URLDecoder.decode(e.getValue(), "UTF-8"));
        }
        return r;
    }

    /** The decrypted query "a=1&b=2": split on '&', then on the first '='; values are not encoded. */
    public static Map<String, String> parseQuery(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String part : s.split("&")) {
            int i = part.indexOf('=');
            if (i < 0) m.put(part, "");
            else m.put(part.substring(0, i), part.substring(i + 1));
        }
        return m;
    }

    // ---- cipher (the contract Utils.encrypt matches) ----

    /** Handed-out keys, newest first, then the native key. */
    private List<String> candidateKeys() {
        List<String> keys = new ArrayList<String>();
        List<Map<String, String>> handed = table("keys");
        synchronized (this) {
            for (int i = handed.size() - 1; i >= 0; i--) keys.add(handed.get(i).get("key"));
        }
        keys.add(System.getProperty("necon.encrypt.key", DEFAULT_KEY));
        return keys;
    }

    private static Cipher cipher(int mode, String key) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(Arrays.copyOf(k, 16)));
        return c;
    }

    public static String encrypt(String plain, String key) {
        try {
            return b64(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Returns null when the text does not decrypt with this key to valid UTF-8. */
    public static String decrypt(String b64, String key) {
        try {
            byte[] b = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(b64));
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String b64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    private String randomKey(int len) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- data store: named tables of string records ----

    public synchronized List<Map<String, String>> table(String name) {
        List<Map<String, String>> t = tables.get(name);
        if (t == null) tables.put(name, t = new ArrayList<Map<String, String>>());
        return t;
    }

    /** Adds the record (an "id" one above the table's highest is set when it has none) and saves. */
    public synchronized Map<String, String> insert(String table, Map<String, String> r) {
        if (!r.containsKey("id")) {
            int max = 0;
            for (Map<String, String> x : table(table)) {
                try { max = Math.max(max, Integer.parseInt(x.get("id"))); } catch (NumberFormatException e) { /* not numeric */ }
            }
            r.put("id", String.valueOf(max + 1));
        }
        table(table).add(r);
        save();
        return r;
    }

    public synchronized List<Map<String, String>> findAll(String table, String field, String value) {
        List<Map<String, String>> r = new ArrayList<Map<String, String>>();
        for (Map<String, String> x : table(table)) if (value.equals(x.get(field))) r.add(x);
        return r;
    }

    public synchronized Map<String, String> find(String table, String field, String value) {
        List<Map<String, String>> r = findAll(table, field, value);
        return r.isEmpty() ? null : r.get(0);
    }

    /** Removes every record whose field equals value; returns how many. */
    public synchronized int remove(String table, String field, String value) {
        List<Map<String, String>> r = findAll(table, field, value);
        table(table).removeAll(r);
        save();
        return r.size();
    }

    /** Writes all tables to the data file, if there is one. Call after changing records in place. */
    public synchronized void save() {
        if (dataFile == null) return;
        try {
            Files.write(dataFile.toPath(), json(tables).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void load() {
        if (dataFile == null || !dataFile.isFile()) return;
        try {
            String s = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
            Map<String, Object> m = (Map<String, Object>) new JsonReader(s).value();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                for (Object r : (List<Object>) e.getValue()) table(e.getKey()).add((Map<String, String>) r);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- JSON ----

    public static Map<String, String> rec(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    public static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    public static String ok() {
        return "{\"rcode\":\"0\"}";
    }

    public static String err(String rcode, String msg) {
        return json(obj("rcode", rcode, "msg", msg));
    }

    /** Maps become objects, collections and arrays become arrays, numbers and booleans stay bare, the rest are strings. */
    public static String json(Object v) {
        StringBuilder sb = new StringBuilder();
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(String.valueOf(e.getKey()))).append(':').append(json(e.getValue()));
            }
            sb.append('}');
        } else if (v instanceof Collection || v instanceof Object[]) {
            sb.append('[');
            for (Object o : v instanceof Collection ? (Collection<?>) v : Arrays.asList((Object[]) v)) {
                if (sb.length() > 1) sb.append(',');
                sb.append(json(o));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
        return sb.toString();
    }

    /** Reads what json() writes back (strings, objects, arrays; other literals as their text). */
    static class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                while (skip() != '}') {
                    String k = (String) value();
                    skip(); i++;                     // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            } else if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            } else if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; (c = s.charAt(i++)) != '"'; ) {
                    if (c != '\\') { sb.append(c); continue; }
                    c = s.charAt(i++);
                    if (c == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else sb.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c);
                }
                return sb.toString();
            }
            int st = i;
            while (i < s.length() && ",}] \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            String lit = s.substring(st, i);
            return lit.equals("null") ? null : lit;
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }

    static String nz(String s) {
        return s == null ? "" : s;
    }

    private static String now() {
        return String.valueOf(System.currentTimeMillis());
    }
}
