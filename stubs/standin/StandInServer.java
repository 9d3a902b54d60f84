/*
 * Stand-in for the two remote servers the project talks to but which cannot be
 * reached here: the Garvitia SDK's remote server (accounts, social binding,
 * payment vendors and gems, transactions, tracking, web pages, icons) and the
 * game's crash-upload server ("upcrashlog").
 *
 * A small, plain HTTP server on 127.0.0.1 built on the JDK's
 * com.sun.net.httpserver. It keeps its accounts in memory and does the real
 * work (no canned answers). Tests in the same JVM call StandInServer.start(),
 * which also sets the system properties garvitia.sdk.url and telrovik.crash.url.
 *
 * To run it on its own:
 *     java -cp <classes>:gson-2.10.1.jar standin.StandInServer [port]
 * It prints its base URL (default port 8080) and runs until killed.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

    /** One recorded request: method, path without the leading slash, form params, lower-cased headers. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.params = Collections.unmodifiableMap(params);
            this.headers = Collections.unmodifiableMap(headers);
        }

        public String param(String name) {
            return params.get(name);
        }
    }

    /** One stored crash dump: form field name, file name and byte size. */
    public static final class CrashUpload {
        public final String field;
        public final String fileName;
        public final int size;

        CrashUpload(String field, String fileName, int size) {
            this.field = field;
            this.fileName = fileName;
            this.size = size;
        }
    }

    /** A refusal, answered as {"status":0,"error":{"code":..,"message":..}}. */
    private static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final int ERR_BAD_REQUEST = 100;
    private static final int ERR_CREDENTIALS = 101;
    private static final int ERR_TOKEN = 102;
    private static final int ERR_UNKNOWN_USER = 103;
    private static final int ERR_USERNAME_TAKEN = 104;
    private static final int ERR_EMAIL = 105;
    private static final int ERR_ALREADY_BOUND = 106;
    private static final int ERR_EMAIL_UNKNOWN = 107;
    private static final int ERR_PASSWORD = 108;
    private static final int ERR_UNKNOWN_VENDOR = 109;
    private static final int ERR_ORDER_DONE = 110;

    /** Keys of the account object, in answer order; the "is..." ones are written as 0/1 numbers. */
    private static final String[] ACCOUNT_KEYS = {"id", "username", "name", "email", "token", "securityToken",
            "isPlayNow", "isSecured", "isBoundToGarvitia", "isBoundToFacebook", "isBoundToGoogle",
            "country", "phoneNumber", "birthdate", "gender", "question", "answer"};
    /** user/update_profile: request param -> account field. */
    private static final String[][] PROFILE_FIELDS = {{"n", "name"}, {"e", "email"}, {"ph", "phoneNumber"},
            {"gd", "gender"}, {"ct", "country"}, {"bd", "birthdate"}, {"q", "question"}, {"qa", "answer"}};
    private static final Set<String> API_PATHS = Set.of("auth", "auth/login", "auth/logout", "user/read",
            "user/change_password", "user/forgot-password", "user/update_profile", "user/bind", "bindGarvitia",
            "user/update/device", "transaction/log", "ads/tracking", "payment/vendors/load",
            "payment/gems/load", "transaction/sdk");
    private static final String TEXT = "text/plain; charset=utf-8";

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object LOCK = new Object();

    private static HttpServer server;
    private static String baseUrl;
    private static byte[] png;

    // Guarded by LOCK. An account is a map of its stored fields (plus password, facebookId, googleId).
    private static final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    private static int nextId = 1;
    private static final List<Request> requests = new ArrayList<>();
    private static final List<Map<String, String>> payments = new ArrayList<>();
    private static final List<String> resetMails = new ArrayList<>();
    private static final List<CrashUpload> crashUploads = new ArrayList<>();
    private static final List<String[]> vendors = new ArrayList<>();

    static {
        reset();
    }

    private StandInServer() {
    }

    // ---------------------------------------------------------------- public API

    /** Starts the shared server on a free port (first call only) and returns its base URL. */
    public static synchronized String start() {
        return startOn(0);
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(startOn(args.length > 0 ? Integer.parseInt(args[0]) : 8080));
        Thread.currentThread().join();
    }

    /** Clears accounts, recorded requests, payments, reset mails and crash uploads; restores default vendors. */
    public static void reset() {
        synchronized (LOCK) {
            accounts.clear();
            nextId = 1;
            requests.clear();
            payments.clear();
            resetMails.clear();
            crashUploads.clear();
            vendors.clear();
            vendors.add(new String[] {"1", "Google Play", "google"});
            vendors.add(new String[] {"2", "Bank transfer", "bank"});
        }
    }

    public static List<Request> requests() {
        synchronized (LOCK) {
            return new ArrayList<>(requests);
        }
    }

    public static List<Request> requests(String path) {
        List<Request> matching = new ArrayList<>();
        for (Request request : requests()) {
            if (request.path.equals(path)) {
                matching.add(request);
            }
        }
        return matching;
    }

    /** Replaces the vendor list; each vendor is {id, name, code}. */
    public static void setVendors(List<String[]> list) {
        synchronized (LOCK) {
            vendors.clear();
            for (String[] vendor : list) {
                vendors.add(vendor.clone());
            }
        }
    }

    /** A copy of an account's stored fields (including password), or null when the id is unknown. */
    public static Map<String, String> account(String id) {
        synchronized (LOCK) {
            Map<String, String> a = accounts.get(id);
            return a == null ? null : new LinkedHashMap<>(a);
        }
    }

    /** Credited payments in order: the params of each accepted transaction/sdk request. */
    public static List<Map<String, String>> payments() {
        synchronized (LOCK) {
            return new ArrayList<>(payments);
        }
    }

    /** Email addresses a password-reset mail was "sent" to. */
    public static List<String> resetMails() {
        synchronized (LOCK) {
            return new ArrayList<>(resetMails);
        }
    }

    public static List<CrashUpload> crashUploads() {
        synchronized (LOCK) {
            return new ArrayList<>(crashUploads);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static synchronized String startOn(int port) {
        if (server != null) {
            return baseUrl;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot bind port " + port, e);
        }
        server.createContext("/", StandInServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        // The JDK's HTTP-Dispatcher thread inherits daemon status from the thread calling start().
        Thread starter = new Thread(server::start, "stand-in-starter");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("garvitia.sdk.url", baseUrl);
        System.setProperty("telrovik.crash.url", baseUrl + "upcrashlog");
        return baseUrl;
    }

    private static void handle(HttpExchange ex) {
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        String outcome;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            Map<String, String> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((name, values) -> {
                if (!values.isEmpty()) {
                    headers.put(name.toLowerCase(Locale.ROOT), values.get(0));
                }
            });
            String contentType = headers.getOrDefault("content-type", "");
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            synchronized (LOCK) {
                requests.add(new Request(method, path, params, headers));
            }

            if (path.equals("upcrashlog")) {
                outcome = method.equals("POST") ? crashUpload(ex, contentType, body) : notAllowed(ex);
            } else if (path.startsWith("icons/") && path.endsWith(".png")) {
                outcome = method.equals("GET") ? send(ex, 200, "image/png", placeholderPng()) : notAllowed(ex);
            } else if (path.startsWith("url/")) {
                outcome = method.equals("GET") ? page(ex, path) : notAllowed(ex);
            } else if (API_PATHS.contains(path)) {
                if (method.equals("POST")) {
                    JsonObject answer = api(path, params);
                    send(ex, 200, "application/json; charset=utf-8", GSON.toJson(answer));
                    outcome = answer.get("status").getAsString();
                } else {
                    outcome = notAllowed(ex);
                }
            } else {
                outcome = send(ex, 404, TEXT, "not found");
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            outcome = "error " + e;
            try {
                send(ex, 500, TEXT, String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                // the answer may already be under way; nothing more to do
            }
        } finally {
            ex.close();
        }
        System.out.println("[stand-in] " + method + " " + path + " -> " + outcome);
    }

    private static String send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        return send(ex, code, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static String send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return String.valueOf(code);
    }

    private static String notAllowed(HttpExchange ex) throws IOException {
        return send(ex, 405, TEXT, "method not allowed");
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    // ---------------------------------------------------------------- JSON API

    private static JsonObject api(String path, Map<String, String> p) {
        JsonObject answer = new JsonObject();
        synchronized (LOCK) {
            try {
                if (empty(p.get("g"))) {
                    throw new Refusal(ERR_BAD_REQUEST, "Missing game id");
                }
                JsonElement data = dispatch(path, p);
                answer.addProperty("status", 1);
                answer.add("data", data);
            } catch (Refusal r) {
                JsonObject error = new JsonObject();
                error.addProperty("code", r.code);
                error.addProperty("message", r.getMessage());
                answer.addProperty("status", 0);
                answer.add("error", error);
            }
        }
        return answer;
    }

    private static JsonElement dispatch(String path, Map<String, String> p) {
        switch (path) {
            case "auth":
                return register(p);
            case "auth/login": {
                if (!"1".equals(p.get("a"))) {
                    throw new Refusal(ERR_BAD_REQUEST, "Unsupported login type");
                }
                Map<String, String> a = findBy("username", p.get("u"));
                if (a == null || a.get("password") == null || !a.get("password").equals(p.get("p"))) {
                    throw new Refusal(ERR_CREDENTIALS, "Wrong username or password");
                }
                return logIn(a);
            }
            case "auth/logout":
                requireToken(p).remove("token");
                return new JsonObject();
            case "user/read":
                return toJson(requireToken(p));
            case "user/change_password": {
                Map<String, String> a = requireToken(p);
                if (a.get("password") == null || !a.get("password").equals(p.get("cp"))) {
                    throw new Refusal(ERR_PASSWORD, "Current password is wrong");
                }
                if (empty(p.get("np"))) {
                    throw new Refusal(ERR_BAD_REQUEST, "New password must not be empty");
                }
                a.put("password", p.get("np"));
                return toJson(a);
            }
            case "user/forgot-password":
                if (empty(p.get("e")) || findBy("email", p.get("e")) == null) {
                    throw new Refusal(ERR_EMAIL_UNKNOWN, "Email is not registered");
                }
                resetMails.add(p.get("e"));
                return new JsonObject();
            case "user/update_profile": {
                Map<String, String> a = requireAccount(p);
                checkEmail(p.get("e"));
                for (String[] field : PROFILE_FIELDS) {
                    if (p.containsKey(field[0])) {
                        a.put(field[1], p.get(field[0]));
                    }
                }
                return toJson(a);
            }
            case "user/bind": {
                String social = socialKey(p.get("a"));
                Map<String, String> a = requireToken(p);
                requireSocialToken(p, social);
                Map<String, String> owner = findBy(social, p.get("ai"));
                if (owner != null && owner != a) {
                    throw new Refusal(ERR_ALREADY_BOUND, "This " + socialName(social) + " account is already bound");
                }
                a.put(social, p.get("ai"));
                return toJson(a);
            }
            case "bindGarvitia": {
                Map<String, String> a = requireToken(p);
                setCredentials(a, p);
                a.put("isPlayNow", "0");
                return toJson(a);
            }
            case "user/update/device":
            case "transaction/log":
            case "ads/tracking":
                return new JsonObject();
            case "payment/vendors/load": {
                requireAccount(p);
                JsonArray list = new JsonArray();
                for (String[] v : vendors) {
                    list.add(item("id", v[0], "name", v[1], "code", v[2],
                            "iconUrl", baseUrl + "icons/vendor_" + v[2] + ".png"));
                }
                return list;
            }
            case "payment/gems/load": {
                requireAccount(p);
                String[] vendor = vendors.stream().filter(v -> v[0].equals(p.get("vd"))).findFirst()
                        .orElseThrow(() -> new Refusal(ERR_UNKNOWN_VENDOR, "Unknown vendor " + p.get("vd")));
                JsonArray list = new JsonArray();
                for (int amount : new int[] {100, 500}) {
                    String code = vendor[2] + "_gems_" + amount;
                    list.add(item("code", code, "name", amount + " gems", "price", String.valueOf(amount / 100),
                            "iconUrl", baseUrl + "icons/" + code + ".png"));
                }
                return list;
            }
            case "transaction/sdk":
                return creditPayment(p);
            default:
                throw new Refusal(ERR_BAD_REQUEST, "Unknown request " + path);
        }
    }

    private static JsonElement register(Map<String, String> p) {
        String type = p.get("a");
        if ("1".equals(type)) {
            Map<String, String> a;
            if ("1".equals(p.get("pn"))) {
                a = newAccount();
                a.put("username", "guest" + a.get("id"));
                a.put("isPlayNow", "1");
            } else {
                checkCredentials(p, null);
                a = newAccount();
                setCredentials(a, p);
            }
            return logIn(a);
        }
        String social = socialKey(type);
        requireSocialToken(p, social);
        Map<String, String> a = findBy(social, p.get("ai"));
        if (a == null) {
            a = newAccount();
            a.put("username", socialName(social).toLowerCase(Locale.ROOT) + a.get("id"));
            putIfSet(a, "name", p.get("n"));
            putIfSet(a, "email", p.get("e"));
            a.put(social, p.get("ai"));
        }
        return logIn(a);
    }

    private static JsonElement creditPayment(Map<String, String> p) {
        Map<String, String> a = requireAccount(p);
        String orderId = p.get("oi");
        if (empty(p.get("pt"))) {
            throw new Refusal(ERR_BAD_REQUEST, "Missing purchase token");
        }
        if (empty(orderId)) {
            throw new Refusal(ERR_BAD_REQUEST, "Missing order id");
        }
        for (Map<String, String> done : payments) {
            if (orderId.equals(done.get("oi"))) {
                throw new Refusal(ERR_ORDER_DONE, "Order " + orderId + " has already been processed");
            }
        }
        Map<String, String> payment = new LinkedHashMap<>(p);
        payment.put("i", a.get("id"));
        payments.add(Collections.unmodifiableMap(payment));
        return item("orderId", orderId);
    }

    /** A JSON object from alternating key, value strings. */
    private static JsonObject item(String... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.addProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return o;
    }

    private static JsonObject toJson(Map<String, String> a) {
        boolean facebook = a.containsKey("facebookId");
        boolean google = a.containsKey("googleId");
        boolean garvitia = "1".equals(a.get("isBoundToGarvitia"));
        a.put("isBoundToFacebook", facebook ? "1" : "0");
        a.put("isBoundToGoogle", google ? "1" : "0");
        a.put("isSecured", garvitia || facebook || google ? "1" : "0");
        JsonObject o = new JsonObject();
        for (String key : ACCOUNT_KEYS) {
            String value = a.get(key);
            if (value != null && key.startsWith("is")) {
                o.addProperty(key, Integer.parseInt(value));
            } else if (value != null) {
                o.addProperty(key, value);
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- account helpers

    private static Map<String, String> newAccount() {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("id", String.valueOf(nextId++));
        a.put("isPlayNow", "0");
        a.put("isBoundToGarvitia", "0");
        accounts.put(a.get("id"), a);
        return a;
    }

    /** Gives the account a new token and security token and answers it. */
    private static JsonObject logIn(Map<String, String> a) {
        a.put("token", randomToken());
        a.put("securityToken", randomToken());
        return toJson(a);
    }

    private static Map<String, String> requireAccount(Map<String, String> p) {
        Map<String, String> a = p.get("i") == null ? null : accounts.get(p.get("i"));
        if (a == null) {
            throw new Refusal(ERR_UNKNOWN_USER, "Unknown user");
        }
        return a;
    }

    private static Map<String, String> requireToken(Map<String, String> p) {
        Map<String, String> a = requireAccount(p);
        if (a.get("token") == null || !a.get("token").equals(p.get("tk"))) {
            throw new Refusal(ERR_TOKEN, "Invalid token");
        }
        return a;
    }

    /** Checks u, p, e for a Garvitia account; self is the account being bound (it may keep its username). */
    private static void checkCredentials(Map<String, String> p, Map<String, String> self) {
        if (empty(p.get("u")) || empty(p.get("p")) || empty(p.get("e"))) {
            throw new Refusal(ERR_BAD_REQUEST, "Username, password and email are required");
        }
        Map<String, String> owner = findBy("username", p.get("u"));
        if (owner != null && owner != self) {
            throw new Refusal(ERR_USERNAME_TAKEN, "Username " + p.get("u") + " is already taken");
        }
        checkEmail(p.get("e"));
    }

    private static void setCredentials(Map<String, String> a, Map<String, String> p) {
        checkCredentials(p, a);
        a.put("username", p.get("u"));
        a.put("password", p.get("p"));
        a.put("email", p.get("e"));
        a.put("isBoundToGarvitia", "1");
    }

    private static void checkEmail(String email) {
        if (!empty(email) && !email.contains("@")) {
            throw new Refusal(ERR_EMAIL, "Invalid email address");
        }
    }

    /** The account whose field equals value (emails compared ignoring case), or null. */
    private static Map<String, String> findBy(String field, String value) {
        if (value == null) {
            return null;
        }
        for (Map<String, String> a : accounts.values()) {
            boolean same = field.equals("email") ? value.equalsIgnoreCase(a.get(field)) : value.equals(a.get(field));
            if (same) {
                return a;
            }
        }
        return null;
    }

    /** The account field holding the social id for account type a=2 (Facebook) or a=3 (Google). */
    private static String socialKey(String type) {
        if ("2".equals(type)) {
            return "facebookId";
        }
        if ("3".equals(type)) {
            return "googleId";
        }
        throw new Refusal(ERR_BAD_REQUEST, "Unsupported account type " + type);
    }

    private static String socialName(String socialKey) {
        return socialKey.equals("facebookId") ? "Facebook" : "Google";
    }

    private static void requireSocialToken(Map<String, String> p, String social) {
        if (empty(p.get("ai")) || empty(p.get("t"))) {
            throw new Refusal(ERR_BAD_REQUEST, socialName(social) + " id and token are required");
        }
    }

    // ---------------------------------------------------------------- pages, icons, crash upload

    private static String page(HttpExchange ex, String path) throws IOException {
        String[][] pages = {{"url/eula/", "EULA"}, {"url/event/", "Event"}, {"url/cs/", "Customer service"},
                {"url/payment/web/", "Web payment"}};
        for (String[] page : pages) {
            if (path.startsWith(page[0])) {
                String title = page[1] + " " + escapeHtml(path.substring(page[0].length()));
                return send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                        + "<title>" + title + "</title></head>\n<body><h1>" + title + "</h1>\n"
                        + "<p>Stand-in page.</p></body></html>\n");
            }
        }
        return send(ex, 404, TEXT, "not found");
    }

    /** Stores every non-empty file part of a multipart/form-data body; answers "success" or "fail". */
    private static String crashUpload(HttpExchange ex, String contentType, byte[] body) throws IOException {
        boolean stored = false;
        Matcher b = Pattern.compile("(?i)^multipart/form-data.*;\\s*boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (b.find()) {
            // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets.
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delimiter = "--" + b.group(1);
            int pos = text.indexOf(delimiter);
            while (pos >= 0 && !text.startsWith("--", pos + delimiter.length())) {
                int start = pos + delimiter.length();
                int next = text.indexOf("\r\n" + delimiter, start);
                int headerEnd = text.indexOf("\r\n\r\n", start);
                if (next < 0 || headerEnd < 0 || headerEnd > next) {
                    break;
                }
                String partHeaders = text.substring(start, headerEnd);
                String fileName = dispositionAttribute(partHeaders, "filename");
                int size = next - (headerEnd + 4);
                if (fileName != null && size > 0) {
                    synchronized (LOCK) {
                        crashUploads.add(new CrashUpload(dispositionAttribute(partHeaders, "name"), fileName, size));
                    }
                    stored = true;
                }
                pos = next + 2;
            }
        }
        send(ex, 200, TEXT, stored ? "success" : "fail");
        return stored ? "success" : "fail";
    }

    /** Reads name="..." from the Content-Disposition line of a part's headers. */
    private static String dispositionAttribute(String partHeaders, String name) {
        Matcher m = Pattern.compile("(?im)^content-disposition:.*?[;\\s]" + name + "=\"?([^\";\\r\\n]*)\"?")
                .matcher(partHeaders);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)
                : null;
    }

    private static synchronized byte[] placeholderPng() throws IOException {
        if (png == null) {
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[64 * 64];
            Arrays.fill(pixels, 0x3F7FBF);
            image.setRGB(0, 0, 64, 64, pixels, 0, 64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    // ---------------------------------------------------------------- small utilities

    private static String randomToken() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static void putIfSet(Map<String, String> map, String key, String value) {
        if (!empty(value)) {
            map.put(key, value);
        }
    }

    private static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
