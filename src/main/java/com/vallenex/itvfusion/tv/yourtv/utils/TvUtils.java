/*
 * Static helpers for the TV screens: device and settings checks, the keyboard and toasts, mapping
 * a program's genre onto the TV provider's canonical genres, and opening another app from an app
 * link, with an error toast when nothing handles it.
 */
package com.vallenex.itvfusion.tv.yourtv.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.StringRes;

import com.vallenex.itvfusion.tv.yourtv.R;

import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.TvProgram;

import java.util.Locale;

public class TvUtils {
    /** The system feature Fire TV devices declare. */
    private static final String FIRE_TV_FEATURE = "amazon.hardware.fire_tv";

    public static boolean isFireTV(Context context) {
        // A null context counts as not a Fire TV.
        return context != null && context.getPackageManager().hasSystemFeature(FIRE_TV_FEATURE);
    }

    public static boolean canOpenWiFiSettings(Activity activity) {
        // True only when some activity handles the Wi-Fi settings action; openWiFiSettings catches
        // nothing, so callers check this first.
        return activity != null && new Intent(Settings.ACTION_WIFI_SETTINGS).resolveActivity(activity.getPackageManager()) != null;
    }

    public static void openWiFiSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void hideKeyboard(View view) {
        // Does nothing for a null view, or when the input method service is unavailable.
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** The program's genre as a canonical genre of the TV provider ("Family/Kids" gives FAMILY_KIDS); none when it is not one. */
    public static String[] getCanonicalGenres(TvProgram program) {
        // A program without the Genre interface gets an empty string, which is not canonical. Each
        // run of non-letters becomes one underscore, so "Tech/Science" gives TECH_SCIENCE, and
        // "News " gives NEWS_, which is rejected.
        String genre = program instanceof Genre ? ((Genre) program).getGenre().toUpperCase(Locale.ROOT).replaceAll("[^A-Z]+", "_") : "";
        return TvContract.Programs.Genres.isCanonical(genre) ? new String[]{genre} : new String[0];
    }

    public static void showToast(Context context, @StringRes int messageId, int duration) {
        // A null context shows nothing.
        if (context != null) {
            Toast.makeText(context, messageId, duration).show();
        }
    }

    /** Opens the app an app link names: a package's launcher activity, else the link as a URI. */
    public static void startApplication(Activity activity, String appLink) {
        // The link is first tried as a package name with a leanback launcher activity, otherwise
        // it is parsed as a URI to view.
        Intent intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(appLink);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appLink));
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.error_fragment_message, Toast.LENGTH_LONG).show();
        }
    }

    /** The message of a failure the user can only retry. */
    public static CharSequence getErrorMessage(Context context) {
        return context.getText(R.string.error_fragment_message);
    }
}
