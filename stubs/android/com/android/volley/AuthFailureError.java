// Stand-in for Volley (see VolleyError). What getHeaders may throw.
package com.android.volley;

public class AuthFailureError extends VolleyError {
    public AuthFailureError(String message) {
        super(message);
    }
}
