package com.vallenex.android.models;

/** One player analytics event, as MinervaPlayer.AnalyticsListener receives them: a named value of a category. */
public class PlayerAnalyticsEntry {
    public final String category;
    public final String name;
    public final String value;

    public PlayerAnalyticsEntry(String category, String name, String value) {
        this.category = category;
        this.name = name;
        this.value = value;
    }
}
