package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Replacement (stubs/) for the app's API server, which can't be had: listens on 127.0.0.1, takes
 * each POST's one form field "data" (Base64 of AES-CBC, zero IV, key SHA-256 of the client
 * secret, holding "key=value&..."), refuses a wrong apikey and answers each action from its data
 * folder (stubs/data: server.json, issues.json, news.json, products.json, users.json, pdf/,
 * images/). Users, their subscriptions and purchases are the server's check; purchases and new
 * users are kept in memory. Start: ApiServer [port] [data folder].
 */
public class ApiServer {

    private final File dataDir;
    private final JSONObject config;
    private final JSONArray issues;
    private final JSONArray users;
    /** Issues and supplements by their key, and each supplement's issue. */
    private final Map<String, JSONObject> byKey = new HashMap<>();
    private final Map<String, JSONObject> parents = new HashMap<>();
    private HttpServer server;

    public ApiServer(File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        this.config = new JSONObject(read("server.json"));
        this.issues = new JSONArray(read("issues.json"));
        this.users = new JSONArray(read("users.json"));
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            byKey.put(issue.getString("issue"), issue);
            JSONArray own = issue.optJSONArray("supplements");
            for (int j = 0; own != null && j < own.length(); j++) {
                byKey.put(own.getJSONObject(j).getString("issue"), own.getJSONObject(j));
                parents.put(own.getJSONObject(j).getString("issue"), issue);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ApiServer server = new ApiServer(new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("API server replacement on http://127.0.0.1:" + server.start(port) + "/api");
    }

    /** Starts on the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::handleApi);
        server.createContext("/images/", exchange -> send(exchange, 200, "image/jpeg",
                Files.readAllBytes(new File(dataDir, "images/" + new File(exchange.getRequestURI().getPath()).getName()).toPath())));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = decodeParams(form(readAll(exchange.getRequestBody())).get("data"));
            if (!config.getString("apikey").equals(params.get("apikey"))) {
                send(exchange, 403, "text/plain", "wrong apikey".getBytes(StandardCharsets.UTF_8));
                return;
            }
            answer(exchange, params.get("action"), params, user(params.get("loginuser"), params.get("loginpass")));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized void answer(HttpExchange exchange, String action, Map<String, String> p, JSONObject user) throws Exception {
        switch (action) {
            case "checkLogin":
                json(exchange, user == null ? error("login", "E-Mail oder Passwort ist falsch.")
                        : new JSONObject().put("msg", "Sie sind jetzt angemeldet.").put("subscription", user.optBoolean("subscription") ? "1" : "0"));
                break;
            case "getIssueList":
            case "getIssueListByDate":
                JSONArray list = new JSONArray();
                for (int i = 0; i < issues.length(); i++) {
                    JSONObject issue = issues.getJSONObject(i);
                    if (p.get("date") == null || p.get("date").equals(issue.getString("date"))) {
                        list.put(issueEntry(issue, user, null));
                    }
                }
                json(exchange, new JSONObject().put("issues", list));
                break;
            case "getIssueSupplementList":
                JSONArray supplements = new JSONArray();
                JSONObject parent = byKey.get(p.get("issue"));
                JSONArray own = parent == null ? new JSONArray() : parent.optJSONArray("supplements");
                for (int i = 0; own != null && i < own.length(); i++) {
                    supplements.put(issueEntry(own.getJSONObject(i), user, parent));
                }
                json(exchange, new JSONObject().put("issues", supplements));
                break;
            case "getPageCover":
            case "getPageCoverLarge":
                send(exchange, 200, "image/jpeg", Files.readAllBytes(new File(dataDir, "images/" + byKey.get(p.get("issue")).getString("cover")).toPath()));
                break;
            case "getPDF":
                JSONObject wanted = byKey.get(p.get("issue"));
                JSONObject owner = parents.get(p.get("issue"));
                if (wanted == null || !(available(owner, user) || available(wanted, user) || (user != null && wanted.optInt("free") == 1))) {
                    send(exchange, 403, "text/plain", "not allowed".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/pdf", Files.readAllBytes(new File(dataDir, "pdf/" + wanted.getString("pdf")).toPath()));
                }
                break;
            case "getNewsList":
                String base = "http://127.0.0.1:" + server.getAddress().getPort();
                json(exchange, new JSONArray(read("news.json").replace("{server}", base)));
                break;
            case "getProductList":
                json(exchange, new JSONArray(read("products.json")));
                break;
            case "purchaseIssue":
                if (user == null || byKey.get(p.get("issue")) == null) {
                    json(exchange, error("purchase", "Der Kauf konnte nicht zugeordnet werden."));
                } else {
                    user.put("purchases", user.optJSONArray("purchases") == null ? new JSONArray() : user.getJSONArray("purchases"));
                    user.getJSONArray("purchases").put(p.get("issue"));
                    json(exchange, new JSONObject().put("msg", "Kauf gespeichert."));
                }
                break;
            case "doRegister":
                json(exchange, register(p));
                break;
            default:
                json(exchange, error("action", "Unbekannte Aktion."));
        }
    }

    private JSONObject register(Map<String, String> p) throws JSONException, IOException {
        String email = p.getOrDefault("email", "").trim();
        if (email.isEmpty() || !email.contains("@")) {
            return error("email", "Bitte geben Sie eine gültige E-Mail-Adresse an.");
        }
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getString("email").equalsIgnoreCase(email)) {
                return error("email", "Diese E-Mail-Adresse ist bereits registriert.");
            }
        }
        if (p.getOrDefault("pass", "").isEmpty() || !p.get("pass").equals(p.get("pass_re"))) {
            return error("pass", "Die Passwörter stimmen nicht überein.");
        }
        JSONObject product = null;
        JSONArray products = new JSONArray(read("products.json"));
        for (int i = 0; i < products.length(); i++) {
            if (String.valueOf(products.getJSONObject(i).getInt("id")).equals(p.get("product"))) {
                product = products.getJSONObject(i);
            }
        }
        if (product == null) {
            return error("product", "Bitte wählen Sie ein Produkt.");
        }
        if (!product.getBoolean("free") && (p.getOrDefault("iban", "").isEmpty() || p.getOrDefault("account_holder", "").isEmpty())) {
            return error("iban", "Für dieses Produkt sind IBAN und Kontoinhaber nötig.");
        }
        users.put(new JSONObject().put("email", email).put("pass", p.get("pass")).put("subscription", false));
        return new JSONObject().put("success", new JSONObject().put("msg", "Vielen Dank für Ihre Registrierung."));
    }

    private JSONObject issueEntry(JSONObject issue, JSONObject user, JSONObject parent) throws JSONException {
        JSONObject entry = new JSONObject();
        for (String key : new String[]{"issue", "date", "title", "free", "filesize", "inapp_product_id", "double_pages"}) {
            entry.put(key, issue.get(key));
        }
        return entry.put("available", available(parent != null ? parent : issue, user) ? 1 : 0);
    }

    /** Available to a subscriber, and to a user who bought the issue. */
    private boolean available(JSONObject issue, JSONObject user) throws JSONException {
        if (issue == null || user == null) {
            return false;
        }
        JSONArray purchases = user.optJSONArray("purchases");
        for (int i = 0; purchases != null && i < purchases.length(); i++) {
            if (purchases.getString(i).equals(issue.getString("issue"))) {
                return true;
            }
        }
        return user.optBoolean("subscription");
    }

    private JSONObject user(String email, String pass) throws JSONException {
        for (int i = 0; email != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equalsIgnoreCase(email.trim()) && user.getString("pass").equals(pass)) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject error(String field, String msg) throws JSONException {
        return new JSONObject().put("error", new JSONObject().put(field, new JSONObject().put("msg", msg)));
    }

    private Map<String, String> decodeParams(String data) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(config.getString("secret").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return form(new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    private static void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
