// Stand-in for the app's cloud, which cannot be reached here: one HTTPS server on 127.0.0.1:443
// serving the sign-in gateway (<envId>.api.tcloudbasegateway.com: /auth/v1/... and the mapApi
// function) and the public site (map.app.example: /index.html with its announcement, /zips/,
// /media/, /s/, the update manifest, and the /api echo). stubs/cloud/hosts points both names here
// and stubs/cloud/make-certificate.sh makes the certificate the JVM trusts. State lives in memory.
// Paths under /__stub/ are the tests' controls: the announcement text, the last verification code
// sent to an address, request counts, and expiring every access token.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes every request by its Host header: names ending in the gateway suffix go to gateway, and
 * all other hosts go to site. Gateway parses the JSON body and answers the sign-in steps, then
 * requires a live bearer token for the user and mapApi paths. The steps run in order: a
 * verification request stores a six-digit code, verify trades that code for a one-use token, and
 * signup for a phone or e-mail, or reset, consumes that token. Signup, signin and refresh each
 * mint a fresh access and refresh pair through tokens, and a refresh token is removed once
 * presented. Any exception becomes a 500 JSON error, and the exchange is closed in every case.
 */
public final class CloudStub {
    private static final long ACCESS_SECONDS = 7200;

    private final Map<String, String[]> users = new ConcurrentHashMap<>();       // address -> uid, password
    private final Map<String, String[]> verifications = new ConcurrentHashMap<>(); // id -> address, code
    private final Map<String, String> codes = new ConcurrentHashMap<>();          // address -> last code
    private final Map<String, String> verified = new ConcurrentHashMap<>();       // token -> address
    private final Map<String, Object[]> accessTokens = new ConcurrentHashMap<>(); // token -> uid, expiry ms
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();  // token -> uid
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final KeyPair manifestKey;
    private volatile String announcement = "";

