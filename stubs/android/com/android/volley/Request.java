// Stand-in for Volley (see VolleyError). A GET of a URL with headers; subclasses read the body.
package com.android.volley;

import java.util.Collections;
import java.util.Map;

public abstract class Request<T> {
    /** Only GET is sent. */
    public interface Method {
        int GET = 0;
    }

    private final String url;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;

    protected Request(String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return Collections.emptyMap();
    }

    /** Turns a 2xx body into the result, or throws a VolleyError. */
    protected abstract T parseResponse(byte[] body) throws VolleyError;

    void deliverResponse(T response) {
        listener.onResponse(response);
    }

    void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }
}
