package com.vallenex.android.utils;

import android.content.Context;

/** Gives the error texts of the app; set up with the application context. */
public class ErrorStringHelper {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
