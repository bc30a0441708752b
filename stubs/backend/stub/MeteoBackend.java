// Stand-in for the station backend at Api.BASE, which cannot be reached from here: a small HTTP
// server on loopback (the JDK's com.sun.net.httpserver) over a data file of stations.
// Data file: {"stations": [{"code", "name", "readings": [[minutesAgo, tempC], ...]}, ...]}; the
// readings' times count back from the moment the file is loaded.
// Calls: GET station?hours=H&code=C; POST name {code, name}; POST device/register
// {code, fid, policy}; POST device/unregister {code, fid}. Changes are kept in memory only.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeteoBackend {
    /** A station is online while its newest reading is at most this old, in seconds. */
    private static final long ONLINE_SEC = 30 * 60;

    private static final class Station {
        volatile String name;
        final long[] ts;
        final double[] t;

        Station(String name, int n) {
            this.name = name;
            ts = new long[n];
            t = new double[n];
        }
    }

    private final Map<String, Station> stations = new HashMap<>();
    /** Station code → device FID → its policy: the devices subscribed to that station's pushes. */
    public final Map<String, Map<String, JSONObject>> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Loads the data file and serves it on 127.0.0.1:port (0 picks a free port). */
    public MeteoBackend(File data, int port) throws IOException, JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONArray a = new JSONObject(new String(Files.readAllBytes(data.toPath()),
                StandardCharsets.UTF_8)).getJSONArray("stations");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            JSONArray r = o.getJSONArray("readings");
            Station s = new Station(o.getString("name"), r.length());
            // The file lists the readings oldest first.
            for (int k = 0; k < r.length(); k++) {
                s.ts[k] = now - r.getJSONArray(k).getLong(0) * 60;
                s.t[k] = r.getJSONArray(k).getDouble(1);
            }
            stations.put(o.getString("code"), s);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address for Api (the meteo.api setting). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (ex.getRequestMethod().equals("GET") && path.equals("/station")) {
                Map<String, String> q = new HashMap<>();
                String raw = ex.getRequestURI().getRawQuery();
                for (String pair : raw == null ? new String[0] : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                station(ex, q.get("code"), Integer.parseInt(q.get("hours")));
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, error("method not allowed"));
                return;
            }
            JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String code = body.getString("code");
            Station s = stations.get(code);
            if (s == null) {
                send(ex, 404, error("unknown station"));
                return;
            }
            switch (path) {
                case "/name":
                    String name = body.getString("name").trim();
                    if (name.isEmpty()) {
                        send(ex, 400, error("empty name"));
                        return;
                    }
                    s.name = name;
                    break;
                case "/device/register":
                    devices.computeIfAbsent(code, k -> new ConcurrentHashMap<>())
                            .put(body.getString("fid"), body.getJSONObject("policy"));
                    break;
                case "/device/unregister":
                    devices.getOrDefault(code, new HashMap<>()).remove(body.getString("fid"));
                    break;
                default:
                    send(ex, 404, error("no such call"));
                    return;
            }
            send(ex, 200, new JSONObject().put("ok", true));
        } catch (JSONException | NumberFormatException e) {
            send(ex, 400, error("bad request"));
        }
    }

    /** The newest reading and the history of the last hours. */
    private void station(HttpExchange ex, String code, int hours) throws IOException, JSONException {
        Station s = code == null ? null : stations.get(code);
        if (s == null) {
            send(ex, 404, error("unknown station"));
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        JSONObject o = new JSONObject().put("ok", true).put("code", code).put("name", s.name);
        JSONArray history = new JSONArray();
        int n = s.ts.length;
        for (int i = 0; i < n; i++) {
            if (s.ts[i] >= now - hours * 3600L) {
                history.put(new JSONArray().put(s.ts[i]).put(s.t[i]));
            }
        }
        if (n > 0) {
            o.put("t", s.t[n - 1]).put("ts", s.ts[n - 1]);
        }
        o.put("online", n > 0 && now - s.ts[n - 1] <= ONLINE_SEC).put("history", history);
        send(ex, 200, o);
    }

    private static JSONObject error(String text) {
        return new JSONObject(Map.of("ok", false, "error", text));
    }

    private static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
