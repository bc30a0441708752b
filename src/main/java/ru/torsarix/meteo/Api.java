/*
 * Makes blocking HTTP calls to the backend. Each public method builds a URL or a JSON body and
 * hands it to request, which sends it, reads the reply and parses it into a JSON object. Any
 * exception in a public method becomes a Result with code 0 and null json, so callers only need to
 * check Result and never catch. The calls block, so they must run off the UI thread.
 */
package ru.torsarix.meteo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** HTTP-обёртка над нашим бэкендом. Синхронные методы — вызывать из фонового потока. */
final class Api {
    /** Адрес бэкенда; системное свойство meteo.api заменяет его (например, на стенд). */
    static final String BASE = System.getProperty("meteo.api",
            "https://weather-station.example/meteo-api/");

    /** Результат запроса. code == 0 означает «не удалось достучаться до сервера» (таймаут/сеть). */
    static final class Result {
        /**
         * HTTP status from getResponseCode, or 0 when the public method caught an exception.
         */
        final int code;
        /**
         * Parsed response body; null when there was no body or it was not a JSON object.
         */
        final JSONObject json;

        Result(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }

        /** HTTP 200 и "ok": true. */
        boolean ok() {
            // All three checks are needed: a 200 with an unparsable body leaves json null, and
            // optBoolean returns false when "ok" is missing.
            return code == 200 && json != null && json.optBoolean("ok");
        }
    }

    /** История + последние данные станции. */
    static Result station(String code, int hours) {
        try {
            // Only the station code is URL-encoded, so spaces or '&' cannot break the query; hours
            // is an int.
            return request("GET", BASE + "station?hours=" + hours
                    + "&code=" + URLEncoder.encode(code, "UTF-8"), null);
        } catch (IOException e) {
            // Also catches UnsupportedEncodingException from encode, which is an IOException.
            return new Result(0, null);
        }
    }

    /** Переименование станции. */
    static Result rename(String code, String name) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("name", name);
            return request("POST", BASE + "name", body.toString());
        } catch (IOException | JSONException e) {
            // A JSONException from building the body is reported the same way as a network
            // failure, with code 0.
            return new Result(0, null);
        }
    }

    /** Подписка устройства (fid) на события станции под её политику — серверные пуши. */
    static Result registerDevice(String code, String fid, JSONObject policy) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("fid", fid);
            // The policy goes in as a nested object, not as a string.
            body.put("policy", policy);
            return request("POST", BASE + "device/register", body.toString());
        } catch (IOException | JSONException e) {
            return new Result(0, null);
        }
    }

    /** Снятие подписки устройства (fid) со станции. */
    static Result unregisterDevice(String code, String fid) {
        try {
            JSONObject body = new JSONObject();
            body.put("code", code);
            body.put("fid", fid);
            return request("POST", BASE + "device/unregister", body.toString());
        } catch (IOException | JSONException e) {
            return new Result(0, null);
        }
    }

    /**
     * A null body means no output stream is opened, so a GET sends no content.
     */
    private static Result request(String method, String url, String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            // The connect timeout is 10 s and each read may take 15 s; a timeout throws
            // SocketTimeoutException, which the caller turns into code 0.
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "MeteoApp/1.0 (Android)");
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The body must be written and the stream closed before getResponseCode, which
                // sends the request.
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            // At status 400 or above getInputStream would throw, so the error stream is read
            // instead; it may be null when there is no body.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = "";
            if (in != null) {
                try (InputStream s = in) {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = s.read(buf)) > 0) {
                        bos.write(buf, 0, n);
                    }
                    text = new String(bos.toByteArray(), StandardCharsets.UTF_8);
                }
            }
            JSONObject json = null;
            try {
                // Empty text, a JSON array or an HTML page all throw here. json then stays null,
                // but the status code is kept.
                json = new JSONObject(text);
            } catch (JSONException ignored) {
            }
            return new Result(code, json);
        } finally {
            // This runs even when reading throws; the exception still reaches the public method's
            // catch.
            c.disconnect();
        }
    }

    private Api() {
    }
}
