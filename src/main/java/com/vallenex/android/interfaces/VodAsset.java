package com.vallenex.android.interfaces;

/** An on-demand asset (movie or episode). */
public interface VodAsset extends CommonInfo {
}
