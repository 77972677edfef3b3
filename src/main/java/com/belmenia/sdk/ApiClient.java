/*
 * Builds authenticated JSON requests to paths under the global base URL and runs them
 * synchronously on one shared HTTP client. Each verb helper starts from getBuilder, so every call
 * carries the same headers, then passes the builder to execute, which turns the reply into a
 * JSONObject or throws.
 */
package com.belmenia.sdk;

import com.belmenia.sdk.vendor.okhttp.Credentials;
import com.belmenia.sdk.vendor.okhttp.MediaType;
import com.belmenia.sdk.vendor.okhttp.OkHttpClient;
import com.belmenia.sdk.vendor.okhttp.Request;
import com.belmenia.sdk.vendor.okhttp.RequestBody;
import com.belmenia.sdk.vendor.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the device API: every request carries the app key (as the basic-auth user, the same
 * credential MessageActivity answers an auth challenge with) and asks for JSON. A reply that is
 * not 2xx throws HttpResponseException with its status.
 */
class ApiClient {

    /**
     * Content type of every PUT and POST body, which is always the JSONObject's toString text.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final String appKey;
    /**
     * One client per ApiClient, reused for all of its calls.
     */
    private final OkHttpClient client = new OkHttpClient();

    ApiClient(String appKey) {
        this.appKey = appKey;
    }

    protected Request.Builder getBuilder() {
        return new Request.Builder()
                .header("Authorization", Credentials.basic(appKey, ""))
                .header("Accept", "application/json");
    }

    protected JSONObject get(String path) throws IOException {
        // The base URL is read on every call, so a change to it applies from the next request;
        // path is appended with no separator added.
        return execute(getBuilder().url(Global.getBaseURL() + path).get());
    }

    protected JSONObject put(String path, JSONObject json) throws IOException {
        return execute(getBuilder().url(Global.getBaseURL() + path).put(RequestBody.create(JSON, json.toString())));
    }

    protected JSONObject post(String path, JSONObject json) throws IOException {
        return execute(getBuilder().url(Global.getBaseURL() + path).post(RequestBody.create(JSON, json.toString())));
    }

    protected JSONObject post(String path) throws IOException {
        // Sends an empty JSON object as the body rather than no body at all.
        return post(path, new JSONObject());
    }

    protected JSONObject delete(String path) throws IOException {
        return execute(getBuilder().url(Global.getBaseURL() + path).delete());
    }

    private JSONObject execute(Request.Builder builder) throws IOException {
        // Blocks the calling thread until the reply arrives; network failures surface as
        // IOException.
        Response response = client.newCall(builder.build()).execute();
        String body = response.body().string();
        // Any status outside 200 to 299 fails: 404 throws HttpResponseException with 404, while
        // 204 passes on.
        if (response.code() < 200 || response.code() > 299) {
            throw new HttpResponseException(response.code(), response.message());
        }
        try {
            // An empty or blank body, such as a 204 reply's, becomes an empty JSONObject instead
            // of a parse error.
            return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        } catch (JSONException e) {
            // Non-JSON bodies are rethrown as IOException, so callers handle a single checked
            // exception type.
            throw new IOException("Malformed reply: " + e.getMessage());
        }
    }
}
