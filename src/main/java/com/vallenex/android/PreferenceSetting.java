/*
 * Declares each debug or app setting as an enum constant that carries its title and description
 * string resources, an InputType mask, a key in the default SharedPreferences and a resource
 * holding its default value. Values are stored as strings, read back with getValue and interpreted
 * by getValueWithDefaults, getValueAsInt and getValueAsBoolean, which fall back to the default
 * resource when the stored string is empty or cannot be parsed. setValue marks a constant as
 * changed only when the new string differs from the stored one, and resetChanges reports and
 * clears those marks across all constants, so callers check for changes by calling resetChanges
 * after edits.
 */
package com.vallenex.android;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.TextUtils;

import com.vallenex.android.utils.ItvLog;

public enum PreferenceSetting {
    /**
     * Arguments are, in order, title, description, input type, preference key, default value
     * resource, isEnabled and isDebug; constants created without a choices array leave choices
     * null.
     */
    AGAMA_SERVER(R.string.debug_settings_agama_server_ip_address,
            R.string.debug_settings_agama_server_ip_address_desc,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
            "pref_agama_server_ip",
            R.string.empty_message,
            false,
            true),

    PLAYER_INITIAL_BITRATE(R.string.debug_settings_player_initial_bitrate,
            R.string.debug_settings_player_initial_bitrate_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_initial_bitrate",
            R.integer.initial_bitrate,
            true,
            true),


    PLAYER_MINIMUM_BITRATE(R.string.debug_settings_player_min_bitrate,
            R.string.debug_settings_player_min_bitrate_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_min_bitrate",
            R.integer.player_min_bitrate,
            true,
            true),


    PLAYER_MAXIMUM_BITRATE(R.string.debug_settings_player_max_bitrate,
            R.string.debug_settings_player_max_bitrate_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_max_bitrate",
            R.integer.player_max_bitrate,
            true,
            true),


    PLAYER_INITIAL_BUFFERING_TIME(R.string.debug_settings_player_initial_buffering_time,
            R.string.debug_settings_player_initial_buffering_time_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_initial_buffering_time_millis",
            R.integer.initial_buffering_time,
            true,
            true),


    PLAYER_PLAYBACK_BUFFERING_TIME(R.string.debug_settings_player_playback_buffering_time,
            R.string.debug_settings_player_playback_buffering_time_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_playback_buffering_time_millis",
            R.integer.playback_buffering,
            true,
            true),


    PLAYER_MAX_BUFFER_TIME(R.string.debug_settings_player_max_buffer_time,
            R.string.debug_settings_player_max_buffer_time_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_max_buffer_time_millis",
            R.integer.max_buffering,
            true,
            true),


    PLAYER_DECODER_TYPE(R.string.pref_player_decoder_type_title,
            R.string.pref_player_decoder_type_summary,
            InputType.TYPE_CLASS_TEXT,
            "pref_player_decoder_type",
            R.string.setting_player_decoder_type_default,
            true,
            false),

    PLAYER_SUBTITLE_VIEW_TYPE(R.string.setting_player_subtitle_view_type_title,
            R.string.setting_player_subtitle_view_type_desc,
            InputType.TYPE_CLASS_TEXT,
            "pref_player_subtitle_view_type",
            R.string.setting_player_subtitle_view_type_default,
            false,
            false),


    PLAYER_SESSION_TIMEOUT(R.string.debug_settings_player_session_timeout,
            R.string.debug_settings_player_session_timeout_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_session_timeout_sec",
            R.integer.setting_player_session_timeout_seconds,
            true,
            true),


    PLAYER_CHANNEL_ZAPPING_DELAY_MILLIS(R.string.debug_setting_player_channel_zapping_delay_millis,
            R.string.debug_setting_player_channel_zapping_delay_millis_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_channel_zapping_delay_millis",
            R.integer.setting_player_channel_zapping_delay_millis,
            true,
            true),


    PLAYER_SEEK_OFFSET_MILLIS_LIVE_TV(R.string.debug_setting_player_seek_offset_millis_live_tv,
            R.string.debug_setting_player_seek_offset_millis_live_tv_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_seek_offset_millis_live_tv",
            R.integer.seek_player_offset_millis_live_tv,
            false,
            true),


    PLAYER_SEEK_OFFSET_MILLIS_VOD(R.string.debug_setting_player_seek_offset_millis_vod,
            R.string.debug_setting_player_seek_offset_millis_vod_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_seek_offset_millis_vod",
            R.integer.seek_player_offset_millis_vod,
            false,
            true),


    PLAYER_SEEK_LATENCY_MILLIS_RESTART_TV(R.string.debug_setting_player_seek_latency_millis_restart_tv,
            R.string.debug_setting_player_seek_latency_millis_restart_tv_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_player_seek_latency_millis_restart_tv",
            R.integer.seek_player_latency_millis_restart_tv,
            false,
            true),


