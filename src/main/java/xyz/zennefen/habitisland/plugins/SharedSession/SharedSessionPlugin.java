/*
 * Capacitor plugin that lets the web layer store or clear the session credentials in
 * "SharedSession", which the statistics widget reads before it requests data.
 */
package xyz.zennefen.habitisland.plugins.SharedSession;

import android.content.Context;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SharedSession")
public class SharedSessionPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        // commit writes synchronously, so the credentials are on disk before the call resolves.
        getContext().getSharedPreferences("SharedSession", Context.MODE_PRIVATE).edit().putString("session-id", call.getString("sessionId")).putString("session-token", call.getString("sessionToken")).commit();
        call.resolve();
    }

    @PluginMethod
    public void clear(PluginCall call) {
        // Empty values make drawWidget stop early.
        getContext().getSharedPreferences("SharedSession", Context.MODE_PRIVATE).edit().putString("session-id", "").putString("session-token", "").commit();
        call.resolve();
    }

}
