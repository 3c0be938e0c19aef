// Stand-in for Volley (see VolleyError). The callbacks a request delivers to on the main thread.
package com.android.volley;

public class Response<T> {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }
}