    RESYNC_INTERVAL(R.string.debug_settings_resync_interval,
            R.string.debug_settings_resync_interval_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_session_resync_interval_mins",
            R.integer.session_resync_interval_mins,
            true,
            true),


    STREAM_SAVER_INACTIVITY_TIME(R.string.debug_settings_stream_saver_inactivity_time,
            R.string.debug_settings_stream_saver_inactivity_time_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_stream_saver_inactivity_time_sec",
            R.integer.stream_saver_inactivity_time_sec,
            true,
            true),


    SCREEN_SAVER_INACTIVITY_TIME(R.string.debug_settings_screen_saver_inactivity_time,
            R.string.debug_settings_screen_saver_inactivity_time_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_screen_saver_inactivity_time_sec",
            R.integer.screen_saver_inactivity_time_sec,
            true,
            true),

    VIDEO_SIZING_TYPE(R.string.video_sizing_type_title,
            R.string.video_sizing_type_summary,
            InputType.TYPE_CLASS_TEXT,
            "pref_video_sizing_type",
            R.integer.setting_video_sizing_type_default,
            true,
            false),

    INAPP_PIP_ACTIVATE(R.string.settings_inapp_pip_activate_title,
            R.string.settings_inapp_pip_activate_summary,
            InputType.TYPE_CLASS_NUMBER,
            "pref_inapp_pip_activate",
            R.integer.setting_inapp_pip_activate_default,
            true,
            false),

    ENABLE_PLAYER_ANALYTICS_BUTTON(R.string.setting_fullscreen_player_analytics,
            R.string.setting_fullscreen_player_analytics_summary,
            InputType.TYPE_NULL,
            "pref_enable_player_analytics",
            R.integer.setting_fullscreen_player_analytics_default,
            true,
            false),

    AUTO_SEEK_DELAY_MILLIS(R.string.debug_settings_auto_seek_delay,
            R.string.debug_settings_auto_seek_delay_desc,
            InputType.TYPE_CLASS_TEXT,
            "pref_auto_seek_delay",
            R.integer.auto_seek_delay_milliseconds,
            true,
            true),

    /**
     * Constants from here on use the eight-argument constructor, so their choices hold the two
     * strings "True" and "False" ahead of the usual arguments.
     */
    SEEK_FFW_REWIND_SHOW_THUMBS(getBooleanChoices(),
            R.string.debug_settings_seek_ffw_rewind_show_thumbs,
            R.string.debug_settings_seek_ffw_rewind_show_thumbs_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_seek_ffw_rewind_show_thumbs",
            R.integer.config_seek_forward_rewind_use_thumbs,
            true,
            true),

    DISABLE_PRM(getBooleanChoices(),
            R.string.debug_settings_disable_prm,
            R.string.debug_settings_disable_prm_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_disable_prm",
            R.integer.config_disable_prm,
            true,
            true),

    ENABLE_FIDDLER_CERTIFICATE(getBooleanChoices(),
            R.string.debug_settings_enabler_fiddler,
            R.string.debug_settings_disable_fiddler_desc,
            InputType.TYPE_CLASS_NUMBER,
            "pref_enable_fiddler",
            R.integer.config_enable_fiddler,
            true,
            true);

    /**
     * Log tag used when a stored value cannot be parsed in getValueAsInt.
     */
    private static final String TAG = "PreferenceSetting";

    public static final String PLAYER_SUBTITLE_VIEW_TYPE_WEBVIEW = "webview";

    public static final String PLAYER_SUBTITLE_VIEW_TYPE_NATIVE = "native";

    /**
     * String resource id for the setting's title.
     */
    public final int title;

    /**
     * String resource id appended below the current value in getMenuItemDescription.
     */
    public final int defaultDescription;

    /**
     * Bit mask of android.text.InputType flags, such as TYPE_CLASS_NUMBER, for the kind of text
     * the setting accepts.
     */
    public final int inputType;

    /**
     * Key under which the value is stored as a string in the default SharedPreferences.
     */
    public final String preferenceKey;

    /**
     * Resource id that getValueWithDefaults reads as an integer, then a boolean, then a string,
     * depending on which lookup succeeds.
     */
    public final int defaultValueResourceId;

    /**
     * Fixed set of allowed values, or null when the setting has none.
     */
    public final String[] choices;

    public final boolean isDebug;

    /**
     * Set only by setValue when the stored string actually changes, and cleared only by
     * resetChanges.
     */
    private boolean isChanged;

    /**
     * Unlike isDebug this flag is not final, so it can be switched on or off at runtime.
     */
    public boolean isEnabled;

    /**
     * Clears the changed flag of every setting.
     * Subsequent checks for a particular item to see if it has changed will return false
     * until it is changed again.
     *
     * @return true if one or more settings had been changed
     */
    public static boolean resetChanges() {
        // Every constant is visited even after a change is found, because the reset on the next
        // line must run for each one; with two changed settings the result is true and both flags
        // end up false.
        boolean changesFound = false;
        for (PreferenceSetting setting : values()) {
            changesFound = changesFound || setting.isChanged;
            setting.isChanged = false;
        }
        return changesFound;
    }

