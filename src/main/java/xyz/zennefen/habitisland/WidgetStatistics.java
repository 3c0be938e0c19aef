/*
 * Shows a home-screen widget with a count of check-ins over seven days and a bar chart for each
 * day. Each lifecycle callback reads the comma-joined widget ids kept under "Ids" in
 * "MyWidgetPrefs_Statistics", and most of them change that set and write it back. Options changes,
 * the MIUI update broadcast, package replacement and boot all lead into onUpdate, which records
 * the ids and calls drawWidget for each one. drawWidget needs the session id and token stored in
 * "SharedSession". It hands a Volley GET to WidgetDebounceHelper, and the response callback draws
 * a bitmap and pushes the RemoteViews. The static queue is shared by every redraw.
 */
package xyz.zennefen.habitisland;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.RemoteViews;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class WidgetStatistics extends AppWidgetProvider {
    /**
     * One request queue, with its dispatcher threads, serves every redraw.
     */
    private static RequestQueue queue;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize goes through onUpdate, so the id is also added to the stored set again before
        // the widget is redrawn at its new size.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyWidgetPrefs_Statistics", Context.MODE_PRIVATE);
        String idsString = sharedPreferences.getString("Ids", "");
        // Splitting an empty stored string gives one empty element, so the set can hold ""
        // alongside real ids.
        Set<String> ids = new HashSet<>(Arrays.asList(idsString.split(",")));
        Log.d("Statistics", ids.toString());
        for (int appWidgetId : appWidgetIds) {
            // Ids that are not in the set are ignored by remove, so deleting an unknown widget
            // leaves the stored set unchanged.
            ids.remove(String.valueOf(appWidgetId));
        }
        Log.d("Statistics", ids.toString());
        String newString = TextUtils.join(",", ids);
        sharedPreferences.edit().putString("Ids", newString).apply();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("IslandPreview", "Disabled.");
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyWidgetPrefs_Statistics", Context.MODE_PRIVATE);
        String idsString = sharedPreferences.getString("Ids", "");
        Set<String> ids = new HashSet<>(Arrays.asList(idsString.split(",")));
        Log.d("Statistics", ids.toString());
        // The last instance is gone, so every stored id is dropped; joining an empty set stores an
        // empty string.
        ids.clear();
        String newString = TextUtils.join(",", ids);
        sharedPreferences.edit().putString("Ids", newString).apply();
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("IslandPreview", "Enabled.");
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyWidgetPrefs_Statistics", Context.MODE_PRIVATE);
        String idsString = sharedPreferences.getString("Ids", "");
        Set<String> ids = new HashSet<>(Arrays.asList(idsString.split(",")));
        // Only logs the stored set; nothing is written and nothing is drawn here.
        Log.d("Statistics", ids.toString());
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The MIUI launcher sends its own update action but puts the ids in the standard extra, so
        // they are passed on to onUpdate.
        if ("miui.appwidget.action.APPWIDGET_UPDATE".equals(intent.getAction())) {
            int[] ids = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, ids);
        }
        // After a reboot or an app update, the ids come from AppWidgetManager rather than from the
        // stored set, so every live instance is redrawn.
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetStatistics.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        // The base class still handles the standard widget actions and turns them into the
        // callbacks above.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.d("IslandPreview", "Restored: old: " + Arrays.toString(oldWidgetIds) + " new: " + Arrays.toString(newWidgetIds));
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyWidgetPrefs_Statistics", Context.MODE_PRIVATE);
        String idsString = sharedPreferences.getString("Ids", "");
        Set<String> ids = new HashSet<>(Arrays.asList(idsString.split(",")));
        Log.d("Statistics", ids.toString());
        // Ids from before the backup are swapped for the ids assigned after the restore; then
        // every stored id is redrawn, not only the new ones.
        for (int oldWidgetId : oldWidgetIds) ids.remove(String.valueOf(oldWidgetId));
        for (int newWidgetId : newWidgetIds) ids.add(String.valueOf(newWidgetId));
        Log.d("Statistics", ids.toString());
        String newString = TextUtils.join(",", ids);
        sharedPreferences.edit().putString("Ids", newString).apply();
        for (String id : ids) {
            // Skips the empty entry that splitting an empty stored string produces, which would
            // otherwise make parseInt throw.
            if (Objects.equals(id, "")) continue;
            drawWidget(context, Integer.parseInt(id));
        }
        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("IslandPreview", "Updated: " + Arrays.toString(appWidgetIds));
        SharedPreferences sharedPreferences = context.getSharedPreferences("MyWidgetPrefs_Statistics", Context.MODE_PRIVATE);
        String idsString = sharedPreferences.getString("Ids", "");
        Set<String> ids = new HashSet<>(Arrays.asList(idsString.split(",")));
        Log.d("Statistics", ids.toString());
        // The HashSet drops duplicates, and the order of the joined string does not follow the
        // order in which the ids were added.
        for (int appWidgetId : appWidgetIds) {
            ids.add(String.valueOf(appWidgetId));
        }
        Log.d("Statistics", ids.toString());
        String newString = TextUtils.join(",", ids);
        sharedPreferences.edit().putString("Ids", newString).apply();
        // Only the ids passed in are drawn, even though the stored set may hold more.
        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Returns without drawing when there is no session or the size is zero; otherwise it debounces
     * a request whose response builds and pushes the whole widget.
     */
    private void drawWidget(Context context, int appWidgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_statistics);

        SharedPreferences sharedPreferences = context.getSharedPreferences("SharedSession", Context.MODE_PRIVATE);
        String sessionID = sharedPreferences.getString("session-id", "");
        // SharedSessionPlugin.clear writes empty strings, so after a sign-out the widget keeps
        // whatever it last showed.
        if (Objects.equals(sessionID, "")) return;
        String sessionToken = sharedPreferences.getString("session-token", "");
        if (Objects.equals(sessionToken, "")) return;
        WidgetSizeProvider widgetSizeProvider = new WidgetSizeProvider(context);
        Pair<Integer, Integer> appWidgetSize = widgetSizeProvider.getWidgetSize(appWidgetId);
        final int width = appWidgetSize.first;
        final int height = appWidgetSize.second;
        // A zero dimension would make Bitmap.createBitmap throw further on, so the draw is
        // skipped.
        if (width == 0 || height == 0) return;
        Log.d("Widget Statistics", "drawWidget: appWidgetSize:" + appWidgetSize);

        Map<String, String> headers = new HashMap<>();
        headers.put("x-session-id", sessionID);
        headers.put("x-session-token", sessionToken);
        WidgetDebounceHelper widgetDebounceHelper = WidgetDebounceHelper.getInstance();
        widgetDebounceHelper.placeRunnable(appWidgetId, () -> {
            // Created lazily from the application context so that the long-lived queue does not
            // hold this callback's context.
            if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
            JsonObjectRequest objectRequest = new JsonObjectRequest(
                    Request.Method.GET,
                    "https://api.widget-backend.example/trpc/habit.getHabitStatisticsForSevenDays",
                    null,
                    jsonResponse -> {
                        try {
                            // The expected shape is result.data.total for the count and
                            // result.data.byDate for the daily entries, each with a "count" field.
                            JSONObject result = jsonResponse.getJSONObject("result");
                            JSONObject data = result.getJSONObject("data");
                            String count = Integer.toString(data.getInt("total"));
                            JSONArray dailyArray = data.getJSONArray("byDate");
                            // Text scales with the widget's height: the count is 20% of the height
                            // and the description 10%, converted from px to sp.
                            views.setFloat(R.id.widget_statistics_the_count_text, "setTextSize", (float) (widgetSizeProvider.px2sp(height) * 0.2));
                            views.setViewPadding(R.id.widget_statistics_the_count_text, 0, 0, (int) (0.08 * width), 0);
                            views.setFloat(R.id.widget_statistics_the_description_text, "setTextSize", (float) (widgetSizeProvider.px2sp(height) * 0.1));
                            views.setViewPadding(R.id.widget_statistics_the_description_text, 0, 0, (int) (0.05 * width), 0);
                            views.setTextViewText(R.id.widget_statistics_the_count_text, count);
                            // For a tall, narrow widget such as 200x400, 400 > 300, so the shorter
                            // label is used.
                            views.setTextViewText(R.id.widget_statistics_the_description_text, height > 1.5 * width ? "七日" : "近七日打卡");
                            Bitmap widget = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(widget);
                            Paint paint = new Paint();
                            // Past days use a translucent fill (alpha 0x99), and the last bar uses
                            // the same colour fully opaque.
                            paint.setColor(Color.parseColor("#99f3f4e7"));
                            paint.setStyle(Paint.Style.FILL);
                            Paint todayPaint = new Paint();
                            todayPaint.setColor(Color.parseColor("#fff3f4e7"));
                            todayPaint.setStyle(Paint.Style.FILL);
                            float spacing = (float) (0.03 * width);
                            float xSpacing = (float) (0.04 * width);
                            float ySpacing = (float) (0.45 * height);
                            int radius = (int) (0.025 * width);
                            // Draw rounded rectangles
                            float columnWidth = (width - xSpacing * 2) / dailyArray.length();
                            // Bars span from 45% to 95% of the height, so the range is half the
                            // height; at a height of 200 it is 190 - 90 = 100.
                            float columnHeightRange = (height - (float) (0.05 * height)) - ySpacing;
                            // A floor of 5 keeps small counts from filling the chart, and adding 1
                            // to each count gives a zero day a visible stub.
                            int maxCount = 5;
                            int[] heights = new int[dailyArray.length()];
                            for (int i = 0; i < dailyArray.length(); i++) {
                                JSONObject dayStatistics = dailyArray.getJSONObject(i);
                                Log.d("Statistics", dayStatistics.toString());
                                heights[i] = dayStatistics.getInt("count") + 1;
                                // A day whose count + 1 is above 5 becomes the maximum; for a
                                // count of 9, maxCount is 10 and that bar fills the whole range.
                                if (heights[i] > maxCount) maxCount = heights[i];
                            }
                            for (int i = 0; i < heights.length; i++) {
                                float left = (float) (i * columnWidth + xSpacing + spacing / 2.0);
                                // At a height of 200 with maxCount 5, a count of 0 gives top = 90
                                // + (1 - 1/5) × 100 = 170, which makes a bar 20 px tall.
                                float top = ySpacing + (1 - (float) heights[i] / maxCount) * columnHeightRange;
                                // Each bar is inset by spacing/2 on both sides; at a width of 400
                                // that is 6 px, so each bar is about 40.6 px wide.
                                float right = (float) ((i + 1) * columnWidth + xSpacing - spacing / 2.0);
                                float bottom = height - (float) (0.05 * height);
                                RectF rect = new RectF(left, top, right, bottom);
                                // The last entry of byDate is drawn with the opaque paint.
                                canvas.drawRoundRect(rect, radius, radius, i == heights.length - 1 ? todayPaint : paint);
                            }
                            views.setImageViewBitmap(R.id.widget_statistics_the_main_image, widget);
                            Intent intent = new Intent(context, MainActivity.class);
                            // Tapping opens MainActivity; a mutability flag is required for
                            // PendingIntents from Android 12 on.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            views.setOnClickPendingIntent(R.id.widget_statistics_main_layout, pendingIntent);
                            // The update is pushed only after the whole response has been parsed;
                            // on a JSONException or a network error the widget keeps its previous
                            // content.
                            appWidgetManager.updateAppWidget(appWidgetId, views);
                        } catch (JSONException ignored) {
                        }
                    },
                    error -> {
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // Sends the session credentials with each request.
                    return headers;
                }
            };
            queue.add(objectRequest);
        });
    }
}
