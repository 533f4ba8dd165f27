/*
 * Inflates episode_card and binds an ItvVodAssetObject as its number, title and duration. One
 * series, set through setSeries, is shared by all bound cards and only supplies the title for
 * episodes that have none.
 */
package com.vallenex.itvfusion.tv.yourtv.ondemand;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.itvfusion.tv.yourtv.R;

/** An episode's card: its number and title (the series' title for an untitled one) and its duration. */
public class EpisodePresenter extends Presenter {
    private ItvVodSeriesObject series;

    public static class EpisodeVH extends ViewHolder {
        private final ImageView image;
        private final TextView title;
        private final TextView info;

        EpisodeVH(View view) {
            super(view);
            image = view.findViewById(R.id.episode_image);
            title = view.findViewById(R.id.episode_title);
            info = view.findViewById(R.id.episode_info);
        }

        public ImageView getImageView() {
            return image;
        }
    }

    /**
     * Affects only cards bound after this call; cards already bound keep their text.
     */
    public void setSeries(ItvVodSeriesObject series) {
        this.series = series;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        return new EpisodeVH(LayoutInflater.from(parent.getContext()).inflate(R.layout.episode_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        EpisodeVH vh = (EpisodeVH) viewHolder;
        ItvVodAssetObject episode = (ItvVodAssetObject) item;
        // For episode 3 with an empty title and series "Pilot", the card reads "3. Pilot". With no
        // series set, it reads "3. " followed by the empty title.
        String title = episode.getTitle().isEmpty() && series != null ? series.getTitle() : episode.getTitle();
        vh.title.setText(episode.getEpisodeNumber() + ". " + title);
        // Integer division drops the remainder: a duration of 2990 shows as 49.
        vh.info.setText(vh.view.getContext().getString(R.string.vod_minutes, episode.getDuration() / 60));
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
    }
}
