package com.vallenex.android.interfaces;

/** A network recording of a program. */
public interface TvRecording extends TvProgram {
}
