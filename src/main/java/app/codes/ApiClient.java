/*
 * Wraps one OkHttpClient, built once with certificate pins and fixed timeouts, and uses it for
 * three blocking calls against a base URL whose trailing slashes are removed before a decoded path
 * is appended. download streams a GET response into a file and reports whole-percent progress.
 * submitCode and requestAccessCode each clean the gaids list, post a JSON body with API-key and
 * platform headers, and turn any rejection into ApiException. parseError is shared by both POST
 * methods: it reads the reply's "error" field and falls back to "http_" plus the status code.
 */
package app.codes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import progress.ProgressListener;

/** HTTP client for the code service. */
public final class ApiClient {
    /**
     * Shared by all three request methods, so its pins and timeouts apply to every call.
     */
    public final OkHttpClient httpClient;
    /**
     * Content type attached to both POST bodies.
     */
    public final MediaType jsonType;

    public ApiClient() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException,
            NoSuchProviderException {
        // Every host in the list is paired with every hash, so the pins form a cross product of
        // the two arrays.
        CertificatePinner.Builder pinner = new CertificatePinner.Builder();
        String[] hosts = {"", ""};
        // certificate pinning
        for (String host : hosts) {
            for (String hash : new String[]{
                    "",
                    "",
                    ""}) {
                // Zero-length entries are skipped so the builder is never handed a blank host or
                // hash.
                if (host.length() > 0 && hash.length() > 0) {
                    pinner.add(host, hash);
                }
            }
        }

        // network timeouts
        this.httpClient = new OkHttpClient.Builder()
                .certificatePinner(pinner.build())
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // media type of the JSON request bodies
        this.jsonType = MediaType.get("application/json");
    }