    PreferenceSetting(int title,
                      int defaultDescription,
                      int inputType,
                      String preferenceKey,
                      int defaultValueResourceId,
                      boolean isEnabled,
                      boolean isDebug) {
        // Delegates with a null choices array.
        this(null, title, defaultDescription, inputType, preferenceKey, defaultValueResourceId, isEnabled, isDebug);
    }

    PreferenceSetting(String[] choices,
                      int title,
                      int defaultDescription,
                      int inputType,
                      String preferenceKey,
                      int defaultValueResourceId,
                      boolean isEnabled,
                      boolean isDebug) {
        this.title = title;
        this.defaultDescription = defaultDescription;
        this.inputType = inputType;
        this.preferenceKey = preferenceKey;
        this.defaultValueResourceId = defaultValueResourceId;
        this.isEnabled = isEnabled;
        this.isDebug = isDebug;
        this.choices = choices;
    }

    public String getMenuItemDescription(Context context) {
        // For a setting whose stored value is "5000", this yields "Current value: 5000" followed
        // by a newline and the description resource text.
        return String.format("Current value: %s\n%s",
                getValueWithDefaults(context),
                context.getString(this.defaultDescription));
    }

    public void setValue(Context context, String value) {
        // TextUtils.equals accepts null on either side, so comparing against the stored string
        // skips both the write and the changed flag when the value is the same.
        if (!TextUtils.equals(value, getValue(context))) {
            isChanged = true;
            // apply() queues the write to disk asynchronously, while the in-memory preferences
            // update at once, so an immediate getValue already sees the new string.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString(this.preferenceKey, value)
                    .apply();
        }
    }

    /**
     * Returns the stored string, or "" when the key is missing or the read throws, for example
     * when a non-string value sits under the same key.
     */
    public String getValue(Context context) {
        String value;

        try {
            value = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(this.preferenceKey, "");
        } catch (Exception e) {
            value = "";
        }
        return value;
    }

    public String getValueWithDefaults(Context context) {
        String value = getValue(context);
        // Only an empty stored value triggers the default lookup; any non-empty stored string is
        // returned as is, even if it is not a valid value.
        if (TextUtils.isEmpty(value)) {
            // attempt to use default, starting with integer type, then boolean then string
            Resources resources = context.getResources();
            try {
                // Resources throws when the resource has another type or does not exist, so each
                // failing lookup falls through to the next type.
                value = String.valueOf(resources.getInteger(this.defaultValueResourceId));
            } catch (Exception e) {
                try {
                    value = String.valueOf(resources.getBoolean(this.defaultValueResourceId));
                } catch (Exception ee) {
                    try {
                        value = String.valueOf(resources.getString(this.defaultValueResourceId));
                    } catch (Exception eee) {
                        // all done trying, keep the stored value
                    }
                }
            }
        }
        // When all three lookups fail, the result stays the empty string read from preferences.
        return value;
    }

    /**
     * Utility routine for converting the setting value to an integer for easier use by the app
     *
     * @param context caller's context
     * @return integer value of the setting, attempting default int if can't get or convert setting value
     */
    public int getValueAsInt(Context context) {
        String value = getValue(context);
        try {
            // An empty stored value also throws NumberFormatException here, so a missing
            // preference falls through to the integer default as well.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            ItvLog.d(TAG, "Can't convert value of " + preferenceKey + " to integer: " + value);
            // fall back to using the default
            try {
                // If the default resource is not an integer, the exception is swallowed and the
                // method returns 0.
                return context.getResources().getInteger(this.defaultValueResourceId);
            } catch (Exception ee) {
                // return 0
            }
        }
        return 0;
    }

    public boolean getValueAsBoolean(Context context) {
        String value = getValue(context);
        // Only an integer default is tried here; if the default resource holds another type, value
        // stays "" and the method returns false.
        if (TextUtils.isEmpty(value)) {
            // see if can grab default and convert
            try {
                value = String.valueOf(context.getResources().getInteger(this.defaultValueResourceId));
            } catch (Exception ignore) {
            }
        }
        // Accepts "true" in any case or exactly "1"; so an integer default of 1 yields true, while
        // 0 or any other text yields false.
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    private static String[] getBooleanChoices() {
        // Each call builds a new array, so every constant that uses it gets its own copy.
        return new String[] {"True", "False"};
    }

    public void setBooleanValue(Context context, boolean value) {
        // Unlike setValue, this writes unconditionally and leaves isChanged untouched, so
        // resetChanges does not report it; the stored text is "true" or "false", which
        // getValueAsBoolean reads back.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(this.preferenceKey, String.valueOf(value))
                .apply();
    }

}
