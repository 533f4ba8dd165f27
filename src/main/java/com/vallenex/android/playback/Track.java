package com.vallenex.android.playback;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * An audio or subtitle track offered to the user. The language code may carry a variant after
 * "-" (e.g. "en-commentary"); arrIndex is the track's index in the player.
 */
public class Track {
    /** ISO 639-2 three-letter codes (terminology and bibliographic forms) to two-letter codes. */
    public static final Map<String, String> ISO3_TO_LANGUAGE_MAP = buildIso3Map();

    private static final String ISO3_BIBLIOGRAPHIC = "alb:sq arm:hy baq:eu bur:my chi:zh cze:cs dut:nl fre:fr geo:ka"
            + " ger:de gre:el ice:is mac:mk mao:mi may:ms per:fa rum:ro slo:sk tib:bo wel:cy";

    private String name;
    private final String langCode;
    private final int nameResId;
    private byte priority;
    private final int arrIndex;
    private boolean unique = true;

    /** nameResId is a string resource naming the track, or -1 to name it by its language. */
    public Track(String name, String langCode, int nameResId, byte priority, int arrIndex) {
        this.name = name;
        this.langCode = langCode;
        this.nameResId = nameResId;
        this.priority = priority;
        this.arrIndex = arrIndex;
    }

    private static Map<String, String> buildIso3Map() {
        Map<String, String> map = new HashMap<>();
        for (String code : Locale.getISOLanguages()) {
            try {
                map.put(new Locale(code).getISO3Language(), code);
            } catch (MissingResourceException ignore) {
                // no three-letter form
            }
        }
        for (String pair : ISO3_BIBLIOGRAPHIC.split(" ")) {
            map.put(pair.substring(0, 3), pair.substring(4));
        }
        return Collections.unmodifiableMap(map);
    }

    /** Marks the tracks whose language occurs more than once, so their names show the variant. */
    public static void setUniqueFlagToTracks(Track[] tracks) {
        for (Track track : tracks) {
            int count = 0;
            for (Track other : tracks) {
                if (track.getBaseLanguage().equals(other.getBaseLanguage())) {
                    count++;
                }
            }
            track.unique = count == 1;
        }
    }

    private String getBaseLanguage() {
        return langCode.split("-")[0];
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLangCode() {
        return langCode;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public int getArrIndex() {
        return arrIndex;
    }

    /** The language's English name (the code itself when unknown); a resource-named track gives its name. */
    public String getLanguageName() {
        if (nameResId != -1) {
            return name;
        }
        return new Locale(getBaseLanguage()).getDisplayLanguage(Locale.ENGLISH);
    }

    /**
     * The name shown in menus: the resource name, a configured name (set with setName), or the
     * language in the user's language, with the variant when the language occurs more than once.
     */
    public String getLanguageNameForUI(Context context) {
        if (nameResId != -1) {
            return context.getString(nameResId);
        }
        if (!name.equals(langCode)) {
            return name;
        }
        Locale uiLocale = context.getResources().getConfiguration().getLocales().get(0);
        String language = new Locale(getBaseLanguage()).getDisplayLanguage(uiLocale);
        if (!language.isEmpty()) {
            language = language.substring(0, 1).toUpperCase(uiLocale) + language.substring(1);
        }
        int dash = langCode.indexOf('-');
        return unique || dash < 0 ? language : language + " (" + langCode.substring(dash + 1) + ")";
    }
}
