// Stand-in for Capacitor (see annotation/CapacitorPlugin). One call from the page: its options in,
// what it resolved out.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {
    private final JSONObject options;
    private JSObject result;

    PluginCall(JSONObject options) {
        this.options = options;
    }

    /** The option's value, or null where the page gave none. */
    public String getString(String name) {
        return options.isNull(name) ? null : options.optString(name);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject data) {
        result = data;
    }

    JSObject getResult() {
        return result;
    }
}
