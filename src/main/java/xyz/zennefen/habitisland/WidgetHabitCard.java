/*
 * App widget provider that draws a button whose tap broadcasts a private click action back to this
 * same provider, which then opens a habitisland deep link. Every broadcast it receives, the click
 * included, ends by redrawing all instances of this widget. Drawing reads the SharedSession
 * preferences only for logging and attaches the same broadcast PendingIntent each time.
 */
package xyz.zennefen.habitisland;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Arrays;

public class WidgetHabitCard extends AppWidgetProvider {
    /**
     * Matched in onReceive to tell button taps apart from the system's widget broadcasts.
     */
    private static final String ACTION_CLICKED = "xyz.zennefen.habitisland.widgethabitcard.action.BUTTON_CLICKED";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Log.w("HabitCard", "Updated: " + Arrays.toString(appWidgetIds));
        // Perform this loop procedure for each widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, appWidgetId);
        }
    }

    /**
     * Asks AppWidgetManager for every instance id of this provider and redraws each; an empty id
     * array draws nothing.
     */
    private void redrawWidgets(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetHabitCard.class);

        // Get all ids
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        Log.w("HabitCard", "redrawWidgets: "  + Arrays.toString(appWidgetIds));
        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive first dispatches system widget actions to onUpdate and the other
        // callbacks; the click check and the full redraw then follow for any intent.
        super.onReceive(context, intent);
        if (ACTION_CLICKED.equals(intent.getAction())) {
            Intent openUrlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("habitisland://123/"));
            // FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no activity task
            // to start into.
            openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(openUrlIntent);
        }
        redrawWidgets(context);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        drawWidget(context, appWidgetId);
    }

    private void drawWidget(Context context, int appWidgetId) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_habit_card);

        SharedPreferences sp = context.getSharedPreferences("SharedSession", Context.MODE_PRIVATE);

        Log.w("hey", "drawWidget: " + sp.getString("session-id", "") + '\n'
                + (sp.getString("session-token", "").isEmpty() ? "no token" : "token set"));

        // Request code 0 and an explicit intent with a fixed action give every instance the same
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes it in place and FLAG_IMMUTABLE stops the
        // launcher from filling in the intent.
        PendingIntent pendingHabitCheckIntent = PendingIntent.getBroadcast(
                context,
                0,
                new Intent(context, WidgetHabitCard.class).setAction(ACTION_CLICKED),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        rv.setOnClickPendingIntent(R.id.widget_habit_card_button, pendingHabitCheckIntent);

        appWidgetManager.updateAppWidget(appWidgetId, rv);
    }
}
