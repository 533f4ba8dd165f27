package com.vallenex.android.playback;

/** Downloads content through the player (MinervaPlayer.getPlayerContentDownloader()). */
public interface PlayerContentDownloader {
}
