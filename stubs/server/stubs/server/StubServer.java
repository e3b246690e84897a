/*
 * StubServer: a local stand-in for the library's servers (backend.example, api.example,
 * reports.example and ip-api.com), which cannot be reached from tests. It tells the hosts apart
 * by the Host header and computes every answer from the request and the data file
 * (stubs/server-data.json, or the system property stub.server.data), serving pictures from the
 * "pics" folder beside that file. Reports it receives are kept in memory for tests to read.
 * Used with stubs/hosts (-Djdk.net.hosts.file) so that those host names resolve to 127.0.0.1.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {

    /** Offset of an app's FrontApps4You bundle id (see AppDescriptor.deleteTranslationsQuery). */
    private static final int BUNDLE_OFFSET = 4096;
    private static final Pattern PIC = Pattern.compile("/(imgs|fa4u)/pic(\\d{1,9})");

    private static StubServer running;
    private static final List<JSONObject> ACTION_REPORTS = new ArrayList<JSONObject>();
    private static final List<JSONObject> RECOM_REPORTS = new ArrayList<JSONObject>();

    private final HttpServer http;
    private final ExecutorService pool;
    private final File dataFile;
    private final File picsDir;
    private JSONObject data;
    private long dataStamp = -1;

    private StubServer(HttpServer http, ExecutorService pool, File dataFile) {
        this.http = http;
        this.pool = pool;
        this.dataFile = dataFile;
        this.picsDir = new File(dataFile.getParentFile(), "pics");
    }

    /** Starts the server on 127.0.0.1 (port 80 or stub.server.port), or returns the running one. */
    public static synchronized StubServer start() {
        if (running != null) {
            return running;
        }
        int port = Integer.getInteger("stub.server.port", 80);
        File file = new File(System.getProperty("stub.server.data", "stubs/server-data.json")).getAbsoluteFile();
        if (!file.isFile()) {
            throw new IllegalStateException("stub server data file not found: " + file);
        }
        try {
            InetAddress loopback = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
            HttpServer http = HttpServer.create(new InetSocketAddress(loopback, port), 50);
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            StubServer server = new StubServer(http, pool, file);
            server.data(); // fail early on a broken data file
            http.createContext("/", server::handle);
            http.setExecutor(pool);
            http.start();
            running = server;
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException("stub server could not bind 127.0.0.1:" + port, e);
        }
    }

    public void stop() {
        synchronized (StubServer.class) {
            http.stop(0);
            pool.shutdownNow();
            if (running == this) {
                running = null;
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Action reports received, oldest first: the posted JSON plus "host" (api.example or reports.example). */
    public static List<JSONObject> actionReports() {
        synchronized (ACTION_REPORTS) {
            return new ArrayList<JSONObject>(ACTION_REPORTS);
        }
    }

    /** Recommendation reports received, oldest first: the posted JSON ({"report":{Method, Matching, ...}}). */
    public static List<JSONObject> recomReports() {
        synchronized (RECOM_REPORTS) {
            return new ArrayList<JSONObject>(RECOM_REPORTS);
        }
    }

    public static void clearReports() {
        synchronized (ACTION_REPORTS) {
            ACTION_REPORTS.clear();
        }
        synchronized (RECOM_REPORTS) {
            RECOM_REPORTS.clear();
        }
    }

    /** The data file, read again whenever it changes on disk. */
    private synchronized JSONObject data() throws IOException {
        long stamp = dataFile.lastModified();
        if (data == null || stamp != dataStamp) {
            try {
                data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException("bad stub data " + dataFile + ": " + e.getMessage(), e);
            }
            dataStamp = stamp;
        }
        return data;
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> form = "POST".equals(method) ? parseForm(new String(body, StandardCharsets.ISO_8859_1)) : Collections.<String, String>emptyMap();
            Object answer;
            try {
                answer = route(host, path, method, form, ex);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            if (answer instanceof JSONObject) {
                send(ex, 200, "application/json", jsonBytes((JSONObject) answer));
            } else if (answer instanceof File) {
                send(ex, 200, "image/png", Files.readAllBytes(((File) answer).toPath()));
            } else {
                send(ex, 404, "text/plain", ("404 not found: " + host + path + "\n").getBytes(StandardCharsets.US_ASCII));
            }
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain", ("500 " + e + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Returns a JSONObject to send, a picture File, or null for 404. */
    private Object route(String host, String path, String method, Map<String, String> form, HttpExchange ex) throws IOException, JSONException {
        boolean post = "POST".equals(method);
        switch (host) {
            case "backend.example":
                if (post && path.equals("/mobile/sync.php")) {
                    return sync(form);
                }
                if (post && (path.equals("/imgs/mtime.php") || path.equals("/fa4u/mtime.php"))) {
                    File pic = picture(form.get("AppId"));
                    return pic == null ? new JSONObject() : new JSONObject().put("mtime", pic.lastModified());
                }
                Matcher m = PIC.matcher(path);
                if ("GET".equals(method) && m.matches()) {
                    return picture(m.group(2));
                }
                return null;
            case "api.example":
                if (post && path.equals("/recom/update_exa_db.php")) {
                    return conceptRows(toInt(form.get("last_id"), 0));
                }
                if (post && path.equals("/recom/get_concepts.php")) {
                    return userConcepts(form.get("Package"));
                }
                if (post && path.equals("/mobile/recom_report.php")) {
                    return recordRecomReport(form.get("report"));
                }
                return post && path.equals("/mobile/action_report.php") ? recordActionReport(host, form.get("report")) : null;
            case "reports.example":
                return post && path.equals("/mobile/action_report.php") ? recordActionReport(host, form.get("report")) : null;
            case "ip-api.com":
                if ((post || "GET".equals(method)) && path.equals("/json")) {
                    // Unlike ip-api.com, which looks up the caller's address and answers with many
                    // fields such as country, region, city and the queried IP, this stub always
                    // answers "success" with only the countryCode read from the data file,
                    // whatever address the request comes from.
                    return new JSONObject().put("status", "success").put("countryCode", data().getString("countryCode"));
                }
                return null;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- backend.example

    /** sync.php: the app (by Package when myself=1, else by appid), sent only when newer than "ver". */
    private JSONObject sync(Map<String, String> form) throws IOException, JSONException {
        boolean myself = "1".equals(form.get("myself"));
        JSONObject app = null;
        JSONArray apps = data().getJSONArray("apps");
        int wantedId = toInt(form.get("appid"), -1);
        for (int i = 0; i < apps.length() && app == null; i++) {
            JSONObject a = apps.getJSONObject(i);
            if (myself ? a.getString("Package").equals(form.get("Package")) : a.getInt("AppId") == wantedId) {
                app = a;
            }
        }
        if (app == null || app.getInt("Version") <= toInt(form.get("ver"), 0)) {
            return new JSONObject().put("result", new JSONObject().put("type", 0));
        }
        int id = app.getInt("AppId");
        JSONObject jApp = new JSONObject().put("AppId", id).put("Package", app.getString("Package")).put("Version", app.getInt("Version"));
        if (myself) {
            for (String key : new String[] { "Feat", "UpdateDelay", "AutoRecomTimeout" }) {
                if (app.has(key)) {
                    jApp.put(key, app.getLong(key));
                }
            }
        }
        // Translations of the app and of its FrontApps4You bundle (id + 4096); AppList as 3-digit hex.
        JSONArray trans = new JSONArray();
        JSONArray all = data().getJSONArray("trans");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            int tid = t.getInt("AppId");
            if (tid == id || tid == id + BUNDLE_OFFSET) {
                StringBuilder hex = new StringBuilder();
                JSONArray list = t.optJSONArray("AppList");
                for (int j = 0; list != null && j < list.length(); j++) {
                    hex.append(String.format("%03x", list.getInt(j) & 0xfff));
                }
                trans.put(new JSONObject().put("AppId", tid).put("Lang", t.getString("Lang")).put("Title", t.getString("Title"))
                        .put("Description", t.getString("Description")).put("AppList", hex.toString()));
            }
        }
        JSONObject resp = new JSONObject().put("result", new JSONObject().put("type", 1)).put("app", jApp).put("trans", trans);
        if (myself) {
            JSONArray ads = app.optJSONArray("Ads");
            resp.put("ads", ads == null ? new JSONArray() : ads);
        }
        return resp;
    }

    /** The picture file pics/pic<id>.png, or null when the id is bad or there is no such file. */
    private File picture(String id) {
        if (id == null || !id.trim().matches("\\d{1,9}")) {
            return null;
        }
        File f = new File(picsDir, "pic" + Integer.parseInt(id.trim()) + ".png");
        return f.isFile() ? f : null;
    }

    // ---------------------------------------------------------------- api.example

    /** update_exa_db.php: one row per concept of each app with AppId > last_id, by AppId. */
    private JSONObject conceptRows(int lastId) throws IOException, JSONException {
        TreeMap<Integer, JSONObject> byId = new TreeMap<Integer, JSONObject>();
        JSONArray apps = data().getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject a = apps.getJSONObject(i);
            if (a.getInt("AppId") > lastId && a.has("Concepts")) {
                byId.put(a.getInt("AppId"), a);
            }
        }
        JSONArray con = new JSONArray();
        for (JSONObject a : byId.values()) {
            JSONObject concepts = a.getJSONObject("Concepts");
            for (Iterator<String> it = concepts.keys(); it.hasNext();) {
                String phrase = it.next();
                con.put(new JSONObject().put("AppId", a.getInt("AppId")).put("AppPackage", a.getString("Package"))
                        .put("Phrase", phrase).put("Relevance", String.valueOf((float) concepts.getDouble(phrase))));
            }
        }
        return new JSONObject().put("con", con);
    }

    /** get_concepts.php: the user concepts known for a package, else {"no_req":1}. */
    private JSONObject userConcepts(String pkg) throws IOException, JSONException {
        JSONObject concepts = pkg == null ? null : data().getJSONObject("userConcepts").optJSONObject(pkg);
        if (concepts == null) {
            return new JSONObject().put("no_req", 1);
        }
        JSONArray con = new JSONArray();
        for (Iterator<String> it = concepts.keys(); it.hasNext();) {
            String phrase = it.next();
            con.put(new JSONObject().put("Phrase", phrase).put("Relevance", String.valueOf((float) concepts.getDouble(phrase))));
        }
        return new JSONObject().put("con", con);
    }

    /** action_report.php: {"report":{"actions":[{Method, Action, Package}]}}; "actions" may be absent. */
    private static JSONObject recordActionReport(String host, String text) throws JSONException {
        try {
            JSONObject posted = new JSONObject(text);
            JSONObject report = posted.getJSONObject("report");
            if (report.has("actions")) {
                JSONArray actions = report.getJSONArray("actions");
                for (int i = 0; i < actions.length(); i++) {
                    JSONObject a = actions.getJSONObject(i);
                    a.getInt("Method");
                    a.getString("Action");
                    a.getString("Package");
                }
            }
            posted.put("host", host);
            synchronized (ACTION_REPORTS) {
                ACTION_REPORTS.add(posted);
            }
            return new JSONObject().put("result", 1);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject().put("result", 0);
        }
    }

    /** recom_report.php: {"report":{Method, Matching, NotInstalled, ..., AppsRanks?}}. */
    private static JSONObject recordRecomReport(String text) throws JSONException {
        try {
            JSONObject posted = new JSONObject(text);
            JSONObject report = posted.getJSONObject("report");
            report.getInt("Method");
            report.getInt("Matching");
            synchronized (RECOM_REPORTS) {
                RECOM_REPORTS.add(posted);
            }
            return new JSONObject().put("result", 1);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject().put("result", 0);
        }
    }

    // ---------------------------------------------------------------- helpers

    private static int toInt(String s, int dflt) {
        try {
            return s == null ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** JSON as UTF-8 bytes: the library reads replies as ISO-8859-1 and Translation decodes titles and descriptions back from UTF-8. */
    private static byte[] jsonBytes(JSONObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
