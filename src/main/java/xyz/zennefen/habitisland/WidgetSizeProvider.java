/*
 * Converts an app widget's reported option sizes into pixel dimensions for the current screen.
 * getWidgetSize picks the width and height options by orientation, reads them in dp from
 * AppWidgetManager and scales them by display density; the other helpers convert between px, dp
 * and sp.
 */
package xyz.zennefen.habitisland;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;

public class WidgetSizeProvider {
    private Context context;
    private AppWidgetManager appWidgetManager;

    WidgetSizeProvider(Context context) {
        this.context = context;
        this.appWidgetManager = AppWidgetManager.getInstance(context);
    }

    public Pair<Integer, Integer> getWidgetSize(int appWidgetId) {
        int orientation = context.getResources().getConfiguration().orientation;
        // In portrait the min width and max height options are read; in landscape, the max width
        // and min height.
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = getWidgetWidth(isPortrait, appWidgetId);
        int height = getWidgetHeight(isPortrait, appWidgetId);
        width = dip2px(width);
        height = dip2px(height);
        return Pair.create(width, height);
    }

    public int getWidgetWidth(boolean isPortrait, int appWidgetId) {
        if (isPortrait) {
            return getWidgetSizeInDp(appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        }
        return getWidgetSizeInDp(appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
    }

    public int getWidgetHeight(boolean isPortrait, int appWidgetId) {
        if (isPortrait) {
            return getWidgetSizeInDp(appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }
        return getWidgetSizeInDp(appWidgetId, AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
    }

    /**
     * A missing option reads as 0, which drawWidget treats as no size yet.
     */
    public int getWidgetSizeInDp(int appWidgetId, String option) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        return options.getInt(option, 0);
    }

    /**
     * Rounds to the nearest pixel: 101 dp at density 2.75 is 277.75, returned as 278.
     */
    public int dip2px(int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }

    public float px2dip(int px) {
        return (px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * scaledDensity also includes the user's font scale, so the result depends on that setting.
     */
    public float px2sp(int px) {
        return (px / context.getResources().getDisplayMetrics().scaledDensity);
    }
}
