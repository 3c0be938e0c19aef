/*
 * Capacitor plugin registered as Android-Widget that exposes four methods to web code. Each reads
 * one string argument, value for echo and widget-id for the others, and resolves the call with it
 * under the key value; none of them touches widget state.
 */
package xyz.zennefen.habitisland;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Android-Widget")
public class WidgetSDK extends Plugin {

    /**
     * Returns its input unchanged, which lets web code check a bridge round trip.
     */
    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }

    @PluginMethod
    public void getWidgetConfig(PluginCall call) {
        String widgetId = call.getString("widget-id");

        JSObject ret = new JSObject();
        ret.put("value", widgetId);
        call.resolve(ret);
    }

    @PluginMethod
    public void setWidgetConfig(PluginCall call) {
        String widgetId = call.getString("widget-id");

        JSObject ret = new JSObject();
        ret.put("value", widgetId);
        call.resolve(ret);
    }

    @PluginMethod
    public void refreshWidget(PluginCall call) {
        String widgetId = call.getString("widget-id");

        JSObject ret = new JSObject();
        ret.put("value", widgetId);
        call.resolve(ret);
    }
}
