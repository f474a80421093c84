// Stand-in for the discovery, logging and portal servers: one small HTTPS server on localhost.
package stubs;

import com.sun.net.httpserver.HttpExchange;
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
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Discovery: GET /searchSites (whole sites, no paging) and GET /api/sites/search (one entry per
 * facility, paged) over stubs/sites.json; logos under /logos/; POST /basic-logging; UMA start
 * redirect with a session cookie; /docs/ only with that cookie; /idp/authorize.
 * Its state is kept in the system properties, so every Robolectric sandbox (each loads this class
 * again) shares the one server of the JVM.
 */
public class StubServer {
    private static final String HOST_KEY = "stubs.StubServer.hostPort";
    private static final String LOG_KEY = "stubs.StubServer.log";
    private static final double RADIUS_KM = 80;
    private static final int PAGE_SIZE = 1;
    private static final File DIR = stubsDir();
    private static final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    private static String base;

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; returns "localhost:PORT". */
    public static synchronized String start() {
        Properties props = System.getProperties();
        synchronized (props) {
            if (props.get(HOST_KEY) != null) return (String) props.get(HOST_KEY);
            try {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keyManagers(), null, null);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "StubServer");
                    t.setDaemon(true);
                    return t;
                }));
                server.createContext("/", StubServer::handle);
                server.start();
                String hostPort = "localhost:" + server.getAddress().getPort();
                base = "https://" + hostPort;
                props.put(LOG_KEY, Collections.synchronizedList(new ArrayList<String>()));
                props.put(HOST_KEY, hostPort);
                return hostPort;
            } catch (Exception e) {
                throw new IllegalStateException("StubServer failed to start", e);
            }
        }
    }

    /** The accepted logging request bodies, in order. */
    @SuppressWarnings("unchecked")
    public static List<String> loggedEntries() {
        Object log = System.getProperties().get(LOG_KEY);
        return log == null ? new ArrayList<>() : new ArrayList<>((List<String>) log);
    }

    @SuppressWarnings("unchecked")
    public static void clearLog() {
        Object log = System.getProperties().get(LOG_KEY);
        if (log != null) ((List<String>) log).clear();
    }

    /** The property stubs.dir (surefire sets it), else ./stubs, else the working directory. */
    private static File stubsDir() {
        File dir = new File(System.getProperty("stubs.dir", "stubs"));
        return new File(dir, "sites.json").exists() ? dir : new File(System.getProperty("user.dir"));
    }

    /** Self-signed localhost certificate, its keystore and the truststore the JVM reads. */
    private static javax.net.ssl.KeyManager[] keyManagers() throws Exception {
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore == null) {
            trustStore = new File("target/test-tls/truststore.p12").getAbsolutePath();
            System.setProperty("javax.net.ssl.trustStore", trustStore);
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        File dir = new File(trustStore).getAbsoluteFile().getParentFile();
        dir.mkdirs();
        File server = new File(dir, "server.p12"), cert = new File(dir, "server.crt");
        for (File f : new File[] {server, cert, new File(trustStore)}) Files.deleteIfExists(f.toPath());
        String common = "-storetype PKCS12 -storepass changeit -alias localhost";
        keytool("-genkeypair -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost"
                + " -ext SAN=dns:localhost,ip:127.0.0.1 " + common + " -keystore " + server);
        keytool("-exportcert -rfc " + common + " -keystore " + server + " -file " + cert);
        keytool("-importcert -noprompt " + common + " -keystore " + trustStore + " -file " + cert);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(server)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        return kmf.getKeyManagers();
    }

    private static void keytool(String args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + "/bin/keytool");
        cmd.addAll(Arrays.asList(args.split(" ")));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/searchSites")) {
                send(ex, 200, "application/json", searchSites(q).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/api/sites/search")) {
                send(ex, 200, "application/json", searchPaged(q).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/logos/")) {
                file(ex, new File(DIR, "logos"), path.substring(7), "image/png");
            } else if (path.equals("/basic-logging") && ex.getRequestMethod().equals("POST")) {
                logging(ex);
            } else if (path.endsWith("/umastart")) {
                String token = Long.toHexString(new SecureRandom().nextLong());
                sessions.add(token);
                String query = ex.getRequestURI().getRawQuery();
                ex.getResponseHeaders().add("Location", base + "/idp/authorize" + (query == null ? "" : "?" + query));
                ex.getResponseHeaders().add("Set-Cookie", "UMASESSION=" + token + "; Path=/; Secure");
                send(ex, 302, "text/plain", new byte[0]);
            } else if (path.startsWith("/docs/")) {
                if (hasSession(ex.getRequestHeaders().get("Cookie"))) {
                    String name = path.substring(6);
                    file(ex, new File(DIR, "docs"), name, name.endsWith(".pdf") ? "application/pdf" : "text/plain");
                } else {
                    send(ex, 403, "text/plain", "forbidden".getBytes());
                }
            } else if (path.equals("/idp/authorize")) {
                send(ex, 200, "text/html", "<html><head><title>Sign in</title></head><body>Identity provider</body></html>".getBytes());
            } else {
                send(ex, 404, "text/plain", "not found".getBytes());
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes());
        }
    }

    @SuppressWarnings("unchecked")
    private static void logging(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty()) {
            send(ex, 401, "application/json", "{}".getBytes());
            return;
        }
        JSONObject entry, site;
        try {
            entry = new JSONObject(body).getJSONObject("entry");
            // kotlinx leaves out `site` when it equals its initializer `siteInfo`: either one names the site
            site = entry.has("site") ? entry.getJSONObject("site") : entry.getJSONObject("siteInfo");
        } catch (Exception e) {
            entry = site = null;
        }
        if (entry == null || entry.optString("event").isEmpty() || !site.has("id")) {
            send(ex, 400, "application/json", "{}".getBytes());
            return;
        }
        ((List<String>) (List<?>) System.getProperties().get(LOG_KEY)).add(body);
        send(ex, 200, "application/json", "{}".getBytes());
    }

    private static boolean hasSession(List<String> cookies) {
        if (cookies == null) return false;
        for (String header : cookies) {
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("UMASESSION") && sessions.contains(kv[1])) return true;
            }
        }
        return false;
    }

    private static void file(HttpExchange ex, File dir, String name, String type) throws IOException {
        File f = new File(dir, name);
        if (name.contains("..") || name.contains("/") || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes());
        } else {
            send(ex, 200, type, Files.readAllBytes(f.toPath()));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    // ---- discovery ----

    /** The sites of the data file, with {base} replaced by this server's address. */
    private static List<JSONObject> sites() throws Exception {
        String text = new String(Files.readAllBytes(new File(DIR, "sites.json").toPath()), StandardCharsets.UTF_8);
        JSONArray array = new JSONArray(text.replace("{base}", base));
        List<JSONObject> sites = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) sites.add(array.getJSONObject(i));
        return sites;
    }

    /** Searches list only active sites with a portal URL; an id lookup returns what is stored. */
    private static boolean listed(JSONObject site, Map<String, String> q) {
        String env = q.get("environment");
        if (env != null && !env.equalsIgnoreCase(site.optString("environment", "live"))) return false;
        return !site.optString("active", "y").equalsIgnoreCase("n") && !site.optString("url").isEmpty();
    }

    private static List<String> ids(Map<String, String> q) {
        return q.get("ids") == null ? null : Arrays.asList(q.get("ids").split(","));
    }

    /** Km from (lat,lng) to a facility, or NaN when it has no Point location. */
    private static double distance(JSONObject facility, double lat, double lng) throws Exception {
        JSONObject loc = facility.optJSONObject("location");
        JSONArray c = loc == null ? null : loc.optJSONArray("coordinates");
        if (c == null || !"Point".equals(loc.optString("type"))) return Double.NaN;
        double dLat = Math.toRadians(c.optDouble(1) - lat), dLng = Math.toRadians(c.optDouble(0) - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(c.optDouble(1))) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double nearest(JSONObject site, double lat, double lng) throws Exception {
        double best = Double.MAX_VALUE;
        JSONArray facilities = site.optJSONArray("facilities");
        for (int i = 0; facilities != null && i < facilities.length(); i++) {
            double d = distance(facilities.getJSONObject(i), lat, lng);
            if (d < best) best = d;
        }
        return best;
    }

    private static boolean inPlace(JSONObject site, String country, String region) {
        return (country == null || country.equalsIgnoreCase(site.optString("country")))
                && (region == null || region.equalsIgnoreCase(site.optString("region")));
    }

    /** GET /searchSites?lat=&lng=&environment= | ?country=[&region=]&environment= | ?ids=a,b -> {"sites":[...]} */
    private static JSONObject searchSites(Map<String, String> q) throws Exception {
        List<String> ids = ids(q);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject site : sites()) {
            if (ids != null) {
                if (ids.contains(site.optString("id"))) found.add(site);
            } else if (!listed(site, q)) {
                continue;
            } else if (q.containsKey("lat")) {
                if (nearest(site, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng"))) <= RADIUS_KM) found.add(site);
            } else if (q.containsKey("country") && inPlace(site, q.get("country"), q.get("region"))) {
                found.add(site);
            }
        }
        return new JSONObject().put("sites", new JSONArray(found));
    }

    /**
     * GET /api/sites/search?mode=near&lat=&lng= | mode=region&location=MA | mode=country&location=usa |
     * mode=ids&ids=a,b, with environment= and pageToken= -> {"sites":[...],"nextPageToken":""}: one
     * entry per facility, the site without its facilities but with that facility's "location"
     * (nearest first in mode near). The token is opaque to the client.
     */
    private static JSONObject searchPaged(Map<String, String> q) throws Exception {
        String mode = q.getOrDefault("mode", "");
        List<String> ids = ids(q);
        String location = q.get("location");
        List<JSONObject> entries = new ArrayList<>();
        Map<JSONObject, Double> km = new HashMap<>();
        for (JSONObject site : sites()) {
            boolean match = mode.equals("ids") ? ids != null && ids.contains(site.optString("id"))
                    : listed(site, q) && (mode.equals("near")
                    || (mode.equals("region") && inPlace(site, null, location))
                    || (mode.equals("country") && inPlace(site, location, null)));
            if (!match) continue;
            JSONArray facilities = site.optJSONArray("facilities");
            for (int i = 0; facilities != null && i < facilities.length(); i++) {
                JSONObject facility = facilities.getJSONObject(i);
                JSONObject entry = new JSONObject(site.toString());
                entry.remove("facilities");
                entry.put("facility", facility.optString("name"));
                entry.put("location", facility.opt("location"));
                if (mode.equals("near")) {
                    double d = distance(facility, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
                    if (!(d <= RADIUS_KM)) continue;
                    km.put(entry, d);
                }
                entries.add(entry);
            }
        }
        if (mode.equals("near")) entries.sort(Comparator.comparingDouble(km::get));
        String token = q.getOrDefault("pageToken", "");
        int from = token.isEmpty() ? 0 : Integer.parseInt(new String(Base64.getUrlDecoder().decode(token)).substring(5));
        int to = Math.min(entries.size(), from + PAGE_SIZE);
        String next = to < entries.size() ? Base64.getUrlEncoder().encodeToString(("page:" + to).getBytes()) : "";
        return new JSONObject().put("sites", new JSONArray(entries.subList(Math.min(from, to), to))).put("nextPageToken", next);
    }
}
