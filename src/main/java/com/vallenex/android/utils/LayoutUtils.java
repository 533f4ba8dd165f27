/*
 * Screen size in pixels from the system display metrics, and a bounded UTF-8 read of a stream.
 */
package com.vallenex.android.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class LayoutUtils {
    private static final String TAG = "LayoutUtils";

    /** In pixels. */
    public static int getScreenWidth() {
        // System resources need no Context, so this works from anywhere.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** At most maxLength characters of UTF-8 text from the stream, which is closed; null when it cannot be read. */
    public static String getFromStream(Context context, InputStream in, int maxLength) {
        // Closing the reader also closes the given stream, on success and on failure alike.
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            // maxLength is both the buffer size and the cap; with 0 the loop never runs and the
            // result is "".
            char[] buffer = new char[maxLength];
            int length = 0;
            // Reads until the buffer is full or read returns -1. Example: with maxLength 10 and a
            // 25-character stream, it stops at 10 and the rest is left unread.
            for (int n; length < maxLength && (n = reader.read(buffer, length, maxLength - length)) > 0; ) {
                length += n;
            }
            return new String(buffer, 0, length);
        } catch (IOException e) {
            ItvLog.w(TAG, "getFromStream", e);
            // An I/O failure is logged and gives null, never a partial string.
            return null;
        }
    }
}
