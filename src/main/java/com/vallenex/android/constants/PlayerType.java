package com.vallenex.android.constants;

/** The player a flavor plays with; R.string.player_type names this flavor's. */
public enum PlayerType {
    TELVINEX
}
