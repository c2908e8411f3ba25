// Stand-in for the servers the code names, as one small server on this machine: the BM API
// (api.beta-games.example, and the test environment's api.test.beta-games.example over plain HTTP) and
// the game's login server (login-api.example). HTTPS on port 443, HTTP on port 80. The build's hosts file
// points those names at 127.0.0.1 and its key store (made at build time) holds the certificate that the
// trust store passed to the tests accepts. Answers come from the request and the packages it serves.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final Pattern PACKAGE = Pattern.compile("pluginpaysdk-(\\d+)\\.apk");
    private static StubServer running;
    private final File packages = new File(System.getProperty("stub.dir"), "packages");

    /** Each request as "host path". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The form fields of each report posted to api/temporary/v1/exception/report. */
    public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
    /** The updateType the BM API answers a newer package with; null: it offers no update. */
    public volatile Integer updateType;
    /** While true, the game login server drops each request without an answer. */
    public volatile boolean loginDown;
    /** While true, package files answer 404. */
    public volatile boolean packagesGone;
    /** How long a package file's answer waits, in ms. */
    public volatile long packageDelayMs;
    /** While true, the update answer's mD5 is not the package's. */
    public volatile boolean wrongMd5;
    /** While true, the game login server answers 500 with a plain error page. */
    public volatile boolean loginError;

    /** Starts the servers once for this JVM; each call clears what they recorded and their settings. */
    public static synchronized StubServer start() throws Exception {
        if (running == null) {
            running = new StubServer();
            running.listen();
        }
        running.requests.clear();
        running.reports.clear();
        running.updateType = null;
        running.loginDown = false;
        running.packagesGone = false;
        running.packageDelayMs = 0;
        running.wrongMd5 = false;
        running.loginError = false;
        return running;
    }

    private void listen() throws Exception {
        char[] pass = System.getProperty("stub.pass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("stub.dir"), "server.jks"))) {
            keyStore.load(in, pass);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        // Robolectric puts Conscrypt first; a server in its JVM must use it too.
        SSLContext ssl = SSLContext.getInstance("TLS", "Conscrypt");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer server : new HttpServer[]{https, http}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        String path = ex.getRequestURI().getPath();
        requests.add(host + " " + path);
        try {
            if (path.startsWith("/c/login/")) {
                login(ex, path);
            } else if (path.endsWith("/sdk-version/check-update-package")) {
                Map<String, String> query = form(ex.getRequestURI().getRawQuery());
                answer(ex, 200, checkUpdate(ex, host, Integer.parseInt(query.get("packageVersionCode"))).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/exception/report")) {
                reports.add(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                answer(ex, 200, "{\"status\":1}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/packages/") && !packagesGone && new File(packages, path.substring(10)).isFile()) {
                Thread.sleep(packageDelayMs);
                answer(ex, 200, Files.readAllBytes(new File(packages, path.substring(10)).toPath()));
            } else {
                answer(ex, 404, new byte[0]);
            }
        } catch (Exception e) {
            answer(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** /c/login/{channel}.php?{gameid}?code={code}: a game address for the user the code names. */
    private void login(HttpExchange ex, String path) throws Exception {
        if (loginDown) {
            ex.close();
            return;
        }
        if (loginError) {
            answer(ex, 500, "Internal Server Error".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String channel = path.substring(9, path.indexOf(".php"));
        String query = ex.getRequestURI().getRawQuery();
        String gameid = query.substring(0, query.indexOf('?'));
        String code = query.substring(query.indexOf("code=") + 5);
        String uid = String.valueOf(Math.floorMod(code.hashCode(), 90000000) + 10000000);
        String token = hex(MessageDigest.getInstance("SHA-256").digest((code + ":" + gameid).getBytes(StandardCharsets.UTF_8)));
        String json = "\"https:\\/\\/" + ex.getRequestHeaders().getFirst("Host") + "\\/play?uid=" + uid + "&gameid=" + gameid
                + "&channel=" + channel + "&accesstoken=" + token.substring(0, 32) + "\"";
        answer(ex, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The newest package served, when it is newer than the caller's and an update is offered. */
    private String checkUpdate(HttpExchange ex, String host, int versionCode) throws Exception {
        File newest = null;
        int newestCode = versionCode;
        File[] files = packages.listFiles();
        for (File f : files == null ? new File[0] : files) {
            Matcher m = PACKAGE.matcher(f.getName());
            if (m.matches() && Integer.parseInt(m.group(1)) > newestCode) {
                newest = f;
                newestCode = Integer.parseInt(m.group(1));
            }
        }
        if (updateType == null || newest == null) {
            return "{\"status\":0,\"msg\":\"已是最新版本\"}";
        }
        String scheme = ex instanceof com.sun.net.httpserver.HttpsExchange ? "https://" : "http://";
        String md5 = hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(newest.toPath())));
        return "{\"status\":1,\"content\":{\"packageUrl\":\"" + scheme + host + "/packages/" + newest.getName()
                + "\",\"mD5\":\"" + (wrongMd5 ? new StringBuilder(md5).reverse() : md5)
                + "\",\"packageSize\":" + newest.length() + ",\"updateContent\":\"插件更新到 " + newestCode
                + "\",\"updateType\":" + updateType + ",\"packageVersionName\":\"" + newestCode + ".0\"}}";
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
