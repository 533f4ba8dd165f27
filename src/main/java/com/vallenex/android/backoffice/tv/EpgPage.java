package com.vallenex.android.backoffice.tv;

import android.graphics.Rect;

import com.vallenex.android.interfaces.TvProgram;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The programs of a window of the guide, by channel index in the lineup. */
public class EpgPage {
    /** A page with the guide area it was asked for. */
    public static class EpgData {
        public final Rect area;
        public final EpgPage page;

        public EpgData(Rect area, EpgPage page) {
            this.area = area;
            this.page = page;
        }
    }

    private final Map<Integer, List<TvProgram>> channels = new HashMap<>();

    void put(int channelIndex, List<TvProgram> programs) {
        channels.put(channelIndex, programs);
    }

    /** The programs of the channel at the index in time order; empty when none are known. */
    public List<TvProgram> getChannelWithIndex(int channelIndex) {
        List<TvProgram> programs = channels.get(channelIndex);
        return programs != null ? programs : Collections.emptyList();
    }
}
