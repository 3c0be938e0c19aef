// Stand-in for Capacitor (see annotation/CapacitorPlugin). The bridge hands each plugin its context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
    Context context;

    public Context getContext() {
        return context;
    }
}