    private CloudStub() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        manifestKey = generator.generateKeyPair();
    }

    /** Starts the server once per machine run; a server already on the port is used as it is. */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("stub.keystore"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException running) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        CloudStub stub = new CloudStub();
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, task -> {
            Thread thread = new Thread(task, "cloud-stub");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            counts.merge(path, 1, Integer::sum);
            if (host.endsWith(".api.tcloudbasegateway.com")) gateway(exchange, path, body);
            else site(exchange, path, body);
        } catch (Exception error) {
            send(exchange, 500, "application/json", "{\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void gateway(HttpExchange exchange, String path, byte[] raw) throws Exception {
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        String address = body.optString("phone_number", body.optString("email", body.optString("username")));
        switch (path) {
            case "/auth/v1/verification": {
                if (address.isEmpty()) { error(exchange, 400, "invalid_argument"); return; }
                String id = UUID.randomUUID().toString();
                String code = String.format("%06d", random.nextInt(1_000_000));
                verifications.put(id, new String[]{address, code});
                codes.put(address, code);
                json(exchange, 200, new JSONObject().put("verification_id", id).put("expires_in", 600).put("is_user", users.containsKey(address)));
                return;
            }
            case "/auth/v1/verification/verify": {
                String[] pending = verifications.get(body.optString("verification_id"));
                if (pending == null || !pending[1].equals(body.optString("verification_code"))) { error(exchange, 400, "invalid_code"); return; }
                verifications.remove(body.optString("verification_id"));
                String token = UUID.randomUUID().toString();
                verified.put(token, pending[0]);
                json(exchange, 200, new JSONObject().put("verification_token", token).put("expires_in", 600));
                return;
            }
            case "/auth/v1/signup": {
                // A phone number or e-mail needs its verification token; a plain username does not.
                boolean byUsername = !body.has("phone_number") && !body.has("email");
                if (address.isEmpty() || !byUsername && !address.equals(verified.remove(body.optString("verification_token")))) { error(exchange, 400, "invalid_verification"); return; }
                if (users.containsKey(address)) { error(exchange, 400, "already_exists"); return; }
                if (body.optString("password").length() < 8) { error(exchange, 400, "password_too_weak"); return; }
                String uid = UUID.randomUUID().toString();
                users.put(address, new String[]{uid, body.getString("password")});
                json(exchange, 200, tokens(uid));
                return;
            }
            case "/auth/v1/signin": {
                String[] user = users.get(address);
                if (user == null) { error(exchange, 400, "user_not_found"); return; }
                if (!user[1].equals(body.optString("password"))) { error(exchange, 400, "invalid_password"); return; }
                json(exchange, 200, tokens(user[0]));
                return;
            }
            case "/auth/v1/reset": {
                String[] user = users.get(address);
                if (user == null || !address.equals(verified.remove(body.optString("verification_token")))) { error(exchange, 400, "invalid_verification"); return; }
                user[1] = body.optString("password", body.optString("new_password"));
                json(exchange, 200, new JSONObject());
                return;
            }
            case "/auth/v1/token": {
                String uid = refreshTokens.remove(body.optString("refresh_token"));
                if (!"refresh_token".equals(body.optString("grant_type")) || uid == null) { error(exchange, 400, "invalid_grant"); return; }
                json(exchange, 200, tokens(uid));
                return;
            }
            default:
        }
        String uid = bearer(exchange);
        if (uid == null) { error(exchange, 401, "unauthenticated"); return; }
        switch (path) {
            case "/auth/v1/user/me":
                json(exchange, 200, new JSONObject().put("sub", uid));
                return;
            case "/auth/v1/user/signout":
                accessTokens.values().removeIf(entry -> uid.equals(entry[0]));
                refreshTokens.values().removeIf(uid::equals);
                json(exchange, 200, new JSONObject());
                return;
            case "/v1/functions/mapApi":
                json(exchange, 200, mapApi(body));
                return;
            default:
                error(exchange, 404, "not_found");
        }
    }

    private JSONObject mapApi(JSONObject body) throws Exception {
        switch (body.optString("action")) {
            case "listings_full":
                return new JSONObject().put("ok", true).put("features", new JSONArray(new String(
                        Files.readAllBytes(Paths.get(System.getProperty("stub.listings", "stubs/cloud/listings.json"))), StandardCharsets.UTF_8)));
            case "room_media": {
                String room = body.optString("room_id");
                if (!room.matches("[A-Za-z0-9_-]{1,40}")) return new JSONObject().put("ok", false).put("error", "ROOM_NOT_FOUND");
                JSONArray names = new JSONArray();
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
                    for (int index = 1; index <= 3; index++) {
                        String name = room + "-" + index + ".png";
                        names.put(name);
                        zip.putNextEntry(new ZipEntry("images/" + name));
                        zip.write(image(room + index, "png"));
                        zip.closeEntry();
                    }
                }
                // Named by the room, so a room's archive keeps one address.
                String digest = hex(MessageDigest.getInstance("SHA-256").digest(("room:" + room).getBytes(StandardCharsets.UTF_8)));
                zips.put(digest, zipped.toByteArray());
                return new JSONObject().put("ok", true).put("images", names).put("zip", "/zips/" + digest + ".zip");
            }
            default:
                return new JSONObject().put("ok", false).put("error", "UNKNOWN_ACTION");
        }
    }

    private void site(HttpExchange exchange, String path, byte[] body) throws Exception {
        String method = exchange.getRequestMethod();
        String query = exchange.getRequestURI().getRawQuery();
        if (path.equals("/__stub/announcement")) {
            announcement = new String(body, StandardCharsets.UTF_8);
            json(exchange, 200, new JSONObject());
        } else if (path.equals("/__stub/code")) {
            json(exchange, 200, new JSONObject().put("code", codes.getOrDefault(param(query, "to"), "")));
        } else if (path.equals("/__stub/count")) {
            json(exchange, 200, new JSONObject().put("count", counts.getOrDefault(param(query, "path"), 0)));
        } else if (path.equals("/__stub/expire")) {
            accessTokens.values().forEach(entry -> entry[1] = 0L);
            json(exchange, 200, new JSONObject());
        } else if (path.equals("/index.html")) {
            String page = "<!DOCTYPE html>\n<title>房源地图</title>\n<script>\nvar ANNOUNCE=" + JSONObject.quote(announcement) + ";\n</script>\n";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.matches("/zips/[0-9a-f]{64}\\.zip") && zips.containsKey(path.substring(6, 70))) {
            send(exchange, 200, "application/zip", zips.get(path.substring(6, 70)));
        } else if (path.matches("/media/[A-Za-z0-9_-]+\\.(png|jpg)")) {
            String type = path.endsWith(".png") ? "png" : "jpg";
            send(exchange, 200, type.equals("png") ? "image/png" : "image/jpeg", image(path, type));
        } else if (path.matches("/s/[A-Z0-9]{6}")) {
            send(exchange, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><title>分享 " + path.substring(3) + "</title><p>分享的房源 " + path.substring(3)).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/update/manifest.json")) {
            json(exchange, 200, manifest());
        } else if (path.equals("/update/app.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", new byte[256 * 1024]);
        } else if (path.equals("/api") || path.startsWith("/api/")) {
            json(exchange, 200, new JSONObject().put("method", method).put("path", path).put("body", new String(body, StandardCharsets.UTF_8)));
        } else {
            error(exchange, 404, "not_found");
        }
    }

    /** A manifest in the app's envelope, signed with the stand-in's own key, never the release key. */
    private JSONObject manifest() throws Exception {
        byte[] payload = new JSONObject().put("applicationId", "app.ralteria.mobile").put("versionCode", 2)
                .put("versionName", "1.1").put("apk", "https://map.app.example/update/app.apk")
                .put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(new byte[0]))).put("bytes", 1)
                .toString().getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(manifestKey.getPrivate());
        signer.update(payload);
        return new JSONObject().put("schema", 2).put("keyId", "x-map-20261008")
                .put("payloadBase64", Base64.getEncoder().encodeToString(payload))
                .put("signatureBase64", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private JSONObject tokens(String uid) throws Exception {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, new Object[]{uid, System.currentTimeMillis() + ACCESS_SECONDS * 1000});
        refreshTokens.put(refresh, uid);
        return new JSONObject().put("token_type", "Bearer").put("access_token", access).put("refresh_token", refresh)
                .put("expires_in", ACCESS_SECONDS).put("sub", uid);
    }

    private String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Object[] entry = header == null || !header.startsWith("Bearer ") ? null : accessTokens.get(header.substring(7));
        return entry == null || (Long) entry[1] <= System.currentTimeMillis() ? null : (String) entry[0];
    }

    /** A small picture whose colour follows its name. */
    private static byte[] image(String name, String type) throws IOException {
        BufferedImage picture = new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = picture.createGraphics();
        graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 32, 24);
        graphics.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(picture, type.equals("png") ? "png" : "jpg", output);
        return output.toByteArray();
    }

    private static String param(String query, String name) {
        Map<String, String> values = new HashMap<>();
        if (query != null) for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values.getOrDefault(name, "");
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format("%02x", value));
        return out.toString();
    }

    private static void error(HttpExchange exchange, int status, String code) throws Exception {
        json(exchange, status, new JSONObject().put("error", code).put("error_description", code));
    }

    private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }
}
