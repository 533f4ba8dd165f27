package com.vallenex.android.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonFunc {
    private static final String TAG = "CommonFunc";

    /** Copies an asset into the user path (getUserPath); false when it cannot. */
    public static boolean copyFile(Context context, String assetName, String fileName) {
        try (InputStream in = context.getAssets().open(assetName);
             OutputStream out = new FileOutputStream(new File(getUserPath(context), fileName))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            ItvLog.w(TAG, "copyFile " + assetName, e);
            return false;
        }
    }

    /** The app's private files folder. */
    public static String getUserPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** Where the app's native libraries are installed. */
    public static String getUserNativeLibPath(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }
}
