/*
 * Service component whose onBind answers every bind request by throwing
 * UnsupportedOperationException, so no client can bind to it.
 */
package xyz.zennefen.habitisland;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppWidgetService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
