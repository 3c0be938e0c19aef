// Stand-in for Volley (com.android.volley), which no registry here serves; written from the
// widgets' calls. Why a request failed: an I/O error, a non-2xx status or an unreadable body.
package com.android.volley;

public class VolleyError extends Exception {
    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
