package com.rensavik.sfbrowserl;

import android.app.Application;
import android.content.Context;

/**
 * Hands the application context to the classes that have no Context of their own.
 */
public class InheritApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
