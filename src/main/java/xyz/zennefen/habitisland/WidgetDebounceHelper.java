/*
 * Process-wide debouncer that delays work for each widget id by 500 ms and cancels that id's
 * still-pending task when a new one arrives, so only the last task in a burst runs. A lazily
 * created singleton keeps one Handler and the latest Runnable per id.
 */
package xyz.zennefen.habitisland;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

public class WidgetDebounceHelper {
    private final static int DEBOUNCE_DELAY = 500;
    private static volatile WidgetDebounceHelper INSTANCE = null;
    private final Map<Integer, Handler> HandlerForWidget = new HashMap<>();
    private final Map<Integer, Runnable> RunnableForWidget = new HashMap<>();

    private WidgetDebounceHelper() {
    }

    public static WidgetDebounceHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (WidgetDebounceHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new WidgetDebounceHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Example: tasks placed at 0 ms and 300 ms for id 7; the first is removed from the handler,
     * and the second runs at 800 ms.
     */
    public void placeRunnable(int widgetId, Runnable runnable) {
        Handler handler = HandlerForWidget.get(widgetId);
        if (handler == null) {
            handler = new Handler();
            HandlerForWidget.put(widgetId, handler);
        }
        Runnable oldRunnable = RunnableForWidget.get(widgetId);
        if (oldRunnable != null) handler.removeCallbacks(oldRunnable);
        RunnableForWidget.put(widgetId, runnable);
        handler.postDelayed(runnable, DEBOUNCE_DELAY);
    }
}
