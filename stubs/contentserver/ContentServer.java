/*
 * Stand-in for the app's content server (and the share and services servers), which can't be had
 * here. It runs on this machine and answers the requests of the app from a content folder:
 *
 *   content/application.json          the packlist's flags; "packs": [{"name", "title"}] makes several
 *                                      packs of the same bundles (one pack, "main", without it)
 *   content/bundles/<name>/bundle.json {"languages": [...], "files": "download|mixed|stream",
 *                                       "required": true|false, "tour": <id, optional>}
 *   content/bundles/<name>/*.json      one model each: {"id", "version_id", "type", "name", "tags", ...}
 *   content/bundles/<name>/files/<n>   the bytes of the "file" model named n
 *   content/alerts.json, featured.json optional lists (alerts past their "date_expires" are left out)
 *   content/products.json              the payment server's products: [{"product_id", "price": {lang: text}}]
 *
 * The payment server's routes lie under /payment (Project.PAYMENT_URL_BASE): products, purchases, and
 * the buy and restore pages that the app opens in its browser. Those pages take no payment: they show
 * the product or the recorded purchases and a link to /close.
 *
 * The packlist, the snapshot-v3 bundles and their hashes are computed from the folder on each request.
 * In the JSON, HTML and text it serves, the sample's fixed address http://127.0.0.1:18080 (or
 * localhost:18080) becomes the address this server listens on.
 * Start (org.json comes from the android-all jar): see README.md.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    /** SnapshotItem.TYPE_FILE: the type byte of file items; other models are written as 0. */
    static final int TYPE_FILE = 1;
    public static final int DEFAULT_PORT = 18080;

    private final File content;
    private HttpServer server;
    /** What the app sent: push registrations, scrapbooks, photos and e-mails, by path. */
    public final Map<String, List<String>> received = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1);
    /** The payment server's purchases, by "appId/installation token"; only recordPurchase adds one. */
    private final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();

    public ContentServer(File content) {
        this.content = content;
    }

    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/content");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        new ContentServer(folder).start(port);
        System.out.println("Content server on http://127.0.0.1:" + port + " serving " + folder);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null)
            server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private static final Pattern PACKLIST = Pattern.compile("/api/3\\.0/application/\\d+/packlist\\.json");
    private static final Pattern BUNDLE = Pattern.compile("/bundles/([0-9a-f]+)\\.snap");
    private static final Pattern VERSION = Pattern.compile("/api/3\\.0/version/(\\d+)/(\\d+)\\.json");
    private static final Pattern BLOB = Pattern.compile("/api/3\\.0/blob/(\\d+)/(\\d+)");
    private static final Pattern ALERTS = Pattern.compile("/api/3\\.0/a/\\d+/n");
    private static final Pattern PUSH = Pattern.compile("/api/3\\.0/a/\\d+/n/d/.+");
    private static final Pattern PRODUCTS = Pattern.compile("/payment/products/\\d+");
    private static final Pattern PURCHASES = Pattern.compile("/payment/purchases/(\\d+/[^/]+)");
    private static final Pattern BUY = Pattern.compile("/payment/buy/[^/]+/\\d+/([^/]+)");
    private static final Pattern RESTORE = Pattern.compile("/payment/restore/([^/]+)");

    /** For tests only: the payment server records the product as bought by this installation. */
    public void recordPurchase(long appId, String token, String productId) {
        purchases.computeIfAbsent(appId + "/" + token, k -> new LinkedHashSet<>()).add(productId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if (PACKLIST.matcher(path).matches()) {
                send(exchange, 200, "application/json", packlist(exchange).toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = BUNDLE.matcher(path)).matches()) {
                File bundle = bundleByHash(m.group(1));
                if (bundle == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "application/octet-stream", snapshot(bundle));
            } else if ((m = VERSION.matcher(path)).matches()) {
                Item item = item(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
                if (item == null) send(exchange, 404, "text/plain", new byte[0]);
                else send(exchange, 200, "application/json", item.bytes);
            } else if ((m = BLOB.matcher(path)).matches()) {
                Item item = item(Long.parseLong(m.group(1)), Long.parseLong(m.group(2)));
                File blob = item == null ? null : item.blob();
                if (blob == null || !blob.isFile()) send(exchange, 404, "text/plain", new byte[0]);
                else sendRange(exchange, item.json.optString("content_type", "application/octet-stream"), read(blob));
            } else if (ALERTS.matcher(path).matches()) {
                JSONArray all = readArray(new File(content, "alerts.json")), pending = new JSONArray();
                // The date format and local time zone of the app's reading of date_expires.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                for (int i = 0; i < all.length(); i++) {
                    JSONObject alert = all.getJSONObject(i);
                    if (!alert.has("date_expires") || format.parse(alert.getString("date_expires")).after(new Date()))
                        pending.put(alert);
                }
                JSONObject alerts = new JSONObject().put("data", pending);
                send(exchange, 200, "application/json", alerts.toString().getBytes(StandardCharsets.UTF_8));
            } else if (PUSH.matcher(path).matches() && "PUT".equals(exchange.getRequestMethod())) {
                record(path, body(exchange));
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if (PRODUCTS.matcher(path).matches()) {
                String query = exchange.getRequestURI().getRawQuery();
                String language = formValue(query == null ? "" : query, "language");
                JSONArray products = new JSONArray();
                JSONArray all = readArray(new File(content, "products.json"));
                for (int i = 0; i < all.length(); i++) {
                    JSONObject prices = all.getJSONObject(i).getJSONObject("price");
                    String price = prices.has(language) ? prices.getString(language) : prices.getString(prices.keys().next());
                    products.put(new JSONObject().put("product_id", all.getJSONObject(i).getString("product_id")).put("price", price));
                }
                send(exchange, 200, "application/json", new JSONObject().put("products", products).toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = PURCHASES.matcher(path)).matches()) {
                JSONArray bought = new JSONArray(purchases.getOrDefault(m.group(1), Set.of()));
                send(exchange, 200, "application/json", new JSONObject().put("products", bought).toString().getBytes(StandardCharsets.UTF_8));
            } else if ((m = BUY.matcher(path)).matches()) {
                send(exchange, 200, "text/html", page("Purchase " + m.group(1), "No payment can be taken here."));
            } else if ((m = RESTORE.matcher(path)).matches()) {
                Set<String> bought = new LinkedHashSet<>();
                for (Map.Entry<String, Set<String>> entry : purchases.entrySet())
                    if (entry.getKey().endsWith("/" + m.group(1)))
                        bought.addAll(entry.getValue());
                send(exchange, 200, "text/html", page("Restore", "Purchases recorded: " + (bought.isEmpty() ? "none" : String.join(", ", bought))));
            } else if (path.equals("/tristan/1.0/featured")) {
                send(exchange, 200, "application/json", readArray(new File(content, "featured.json")).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/scrapbook") && "POST".equals(exchange.getRequestMethod())) {
                String form = new String(body(exchange), StandardCharsets.UTF_8);
                record(path, form);
                String publicId = formValue(form, "public_id");
                if (publicId.isEmpty()) publicId = "s" + ids.getAndIncrement();
                String privateId = formValue(form, "private_id");
                if (privateId.isEmpty()) privateId = "p" + ids.getAndIncrement();
                JSONObject answer = new JSONObject().put("public_id", publicId).put("private_id", privateId)
                        .put("url", "http://127.0.0.1:" + getPort() + "/scrapbook/" + publicId);
                send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/photo") && "POST".equals(exchange.getRequestMethod())) {
                byte[] body = body(exchange);
                // A photo upload without a file part (no filename) is refused.
                if (!new String(body, StandardCharsets.ISO_8859_1).contains("name=\"photo\"; filename=")) {
                    send(exchange, 400, "text/plain", new byte[0]);
                    return;
                }
                String photoId = "photo" + ids.getAndIncrement();
                record(path, photoId + " " + body.length + " bytes");
                send(exchange, 200, "application/json", new JSONObject().put("photo_id", photoId).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/email") && "POST".equals(exchange.getRequestMethod())) {
                String form = new String(body(exchange), StandardCharsets.UTF_8);
                record(path, form);
                boolean ok = formValue(form, "email").contains("@");
                send(exchange, ok ? 200 : 400, "application/json", (ok ? "{\"queued\":true}" : "").getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException | ParseException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A payment page: its text and a link that closes the app's browser. */
    private static byte[] page(String title, String text) {
        return ("<html><head><title>" + title + "</title></head><body><p>" + text + "</p><p><a href=\"/close\">Close</a></p></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The application JSON with one pack made of the bundles in the folder. */
    JSONObject packlist(HttpExchange exchange) throws IOException, JSONException {
        JSONObject root = readObject(new File(content, "application.json"));
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + getPort();
        JSONArray required = new JSONArray(), downloadable = new JSONArray();
        Set<String> languages = new LinkedHashSet<>();
        StringBuilder packHash = new StringBuilder();
        for (File dir : bundles()) {
            JSONObject meta = readObject(new File(dir, "bundle.json"));
            JSONObject bundle = new JSONObject()
                    .put("name", dir.getName())
                    .put("hash", hash(dir))
                    .put("languages", meta.getJSONArray("languages"))
                    .put("files", meta.optString("files", "mixed"))
                    .put("human_name", meta.optString("human_name", dir.getName()));
            if (meta.has("tour")) bundle.put("tour", meta.getLong("tour"));
            for (int i = 0; i < meta.getJSONArray("languages").length(); i++)
                languages.add(meta.getJSONArray("languages").getString(i));
            (meta.optBoolean("required", true) ? required : downloadable).put(bundle);
            packHash.append(bundle.getString("hash"));
        }
        // "packs": [{"name", "title"}, ...] in application.json gives several packs of the same bundles.
        JSONArray names = root.has("packs") ? root.getJSONArray("packs")
                : new JSONArray().put(new JSONObject().put("name", "main").put("title", root.optString("title", "Tours")));
        JSONArray packs = new JSONArray();
        for (int p = 0; p < names.length(); p++) {
            String name = names.getJSONObject(p).getString("name");
            JSONObject i18n = new JSONObject();
            for (String language : languages)
                i18n.put(language, new JSONObject().put("admin_title", names.getJSONObject(p).getString("title")));
            packs.put(new JSONObject()
                    .put("name", name)
                    .put("hash", sha1(((root.has("packs") ? name : "") + packHash).getBytes(StandardCharsets.UTF_8)))
                    .put("languages", new JSONArray(languages))
                    .put("i18n", i18n)
                    .put("bundle_url", "http://" + host + "/bundles/<bundle_hash>.snap")
                    .put("required_bundles", required)
                    .put("downloadable_bundles", downloadable));
        }
        root.put("packs", packs);
        return root;
    }

    /** The snapshot-v3 bytes of a bundle: no tags, one entry per model of the folder. */
    byte[] snapshot(File bundle) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeLong(0);
        out.writeLong(0);
        out.writeByte(0); // tags
        out.writeByte(0); // parcel tags
        List<Item> items = items(bundle);
        out.writeInt(items.size());
        for (Item item : items) {
            boolean file = "file".equals(item.json.optString("type"));
            out.writeByte(file ? TYPE_FILE : 0);
            out.writeLong(item.id);
            out.writeLong(item.versionId);
            out.writeInt(item.bytes.length);
            out.writeByte(0); // tag ids
            if (file) {
                File blob = item.blob();
                out.writeInt(blob.isFile() ? read(blob).length : 0);
                byte[] language = item.json.optString("content_language", "").getBytes(StandardCharsets.UTF_8);
                out.writeShort(language.length);
                out.write(language);
                out.writeByte(item.json.optInt("mandatory", 1));
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    class Item {
        final File file;
        final JSONObject json;
        final byte[] bytes;
        final long id, versionId;

        Item(File file) throws IOException, JSONException {
            this.file = file;
            bytes = read(file);
            json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            id = json.getLong("id");
            versionId = json.getLong("version_id");
        }

        File blob() {
            return new File(new File(file.getParentFile(), "files"), json.optString("name"));
        }
    }

    private List<File> bundles() {
        File[] dirs = new File(content, "bundles").listFiles(File::isDirectory);
        if (dirs == null) return new ArrayList<>();
        Arrays.sort(dirs);
        return Arrays.asList(dirs);
    }

    private List<Item> items(File bundle) throws IOException, JSONException {
        List<Item> items = new ArrayList<>();
        File[] files = bundle.listFiles((dir, name) -> name.endsWith(".json") && !name.equals("bundle.json"));
        if (files == null) return items;
        Arrays.sort(files);
        for (File f : files) items.add(new Item(f));
        return items;
    }

    private Item item(long id, long versionId) throws IOException, JSONException {
        for (File bundle : bundles())
            for (Item item : items(bundle))
                if (item.id == id && item.versionId == versionId) return item;
        return null;
    }

    private File bundleByHash(String hash) throws IOException {
        for (File bundle : bundles())
            if (hash(bundle).equals(hash)) return bundle;
        return null;
    }

    /** The SHA-1 of every file of the bundle folder, so that any change gives a new hash. */
    static String hash(File dir) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        List<File> files = new ArrayList<>();
        collect(dir, files);
        for (File f : files) {
            all.write(f.getPath().substring(dir.getPath().length()).getBytes(StandardCharsets.UTF_8));
            all.write(Files.readAllBytes(f.toPath()));
        }
        return sha1(all.toByteArray());
    }

    private static void collect(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) collect(f, out);
            else out.add(f);
        }
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The file's bytes; in a JSON, HTML or text file, the sample's fixed address becomes this server's. */
    byte[] read(File f) throws IOException {
        byte[] data = Files.readAllBytes(f.toPath());
        if (!f.getName().matches(".*\\.(json|html|txt)"))
            return data;
        return new String(data, StandardCharsets.UTF_8).replaceAll("//(127\\.0\\.0\\.1|localhost):" + DEFAULT_PORT,
                "//127.0.0.1:" + getPort()).getBytes(StandardCharsets.UTF_8);
    }

    private JSONObject readObject(File f) throws IOException, JSONException {
        return f.isFile() ? new JSONObject(new String(read(f), StandardCharsets.UTF_8)) : new JSONObject();
    }

    private JSONArray readArray(File f) throws IOException, JSONException {
        return f.isFile() ? new JSONArray(new String(read(f), StandardCharsets.UTF_8)) : new JSONArray();
    }

    private void record(String path, Object what) {
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(what instanceof byte[] ? new String((byte[]) what, StandardCharsets.UTF_8) : String.valueOf(what));
    }

    private static String formValue(String form, String key) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key))
                return java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return "";
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return in.readAllBytes();
        }
    }

    /** The bytes, or the part that a "Range: bytes=a-b" header asks for (206). */
    private static void sendRange(HttpExchange exchange, String type, byte[] data) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range);
        if (m == null || !m.matches() || data.length == 0) {
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(exchange, 200, type, data);
            return;
        }
        long start = m.group(1).isEmpty() ? Math.max(0, data.length - Long.parseLong(m.group(2))) : Long.parseLong(m.group(1));
        long end = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
        if (start > end || start >= data.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            send(exchange, 416, type, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
        send(exchange, 206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
