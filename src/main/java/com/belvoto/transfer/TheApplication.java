package com.belvoto.transfer;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps the application context for code that has no other way to reach it.
 */
public class TheApplication extends Application {
    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // Null until this runs; activities start only after it.
        appContext = getApplicationContext();
    }
}
