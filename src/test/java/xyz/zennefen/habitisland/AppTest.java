/*
 * Robolectric tests that start MainActivity the way the launcher does and drive its bridge as the
 * web page would, calling plugins by name with JSON options. Each test then checks the effects
 * that stay behind. These are the SharedSession preferences, the values the Android-Widget plugin
 * resolves, the activity started by tapping a habit card widget, and the declaration of
 * AppWidgetService. The static launch() helper is also used by WidgetBackendTest, so its sign-in
 * goes through the same plugin path.
 */
package xyz.zennefen.habitisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.RemoteViews;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import xyz.zennefen.habitisland.plugins.SharedSession.SharedSessionPlugin;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Preferences read through the application are the same files that the plugins write through
     * the activity's context, so the tests can read the plugins' effects back from here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as its launcher does and returns the bridge that the web page calls. */
    static Bridge launch() {
        // setup() runs the activity through onCreate, which is where the bridge is built. Calling
        // getBridge on an activity that was only constructed would return null.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    }

    @Test
    public void launchBuildsTheBridgeWithBothPlugins() {
        // The launch intent comes from the manifest's launcher entry. Checking its class shows
        // that launch() starts the same activity the launcher would.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        Bridge bridge = launch();
        assertTrue(bridge.getPlugin("SharedSession") instanceof SharedSessionPlugin);
        assertTrue(bridge.getPlugin("Android-Widget") instanceof WidgetSDK);
    }

    @Test
    public void sharedSessionUpdateStoresTheSession() throws Exception {
        // call returns null when the plugin method never resolves, so a non-null result means
        // update resolved.
        assertTrue(launch().call("SharedSession", "update",
                new JSONObject().put("sessionId", "s1").put("sessionToken", "t1")) != null);
        SharedPreferences session = app.getSharedPreferences("SharedSession", Context.MODE_PRIVATE);
        assertEquals("s1", session.getString("session-id", null));
        assertEquals("t1", session.getString("session-token", null));
    }

    @Test
    public void sharedSessionClearEmptiesTheSession() throws Exception {
        Bridge bridge = launch();
        bridge.call("SharedSession", "update", new JSONObject().put("sessionId", "s1").put("sessionToken", "t1"));
        assertTrue(bridge.call("SharedSession", "clear", new JSONObject()) != null);
        SharedPreferences session = app.getSharedPreferences("SharedSession", Context.MODE_PRIVATE);
        // clear leaves empty strings rather than removing the keys. A removed key would read back
        // as the null default here and fail these checks.
        assertEquals("", session.getString("session-id", null));
        assertEquals("", session.getString("session-token", null));
    }

    @Test
    public void widgetPluginEchoesTheValue() throws Exception {
        assertEquals("hi", launch().call("Android-Widget", "echo", new JSONObject().put("value", "hi")).get("value"));
    }

    @Test
    public void widgetPluginResolvesTheWidgetIdOrNull() throws Exception {
        Bridge bridge = launch();
        assertEquals("7", bridge.call("Android-Widget", "getWidgetConfig", new JSONObject().put("widget-id", "7")).get("value"));
        // Without a "widget-id" option, getString gives null, and putting a null value leaves the
        // key out, so opt finds nothing.
        assertNull(bridge.call("Android-Widget", "getWidgetConfig", new JSONObject()).opt("value"));
    }

    @Test
    public void habitCardTapOpensTheDeepLinkAndRedrawsTheCards() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(WidgetHabitCard.class, R.layout.widget_habit_card);
        Button button = shadowOf(manager).getViewFor(id).findViewById(R.id.widget_habit_card_button);
        // Replacing the card with a different layout lets the final check tell whether the tap
        // drew the card again.
        manager.updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.widget_island_preview));

        button.performClick();
        // The click's work is posted to the main looper, so it has to be run before the started
        // activity and the redrawn view can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("habitisland://123/", opened.getDataString());
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        // The view is a Button again, so the island preview set above has been replaced by the
        // card layout.
        assertTrue(shadowOf(manager).getViewFor(id) instanceof Button);
    }

    @Test
    public void appWidgetServiceStartsButCannotBeBound() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared in the
        // manifest, so this line checks the declaration.
        app.getPackageManager().getServiceInfo(new ComponentName(app, AppWidgetService.class), 0);
        AppWidgetService service = Robolectric.buildService(AppWidgetService.class).create().startCommand(0, 1).get();
        assertThrows(UnsupportedOperationException.class, () -> service.onBind(new Intent()));
    }
}
