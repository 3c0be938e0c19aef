/*
 * App widget provider that renders a server-generated island image into each widget instance. A
 * comma-separated set of known widget ids lives in the MyWidgetPrefs_IslandPreview preferences:
 * ids are added on update, removed on delete, cleared on disable and remapped on restore. Drawing
 * needs a session id and token from the SharedSession preferences, turns the widget's pixel size
 * into a grid of columns and rows capped at SIZE_LIMIT, and hands a Volley image request to
 * WidgetDebounceHelper. The response is upscaled without filtering and pushed to the widget with a
 * tap that opens MainActivity.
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
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class WidgetIslandPreview extends AppWidgetProvider {
    /**
     * Multiplies both the 16 dp grid cell and the image scale, so one grid cell spans 48 dp of
     * widget and each image pixel is drawn 3 times extra_scale dp wide.
     */
    private final int ADDITIONAL_RENDER_RATIO = 3;
    /**
     * Largest column or row count requested; larger widgets get a capped grid drawn bigger through
     * extra_scale.
     */
    private final int SIZE_LIMIT = 12;
    /**
     * One request queue, with its dispatcher threads, serves every redraw.
     */
    private static RequestQueue queue;

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // A resize is handled as an update of this one id, which records it and redraws it at the
        // new size.
        onUpdate(context, appWidgetManager, new int[]{appWidgetId});
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences sp = context.getSharedPreferences("MyWidgetPrefs_IslandPreview", Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(Arrays.asList(sp.getString("Ids", "").split(",")));
        Log.d("IslandPreview", ids.toString());
        // Ids that are not present are ignored; the set is written back comma-joined in no fixed
        // order, and apply() saves asynchronously.
        for (int id : appWidgetIds) ids.remove(String.valueOf(id));
        sp.edit().putString("Ids", TextUtils.join(",", ids)).apply();
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("Island Preview", "Disabled.");

        SharedPreferences sp = context.getSharedPreferences("MyWidgetPrefs_IslandPreview", Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(Arrays.asList(sp.getString("Ids", "").split(",")));
        Log.d("IslandPreview", ids.toString());
        // The last instance is gone, so the stored set is emptied and no old ids carry over into a
        // later enable.
        ids.clear();
        sp.edit().putString("Ids", TextUtils.join(",", ids)).apply();
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        Log.d("Island Preview", "Enabled.");
        SharedPreferences sp = context.getSharedPreferences("MyWidgetPrefs_IslandPreview", Context.MODE_PRIVATE);
        // Only logs the stored ids; nothing is written on enable.
        Set<String> ids = new HashSet<>(Arrays.asList(sp.getString("Ids", "").split(",")));
        Log.d("IslandPreview", ids.toString());
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("WidgetIslandPreview", context.toString() + intent.toString());
        // The base class does not handle this vendor update action, so its id extra is passed
        // straight to onUpdate.
        if("miui.appwidget.action.APPWIDGET_UPDATE".equals(intent.getAction())) {
            int[] widgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            onUpdate(context, AppWidgetManager.getInstance(context), widgetIds);
        }
        // After an app update or a reboot, every current instance of this provider is looked up
        // and passed to onUpdate.
        if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
            || intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
        ) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            ComponentName thisWidget = new ComponentName(context, WidgetIslandPreview.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            onUpdate(context, appWidgetManager, appWidgetIds);
        }
        // super.onReceive then dispatches the standard widget actions to the matching callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        Log.d("Island Preview", "Restored: old: " + Arrays.toString(oldWidgetIds) + " new: " + Arrays.toString(newWidgetIds));

        SharedPreferences sp = context.getSharedPreferences("MyWidgetPrefs_IslandPreview", Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(Arrays.asList(sp.getString("Ids", "").split(",")));
        Log.d("IslandPreview", ids.toString());
        // Old ids are swapped for the new ones; every stored id, not only the restored ones, is
        // then redrawn.
        for (int id : oldWidgetIds) ids.remove(String.valueOf(id));
        for (int id : newWidgetIds) ids.add(String.valueOf(id));
        Log.d("IslandPreview", ids.toString());
        sp.edit().putString("Ids", TextUtils.join(",", ids)).apply();

        for (String id : ids) {
            // An empty stored string splits into one empty element, which is skipped instead of
            // being parsed as a number.
            if (Objects.equals(id, "")) continue;
            drawWidget(context, Integer.parseInt(id));
        }

        super.onRestored(context, oldWidgetIds, newWidgetIds);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Island Preview", "Updated: " + Arrays.toString(appWidgetIds));
        SharedPreferences sp = context.getSharedPreferences("MyWidgetPrefs_IslandPreview", Context.MODE_PRIVATE);
        Set<String> ids = new HashSet<>(Arrays.asList(sp.getString("Ids", "").split(",")));
        Log.d("IslandPreview", ids.toString());
        // Ids are recorded before drawing, so the set lists every instance that has gone through
        // onUpdate.
        for (int id : appWidgetIds) ids.add(String.valueOf(id));
        Log.d("IslandPreview", ids.toString());
        sp.edit().putString("Ids", TextUtils.join(",", ids)).apply();

        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Builds the request for one instance and leaves the network call to a debounced task. It
     * returns without drawing while either session value is empty or the widget reports a zero
     * dimension, so the widget keeps whatever it last showed.
     */
    private void drawWidget(Context context, int appWidgetId) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_island_preview);

        SharedPreferences sp = context.getSharedPreferences("SharedSession", Context.MODE_PRIVATE);
        String sessionId = sp.getString("session-id", "");
        if (Objects.equals(sessionId, "")) {
            return;
        }
        String sessionToken = sp.getString("session-token", "");
        if (Objects.equals(sessionToken, "")) {
            return;
        }

        // getWidgetSize returns pixels, converted from the dp option values that AppWidgetManager
        // reports.
        WidgetSizeProvider widgetSizeTool = new WidgetSizeProvider(context);
        Pair<Integer, Integer> widgetSize = widgetSizeTool.getWidgetSize(appWidgetId);
        int width = widgetSize.first; // Width in px
        int height = widgetSize.second; // Height in px
        // Don't render while the widget has no size yet
        if (width == 0 || height == 0) return;
        float density = context.getResources().getDisplayMetrics().density;

        // Cell size in px. Example: a 300 x 150 dp widget at density 2 is 600 x 300 px and the
        // cell is 96 px, giving ceil(6.25) = 7 columns and ceil(3.125) = 4 rows.
        final float _1x1_ISLAND_GRID_SIZE = 16.0f * density * ADDITIONAL_RENDER_RATIO;
        int _island_col = (int) Math.ceil(width / _1x1_ISLAND_GRID_SIZE); //每行共几个格子
        int _island_row = (int) Math.ceil(height / _1x1_ISLAND_GRID_SIZE); //每列共几个格子
        Log.d("Island Preview", "original islandCol: " + _island_col + ", original islandRow: " + _island_row);

        float extra_scale = 1;

        // Above the cap the larger count sets extra_scale, and each count is clamped. Example: 18
        // columns and 9 rows give extra_scale 18 / 12 = 1.5 with 12 columns and 9 rows, so the
        // smaller image is drawn 1.5 times larger.
        if (_island_row > SIZE_LIMIT || _island_col > SIZE_LIMIT) {
            extra_scale = Math.max(_island_col, _island_row) / (float) SIZE_LIMIT;
            if (_island_row > SIZE_LIMIT) _island_row = SIZE_LIMIT;
            if (_island_col > SIZE_LIMIT) _island_col = SIZE_LIMIT;
        }

        Log.d("Island Preview", "widget size: " + widgetSize + ", density: " + density + ", extra_scale: " + extra_scale);


        // The grid dimensions go to the server as the cols and rows query parameters.
        final String url = Uri.parse("https://api.island-service.example/island-image")
                .buildUpon()
                .appendQueryParameter("cols", String.valueOf(_island_col))
                .appendQueryParameter("rows", String.valueOf(_island_row))
                .build().toString();


        // The session travels in request headers, supplied through getHeaders below, not in the
        // URL.
        Map<String, String> headers = new HashMap<>();
        headers.put("x-session-id", sessionId);
        headers.put("x-session-token", sessionToken);

        // Copied into a final local so that the lambda and the listener can capture it.
        final float finalExtra_scale = extra_scale;

        // Redraws of the same id within 500 ms collapse into the last one; each call captures its
        // own rv, url and headers.
        WidgetDebounceHelper.getInstance().placeRunnable(
                appWidgetId,
                () -> {
                    // Created on first use with the application context and reused by every later
                    // request.
                    if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());

// 创建ImageRequest对象
                    ImageRequest imageRequest = new ImageRequest(
                            url,
                            new Response.Listener<Bitmap>() {
                                // 作为一个入参，设置了一个回调，在获取到图片数据后成功执行
                                @Override
                                public void onResponse(Bitmap bitmap) {
                                    // Each image pixel is treated as 1 dp, then multiplied by
                                    // density, ADDITIONAL_RENDER_RATIO and extra_scale. A 10 px
                                    // image at density 2 with extra_scale 1.5 becomes 90 px.
                                    Bitmap bitMap = Bitmap.createBitmap(Math.round(widgetSizeTool.dip2px(bitmap.getWidth()) * ADDITIONAL_RENDER_RATIO * finalExtra_scale), Math.round(widgetSizeTool.dip2px(bitmap.getHeight()) * ADDITIONAL_RENDER_RATIO * finalExtra_scale), Bitmap.Config.ARGB_8888);//创建一个按渲染倍率放大的位图

                                    Canvas canvas = new Canvas(bitMap);

                                    Paint paint = new Paint();
                                    // With filtering off, enlarged pixels stay as hard-edged
                                    // blocks instead of being blended by interpolation.
                                    paint.setFilterBitmap(false);
                                    paint.setAntiAlias(true); //去除锯齿
                                    paint.setDither(true); //防止抖动
                                    Matrix matrix = new Matrix();

                                    // 放大倍率 会乘以 内部给的额外缩放倍率
                                    matrix.setScale(density * ADDITIONAL_RENDER_RATIO * finalExtra_scale, density * ADDITIONAL_RENDER_RATIO * finalExtra_scale, 0, 0);

                                    canvas.drawBitmap(bitmap, matrix, paint); //将下载的图片按比例放大绘制到新位图上

                                    // The RemoteViews built in drawWidget gets the bitmap and a
                                    // tap action, then replaces the widget's whole view.
                                    rv.setImageViewBitmap(R.id.widget_island_preview_the_main_image, bitMap);

                                    Intent launchActivityIntent = new Intent(context, MainActivity.class);

                                    // Request code 0 with an explicit MainActivity intent gives
                                    // one shared PendingIntent for all instances.
                                    PendingIntent pIntent = PendingIntent.getActivity(context,
                                            0, launchActivityIntent, PendingIntent.FLAG_IMMUTABLE);

                                    rv.setOnClickPendingIntent(R.id.widget_island_preview_the_main_image, pIntent);
                                    // Volley delivers responses on the main thread by default, so
                                    // the widget update runs there.
                                    appWidgetManager.updateAppWidget(appWidgetId, rv);
                                }
                            },
                            0,
                            0, // no size limit
                            ImageView.ScaleType.CENTER_CROP,
                            Bitmap.Config.ARGB_8888,
                            new Response.ErrorListener() {
                                // 作为一个入参，设置了一个回调，在获取图片时遇到了错误执行
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                }
                            }) {
                        // Supplies the session headers built in drawWidget for this request.
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            return headers;
                        }
                    };
                    Log.d("Island Preview", "getUrl: " + url);
                    queue.add(imageRequest);
                }
        );

    }
}