    /**
     * Copies the response body into destination in 64 KiB chunks and returns true only after the
     * stream ends. It returns false for a non-2xx status or a missing body, and network or file
     * errors propagate as IOException. The destination is overwritten, and listener must be
     * non-null whenever the server reports a length.
     */
    public boolean download(String baseUrl, File destination, ProgressListener listener)
            throws IOException {
        // api url
        Request request = new Request.Builder()
                .url(StringsKt.trimEnd(baseUrl, '/')
                        + Codec.decodeXor(""))
                .header("User-Agent", "GSCode")
                .header("X-API-Key", Codec.decodeXor(""))
                .header("X-Platform", "codegen")
                .get()
                .build();
        // fetch result
        try (Response response = httpClient.newCall(request).execute()) {
            // A failed status returns before destination is opened, so an existing file is left
            // untouched.
            if (!response.isSuccessful()) {
                return false;
            }
            // get file length
            ResponseBody body = response.body();
            if (body == null) {
                return false;
            }
            // The value is -1 when the server sends no length, and in that case progress is never
            // reported.
            long total = body.contentLength();
            try (InputStream in = body.byteStream();
                 // set local file path
                 FileOutputStream out = new FileOutputStream(destination)) {
                // download loop
                byte[] buffer = new byte[65536];
                int read;
                long done = 0L;
                int lastPercent = -1;
                // read returns -1 only at end of stream; a zero-byte read just loops again.
                while ((read = in.read(buffer)) >= 0) {
                    // write file
                    out.write(buffer, 0, read);
                    done += read;
                    // update progress
                    if (total > 0) {
                        // Multiplying before dividing, in long arithmetic, keeps the precision:
                        // 32768 of 65536 bytes gives 100*32768/65536 = 50.
                        int percent = (int) (100 * done / total);
                        // Only changes are reported, so the listener sees each percentage at most
                        // once rather than once per chunk.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            listener.onProgress(percent);
                        }
                    }
                }
                // Returning here closes the file and the stream first, then the response.
                return true;
            }
        }
    }

    /**
     * Submits a code for a game. Throws ApiException when the server rejects it.
     */
    public void submitCode(String baseUrl, String gameId, String code, List<String> gaids,
                           String androidId) throws ApiException, IOException, JSONException {
        // trim gaids
        List<String> ids = new ArrayList<>();
        // gaids is iterated directly, so it must not be null; whitespace-only entries are dropped
        // after trimming.
        for (String gaid : gaids) {
            String trimmed = StringsKt.trim(gaid).toString();
            if (trimmed.length() > 0) {
                ids.add(trimmed);
            }
        }
        // drop duplicates, keeping the first occurrence
        ids = new ArrayList<>(new LinkedHashSet<>(ids));

        // request body
        JSONObject body = new JSONObject();
        // gaids is always sent, as an empty array when no ID survives, while gaid carries the
        // first kept ID only when one exists; for example [" a", "b", "a "] becomes ["a","b"] with
        // gaid "a".
        body.put("game", gameId);
        body.put("code", code);
        body.put("gaids", new JSONArray(ids));
        if (!ids.isEmpty()) {
            body.put("gaid", ids.get(0));
        }
        // androidId is dereferenced, so it must be non-null; an empty value leaves the field out.
        if (androidId.length() > 0) {
            body.put("androidId", androidId);
        }

        // Unlike download, this request identifies as the android platform and names the game in
        // X-Game.
        Request request = new Request.Builder()
                .url(StringsKt.trimEnd(baseUrl, '/')
                        + Codec.decodeXor(""))
                .header("User-Agent", "GSCode/1.1.0")
                .header("X-API-Key", Codec.decodeXor(""))
                .header("X-Platform", "android")
                .header("X-Game", gameId)
                .post(RequestBody.create(body.toString().getBytes(StandardCharsets.UTF_8), jsonType))
                .build();

        // The whole body is read as a string before the status is checked, so error replies can be
        // parsed as well.
        try (Response response = httpClient.newCall(request).execute()) {
            // response
            String raw = response.body() != null ? response.body().string() : "";
            // parse response
            if (!response.isSuccessful()) {
                // The message is the reply's "error" field, or http_<status> when that field is
                // missing.
                throw new ApiException(parseError(raw, response.code()));
            } else {
                JSONObject parsed;
                try {
                    parsed = new JSONObject(raw);
                } catch (Exception e) {
                    // A success reply that is not a JSON object becomes bad_reply with code 0.
                    throw new ApiException("bad_reply", 0);
                }
                // Even a 2xx reply fails unless the boolean field checked here is true; if the
                // field is absent it counts as false.
                if (!parsed.optBoolean("", false)) {
                    throw new ApiException(parseError(raw, response.code()));
                }
            }
        }
    }

    /**
     * Requests an access code valid for 1 to 7 days. Throws ApiException when the server rejects it.
     */
    public AccessCode requestAccessCode(String baseUrl, String gameId,
                                        List<String> gaids, String androidId,
                                        int ttlDays)
            throws ApiException, IOException, JSONException {
        // trim gaids
        List<String> cleanIds = new ArrayList<>();
        // Same cleanup as submitCode: entries are trimmed, blanks are dropped, and duplicates are
        // removed in first-seen order.
        for (String gaid : gaids) {
            String trimmed = StringsKt.trim(gaid).toString();
            if (trimmed.length() > 0) {
                cleanIds.add(trimmed);
            }
        }
        // drop duplicates, keeping the first occurrence
        cleanIds = new ArrayList<>(new LinkedHashSet<>(cleanIds));

        // ttl days, limited to 1..7
        int ttl = Math.min(Math.max(ttlDays, 1), 7);
        // request
        JSONObject body = new JSONObject();
        body.put("game", gameId);
        // The clamped value is sent, so 0 or a negative number becomes 1, 10 becomes 7, and 3
        // stays 3.
        body.put("ttlDays", ttl);
        body.put("gaids", new JSONArray(cleanIds));
        if (!cleanIds.isEmpty()) {
            body.put("gaid", cleanIds.get(0));
        }
        if (androidId.length() > 0) {
            body.put("androidId", androidId);
        }

        Request request = new Request.Builder()
                .url(StringsKt.trimEnd(baseUrl, '/')
                        + Codec.decodeXor(""))
                .header("User-Agent", "GSCode/1.1.0")
                .header("X-API-Key", Codec.decodeXor(""))
                .header("X-Platform", "android")
                .header("X-Game", gameId)
                .post(RequestBody.create(body.toString().getBytes(StandardCharsets.UTF_8), jsonType))
                .build();

        // send request
        try (Response response = httpClient.newCall(request).execute()) {
            // response
            String raw = response.body() != null ? response.body().string() : "";
            // Any non-2xx status throws before parsing, using the server's error text when it has
            // one.
            if (!response.isSuccessful()) {
                throw new ApiException(parseError(raw, response.code()));
            }
            JSONObject parsed;
            try {
                parsed = new JSONObject(raw);
            } catch (Exception e) {
                throw new ApiException("bad_reply", 0);
            }
            // A 2xx reply without a non-empty code counts as a rejection. When the server omits
            // them, expires_at defaults to 0 and ttl_days falls back to the clamped ttl that was
            // sent.
            String code = parsed.optString("code", "");
            if (code.length() == 0) {
                throw new ApiException(parseError(raw, response.code()));
            }
            // response body
            return new AccessCode(code, parsed.optLong("expires_at", 0L),
                    parsed.optInt("ttl_days", ttl));
        }
    }

    /**
     * Returns the reply's "error" string, or http_<httpCode> when raw is not a JSON object or
     * lacks that field; for example, a 503 reply with an HTML page gives http_503.
     */
    public static String parseError(String raw, int httpCode) {
        try {
            return new JSONObject(raw).optString("error", "http_" + httpCode);
        } catch (Exception e) {
            return "http_" + httpCode;
        }
    }
}
