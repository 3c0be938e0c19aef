// Stand-in for Capacitor (see annotation/CapacitorPlugin). No WebView here: the page's side is
// played by whoever calls call(), by plugin name, method name and JSON options.
package com.getcapacitor;

import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Context context, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
            plugin.context = context;
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
        }
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /** Runs the plugin's PluginMethod of that name and returns what it resolved, or null. */
    public JSObject call(String pluginName, String methodName, JSONObject options) throws ReflectiveOperationException {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) throw new IllegalArgumentException("No plugin " + pluginName);
        Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
        if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
        PluginCall call = new PluginCall(options);
        method.invoke(plugin, call);
        return call.getResult();
    }
}
