package com.minenix.balado.utilities;

import android.content.Context;
import android.util.Pair;

import com.minenix.balado.R;

import java.io.IOException;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A blocking call to the web API: "get", or "post" with form fields. Run it off the main thread.
 */
public class HttpConnection {

    private static final String TAG = HttpConnection.class.getName();

    private final Context context;
    private final String url;
    private final String method;
    private final List<Pair<String, String>> params;

    public HttpConnection(Context context, String url, String method, List<Pair<String, String>> params) {
        this.context = context;
        this.url = url;
        this.method = method;
        this.params = params;
    }

    /**
     * The body of the answer, or "" when the call fails or the server answers with an error status.
     */
    public String getResult() {
        Request.Builder request = new Request.Builder().url(url)
                .addHeader("api-version", context.getString(R.string.API_VERSION));
        if ("post".equalsIgnoreCase(method)) {
            FormBody.Builder form = new FormBody.Builder();
            if (params != null) {
                for (Pair<String, String> param : params) {
                    form.add(param.first, param.second);
                }
            }
            request.post(form.build());
        }
        try (Response response = Utils.getOkHttpClient(context).newCall(request.build()).execute()) {
            return response.isSuccessful() && response.body() != null ? response.body().string() : "";
        } catch (IOException | IllegalArgumentException e) {
            Utils.error(TAG, "Request failed: " + url, e);
            return "";
        }
    }
}
