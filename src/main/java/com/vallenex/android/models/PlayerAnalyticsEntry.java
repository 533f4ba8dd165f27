package com.vallenex.android.models;

/** One player analytics event, as MinervaPlayer.AnalyticsListener receives them. */
public class PlayerAnalyticsEntry {
}
