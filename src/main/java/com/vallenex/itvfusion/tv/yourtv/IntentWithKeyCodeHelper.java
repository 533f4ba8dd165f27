package com.vallenex.itvfusion.tv.yourtv;

import android.content.Context;

/** Turns intents that carry a remote key code into key presses of the app; set up with the application. */
public class IntentWithKeyCodeHelper {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
