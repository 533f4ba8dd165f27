package com.vallenex.itvfusion.tv.yourtv.remote;

import android.content.Context;

/** Maps the branded remote's keys onto the app's keys; set up with the application. */
public class BrandingRemoteKeyTransformer {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
