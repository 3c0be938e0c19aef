/*
 * Capacitor bridge activity that registers the session-sharing plugin and the widget plugin, and
 * only then runs super.onCreate, so web code can call both.
 */
package xyz.zennefen.habitisland;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

import xyz.zennefen.habitisland.plugins.SharedSession.SharedSessionPlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    this.registerPlugin(SharedSessionPlugin.class);
    this.registerPlugin(WidgetSDK.class);
    super.onCreate(savedInstanceState);
  }
}
