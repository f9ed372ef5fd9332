/*
 * The public methods only pick the HTTP method. request() queues send() on the pool, and send()
 * turns the map into a URL-encoded query, writes any JSON body, reads the reply and wraps status,
 * JSON object and message in an ApiResponse. The status string then picks onSuccess or onFailure.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Calls the REST backend on a background thread; the callback runs on the main looper. */
public class RequestHelper {
    /**
     * Cached pool: an idle thread is reused or a new one started, so calls run concurrently and
     * their callbacks can arrive in any order.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * List, single and detail requests behave alike: GET when body is null, otherwise POST
     * carrying the body.
     */
    public static void requestList(Context context, String url, Map<String, ?> params, JSONObject body, ResponseCallback callback) {
        request(body == null ? "GET" : "POST", url, params, body, callback);
    }

    public static void requestSingle(Context context, String url, Map<String, ?> params, JSONObject body, ResponseCallback callback) {
        request(body == null ? "GET" : "POST", url, params, body, callback);
    }

    public static void requestDetail(Context context, String url, Map<String, ?> params, JSONObject body, ResponseCallback callback) {
        request(body == null ? "GET" : "POST", url, params, body, callback);
    }

    public static void requestPost(Context context, String url, Map<String, ?> params, JSONObject body, ResponseCallback callback) {
        request("POST", url, params, body, callback);
    }

    public static void requestUpdate(Context context, String url, Map<String, ?> params, JSONObject body, ResponseCallback callback) {
        request("PUT", url, params, body, callback);
    }

    public static void requestDelete(Context context, String url, Map<String, ?> params, JSONObject body, ResponseCallback callback) {
        request("DELETE", url, params, body, callback);
    }

    private static void request(final String method, final String url, final Map<String, ?> params, final JSONObject body,
                                final ResponseCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // send() catches every Exception, so response is never null here.
                final ApiResponse response = send(method, url, params, body);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Any status starting with 2 succeeds. 200 or 204 go to onSuccess, while
                        // 404, 500 and the -1 used for exceptions go to onFailure.
                        if (response.getStatusCode().startsWith("2")) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure(response);
                        }
                    }
                });
            }
        });
    }

    private static ApiResponse send(String method, String url, Map<String, ?> params, JSONObject body) {
        try {
            StringBuilder query = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    // The first entry opens the query with ? and later ones add &, in the map's
                    // iteration order; for example {q=a b} gives ?q=a+b. The url must not already
                    // carry a query. Values pass through String.valueOf, so a null value is sent
                    // as the text null.
                    query.append(query.length() == 0 ? "?" : "&")
                            .append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + query).openConnection();
            connection.setRequestMethod(method);
            // A connect over 15 s, or a read stall over 30 s, throws and ends as status -1.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // With a null body nothing is written, so GET and body-less DELETE carry no content.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = connection.getResponseCode();
            // Error statuses are read from the error stream, which can be null when the reply has
            // no body.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            JSONObject json = null;
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                String text = bytes.toString("UTF-8").trim();
                try {
                    // Only a JSON object is kept; an empty reply, a JSON array or plain text
                    // leaves json null.
                    json = new JSONObject(text);
                } catch (JSONException notAnObject) {
                    json = null;
                }
            }
            connection.disconnect();
            // The message comes from the object's message field, or is null when the field or the
            // object is missing.
            return new ApiResponse(String.valueOf(status), json, json == null ? null : json.optString("message", null));
        } catch (Exception e) {
            // Exceptions become status -1 with the exception message as text, which reads null
            // when the exception carries none.
            return new ApiResponse("-1", null, String.valueOf(e.getMessage()));
        }
    }
}
