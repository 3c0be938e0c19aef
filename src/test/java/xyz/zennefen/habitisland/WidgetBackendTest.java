package xyz.zennefen.habitisland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class WidgetBackendTest {
    /**
     * Temporary check-in data that the server reads on every statistics request; it is deleted in
     * stopBackend.
     */
    private static Path checkins;
    private static Process backend;
    /** The requests that the backend stand-in has taken. */
    private static final List<String> requests = new CopyOnWriteArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @BeforeClass
    public static void startBackend() throws Exception {
        LocalDate today = LocalDate.now();
        checkins = Files.createTempFile("checkins", ".txt");
        // Four of s1's check-ins fall in the seven days that end today; the one a week old and s2's don't.
        Files.write(checkins, List.of("s1 " + today, "s1 " + today, "s1 " + today.minusDays(3),
                "s1 " + today.minusDays(6), "s1 " + today.minusDays(7), "s2 " + today));
        // The server is run with this JVM's own java as a single source file. It is given the
        // trust store that this JVM trusts, so the client accepts the server's key from it.
        backend = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/backend/BackendServer.java", System.getProperty("javax.net.ssl.trustStore"), "changeit",
                checkins.toString()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        // readLine blocks until the server prints. Error output is merged in, so if start-up
        // fails, its first error line is what this assertion sees.
        assertEquals("Backend stand-in listening on 127.0.0.1:443", output.readLine());
        // The list is written from this thread while tests read it, hence the copy-on-write list.
        // The daemon flag keeps the thread from holding the JVM open.
        Thread reader = new Thread(() -> output.lines().forEach(requests::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.destroy();
        // The test waits for the process to exit before the file it reads is deleted.
        backend.waitFor();
        Files.delete(checkins);
    }

    @Before
    public void signIn() throws Exception {
        // Every test starts signed in as s1, whose check-ins were written. Without both session
        // headers the server answers 401.
        session("update", new JSONObject().put("sessionId", "s1").put("sessionToken", "t1"));
    }

    private void session(String method, JSONObject options) throws Exception {
        // Each call launches a fresh activity, but they all write the same preferences, so the
        // session carries over between launches.
        AppTest.launch().call("SharedSession", method, options);
    }

    /** Places a widget as the host does, then gives it a size, which redraws it. */
    private int place(Class<? extends AppWidgetProvider> provider, int layout, int widthDp, int heightDp) {
        int id = shadowOf(manager).createWidget(provider, layout);
        Bundle size = new Bundle();
        // Min and max are set alike, so whichever bound a widget reads, it sees widthDp ×
        // heightDp.
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
        manager.updateAppWidgetOptions(id, size);
        return id;
    }

    /** Runs out the debounce, then waits up to waitMillis for the backend's answer to be delivered. */
    private static void deliver(BooleanSupplier delivered, int waitMillis) throws InterruptedException {
        // This runs main-looper tasks due within 500 ms of virtual time. The fetch itself runs on
        // a real thread and posts its result back, so each 20 ms sleep is followed by an idle to
        // run that post. For example, waitMillis 10 000 gives up to 500 rounds, and the loop stops
        // early once delivered holds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int i = 0; i < waitMillis / 20 && !delivered.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Places a statistics widget of that size and waits until it shows the backend's count. */
    private int showStatistics(int widthDp, int heightDp) throws InterruptedException {
        int id = place(WidgetStatistics.class, R.layout.widget_statistics, widthDp, heightDp);
        TextView count = view(id, R.id.widget_statistics_the_count_text);
        // The count text stays empty until the response is delivered.
        deliver(() -> count.getText().length() > 0, 10_000);
        return id;
    }

    private <T extends View> T view(int widgetId, int viewId) {
        return shadowOf(manager).getViewFor(widgetId).findViewById(viewId);
    }

    private void assertTapOpensMainActivity(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the start it returns, so repeated taps each check their
        // own start.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Places an island preview of that size and waits until it shows the backend's image. */
    private ImageView showIsland(int widthDp, int heightDp) throws InterruptedException {
        int id = place(WidgetIslandPreview.class, R.layout.widget_island_preview, widthDp, heightDp);
        ImageView image = view(id, R.id.widget_island_preview_the_main_image);
        // The image has no drawable until the fetched bitmap arrives.
        deliver(() -> image.getDrawable() != null, 10_000);
        return image;
    }

    @Test
    public void islandPreviewShowsTheScaledIsland() throws Exception {
        ImageView image = showIsland(300, 150);

        // 300 × 150 dp at density 1 is 7 × 4 cells of 48 dp: a 112 × 64 px image, drawn 3 times over.
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(112 * 3, shown.getWidth());
        assertEquals(64 * 3, shown.getHeight());
        // The last logged line is the most recent request, with the query the widget built.
        assertEquals("GET /island-image?cols=7&rows=4", requests.get(requests.size() - 1));
        assertTapOpensMainActivity(image);
    }

    @Test
    public void islandPreviewKeepsAllOfACappedGrid() throws Exception {
        ImageView image = showIsland(864, 150);

        // 18 columns exceed the limit of 12: 12 are fetched (192 × 64 px) and drawn 3 × 1.5 times over.
        assertEquals("GET /island-image?cols=12&rows=4", requests.get(requests.size() - 1));
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // 864 is 192 × 4.5, so all 12 fetched columns span the widget's full width rather than
        // being cropped.
        assertEquals(864, shown.getWidth());
        // 288 is 64 × 4.5, the same factor as the width, so the grid keeps its shape.
        assertEquals(288, shown.getHeight());
    }

    @Test
    public void statisticsShowsTheSevenDayCountAndChart() throws Exception {
        int id = showStatistics(250, 110);

        // The count shows the server's total for the signed-in session.
        assertEquals("4", ((TextView) view(id, R.id.widget_statistics_the_count_text)).getText().toString());
        assertEquals("近七日打卡", ((TextView) view(id, R.id.widget_statistics_the_description_text)).getText().toString());
        Bitmap chart = ((BitmapDrawable) ((ImageView) view(id, R.id.widget_statistics_the_main_image)).getDrawable()).getBitmap();
        // At density 1 the chart is as wide in px as the widget is in dp.
        assertEquals(250, chart.getWidth());
        assertTapOpensMainActivity(view(id, R.id.widget_statistics_main_layout));
    }

    @Test
    public void statisticsLabelIsShortWhenTallAndNarrow() throws Exception {
        // 110 × 250 dp is narrower than it is tall, which selects the short label.
        int id = showStatistics(110, 250);
        assertEquals("七日", ((TextView) view(id, R.id.widget_statistics_the_description_text)).getText().toString());
    }

    @Test
    public void signedOutOrWithoutSizeNothingIsFetched() throws Exception {
        int id = showStatistics(250, 110);
        TextView count = view(id, R.id.widget_statistics_the_count_text);
        // Requests taken so far; any fetch after this point would raise the size.
        int taken = requests.size();

        // Signed out, a resize fetches nothing and the widget keeps what it showed.
        session("clear", new JSONObject());
        place(WidgetIslandPreview.class, R.layout.widget_island_preview, 300, 150);
        // Empty options are a resize that carries no size.
        manager.updateAppWidgetOptions(id, new Bundle());
        // Signed in but with no size yet, nothing is fetched either.
        signIn();
        // createWidget alone gives no size options.
        int unsized = shadowOf(manager).createWidget(WidgetIslandPreview.class, R.layout.widget_island_preview);
        // The condition is always false, so the full 1000 ms (50 rounds) passes, giving any stray
        // fetch time to show up.
        deliver(() -> false, 1000);

        assertEquals(taken, requests.size());
        assertEquals("4", count.getText().toString());
        assertNull(((ImageView) view(unsized, R.id.widget_island_preview_the_main_image)).getDrawable());
    }

    @Test
    public void placedIdsAreKeptThroughDeleteAndRestore() {
        keepsIds(WidgetIslandPreview.class, R.layout.widget_island_preview, "MyWidgetPrefs_IslandPreview");
        keepsIds(WidgetStatistics.class, R.layout.widget_statistics, "MyWidgetPrefs_Statistics");
    }

    private void keepsIds(Class<? extends AppWidgetProvider> provider, int layout, String prefs) {
        // Both ids should be stored as soon as the widgets are placed.
        int[] ids = shadowOf(manager).createWidgets(provider, layout, 2);
        assertEquals(Set.of(ids[0] + "", ids[1] + ""), storedIds(prefs));

        broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0]));
        assertEquals(Set.of(ids[1] + ""), storedIds(prefs));

        // A restore maps the old id to the new one, so only 99 should remain.
        broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_RESTORED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OLD_IDS, new int[]{ids[1]})
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{99}));
        assertEquals(Set.of("99"), storedIds(prefs));
    }

    private void broadcast(Class<?> provider, Intent intent) {
        // The explicit component sends the broadcast only to this provider. The idle runs its
        // receiver before the preferences are read.
        app.sendBroadcast(intent.setComponent(new ComponentName(app, provider)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stored ids, less the empty entry that splitting an empty list leaves. */
    private Set<String> storedIds(String prefs) {
        // The ids are stored comma-joined under "Ids". A missing value gives "", which splits into
        // one empty entry.
        Set<String> ids = new HashSet<>(Arrays.asList(
                app.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("Ids", "").split(",")));
        ids.remove("");
        return ids;
    }
}
