/*
 * Supplies the app's channel lineup and EPG to the Android TV companion library's EPG sync job.
 * The base EpgSyncJobService calls getChannels and getProgramsForChannel. Each blocks on the
 * session's home() promise to get a ManagerHolder, then converts TvChannel and TvProgram objects
 * into companion-library Channel and Program rows. A stored Channel is matched back to its lineup
 * entry by the playback URL that setPlaybackData writes as the video URL, so findItvChannel and
 * setPlaybackData must agree on that value. Image sizes come from dimension resources read in
 * onCreate.
 */
package com.vallenex.tvinput;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.media.tv.companionlibrary.model.Channel;
import com.google.android.media.tv.companionlibrary.model.InternalProviderData;
import com.google.android.media.tv.companionlibrary.model.Program;
import com.google.android.media.tv.companionlibrary.sync.EpgSyncJobService;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ManagerHolder;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.SyncAdapter;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;
import com.vallenex.itvfusion.tv.yourtv.utils.TvUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import mt.com.go.iptv.android.devices.R;

import org.json.JSONException;

public class ChannelSyncService extends EpgSyncJobService {
    private static final String TAG = "ChannelSyncService";

    /**
     * Pixel sizes requested for channel logos and program artwork; these stay 0 until onCreate has
     * run.
     */
    private int mChannelLogoWidth;
    private int mChannelLogoHeight;
    private int mPosterWidth;
    private int mPosterHeight;

    @Override
    public void onCreate() {
        super.onCreate();

        Resources resources = getResources();
        mChannelLogoWidth = resources.getDimensionPixelSize(R.dimen.epg_channel_container_width);
        mChannelLogoHeight = resources.getDimensionPixelSize(R.dimen.epg_channel_logo_height);
        mPosterWidth = resources.getDimensionPixelSize(R.dimen.playback_overlay_width);
        mPosterHeight = resources.getDimensionPixelSize(R.dimen.playback_overlay_height);
    }

    @Override
    public List<Channel> getChannels() {
        if (!SingleActivity.isLoggedIn(this)) {
            // A service has no activity task, so FLAG_ACTIVITY_NEW_TASK is required; the sync does
            // not wait for the activity and continues below.
            startActivity(new Intent(this, SingleActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        final ItvSession sess = ItvSession.getInstance();

        // The holder is only available inside the then callback, so the AtomicReference carries it
        // out for use after valueForPromise returns.
        final AtomicReference<ManagerHolder> holderRef = new AtomicReference<>();

        try {
            // valueForPromise blocks until home() resolves. Any exception raised here or in the
            // loop lands in the catch, which returns an empty list instead of failing the sync.
            TvChannel[] channels = SyncAdapter.valueForPromise(sess.home()
                    .then(new Functions.F1<TvChannel[], ManagerHolder>() {
                        @Override
                        public TvChannel[] apply(ManagerHolder managerHolder) {
                            holderRef.set(managerHolder);
                            return getChannelLineup(managerHolder.epg);
                        }
                    })
            );
            ManagerHolder holder = holderRef.get();
            List<Channel> internalChannels = new ArrayList<>(channels.length);
            for (TvChannel channel : channels) {
                Channel internalChannel = buildChannel(holder, channel);
                // buildChannel returns null for channels with no default playable resource or
                // whose provider data could not be stored, and those channels are skipped.
                if (internalChannel != null) {
                    internalChannels.add(internalChannel);
                }
            }
            return internalChannels;
        } catch (Exception e) {
            ItvLog.w(TAG, "Unable to get TV channels!", e);
            return Collections.emptyList();
        }
    }

    @Override
    public List<Program> getProgramsForChannel(Uri channelUri, final Channel channel, final long startMs, final long endMs) {
        final ItvSession sess = ItvSession.getInstance();

        try {
            return SyncAdapter.valueForPromise(sess.home().then(new Functions.F1<List<Program>, ManagerHolder>() {
                @Override
                public List<Program> apply(ManagerHolder holder) {
                    return getProgramsForChannel(channel, startMs, endMs, holder);
                }
            }));
        } catch (Exception e) {
            ItvLog.w(TAG, "Unable to get TV programs!", e);
            return Collections.emptyList();
        }
    }

    private List<Program> getProgramsForChannel(Channel channel, long start, long end, ManagerHolder holder) {
        EpgDataManager epg = holder.epg;
        TvChannel itvChannel = findItvChannel(channel, holder.epg);
        // The window length in whole seconds; for example, start 0 and end 7,200,000 ms give 7200.
        int duration = (int) ((end - start) / 1000);
        if (itvChannel == null) {
            return Collections.emptyList();
        }

        int channelIdx = epg.findChannel(itvChannel);
        // If the EPG manager has no data for this window yet, the browse runnable runs
        // synchronously on the current thread to fetch it before the page is read.
        if (!epg.isEpgCollected(channelIdx, start, duration)) {
            epg.getChannelBrowseRunnable(itvChannel, start, duration, EpgDataManager.getDefaultScheduleBrowseClass()).run();
        }

        // Requests a page of one channel starting at channelIdx over the window, then takes that
        // channel's program list.
        List<TvProgram> programs = epg.optEpgPage(channelIdx, 1, start, duration, epg.getChannelLineup()).getChannelWithIndex(channelIdx);
        List<Program> res = new ArrayList<>(programs.size());
        for (TvProgram program : programs) {
            res.add(buildProgram(itvChannel, program, holder));
        }
        return res;
    }

    private TvChannel findItvChannel(Channel channel, EpgDataManager epg) {
        // The first lineup channel whose default resource URL equals the stored video URL wins;
        // lineup channels with no playable resource are skipped, and no match gives null.
        String uri = channel.getInternalProviderData().getVideoUrl();
        for (TvChannel itvChannel : getChannelLineup(epg)) {
            PlayableResource pr = itvChannel.getDefaultPlayableResource();
            if (pr != null && pr.getPlaybackUrl().equals(uri)) {
                return itvChannel;
            }
        }
        return null;
    }

    private TvChannel[] getChannelLineup(EpgDataManager epg) {
        return epg.getChannelLineup();
    }

    private Channel buildChannel(ManagerHolder holder, TvChannel channel) {
        InternalProviderData providerData = new InternalProviderData();
        providerData.setRepeatable(false);
        if (!setPlaybackData(providerData, holder, channel, null)) {
            return null;
        }
        return new Channel.Builder()
                .setDisplayName(channel.getTitle())
                .setOriginalNetworkId(channel.getChannelIntNumber())
                .setDisplayNumber(channel.getChannelNumber())
                .setChannelLogo(UIUtils.getCardImageUrl(holder.edge, channel, mChannelLogoWidth, mChannelLogoHeight))
                .setInternalProviderData(providerData)
                .build();
    }

    private Program buildProgram(TvChannel channel, TvProgram program, ManagerHolder holder) {
        InternalProviderData providerData = new InternalProviderData();
        providerData.setVideoType(2);
        // Unlike buildChannel, this ignores the result, so the program is still built even when
        // its provider data is incomplete.
        setPlaybackData(providerData, holder, channel, program);
        DetailedInfoProvider infoProvider = holder.sessionData.getInfoProvider();
        // Restricted programs get no poster or thumbnail URL.
        boolean isRestricted = program.isRestricted();

        return new Program.Builder()
                .setTitle(infoProvider.getTitle(program))
                .setStartTimeUtcMillis(program.getStartDateTime())
                .setEndTimeUtcMillis(program.getEndDateTime())
                .setDescription(infoProvider.getDescription(program))
                .setCanonicalGenres(TvUtils.getCanonicalGenres(program))
                .setPosterArtUri(isRestricted ? null :
                        UIUtils.getBackgroundImageUrl(holder.edge, program, mPosterWidth, mPosterHeight))
                .setThumbnailUri(!isRestricted ? UIUtils.getCardImageUrl(holder.edge, program, mPosterWidth, mPosterHeight) : null)
                .setInternalProviderData(providerData)
                .build();
    }

    /**
     * Returns false when the channel has no default playable resource or a value cannot be stored;
     * provider data may then be only partly filled. On success it holds the URL, channel JSON,
     * protocol and encryption flag, plus "is_restricted" when a program is given.
     */
    private boolean setPlaybackData(InternalProviderData providerData, ManagerHolder holder, TvChannel channel, TvProgram program) {
        PlayableResource defaultPlayableResource = channel.getDefaultPlayableResource();
        if (defaultPlayableResource == null) {
            return false;
        }
        providerData.setVideoUrl(defaultPlayableResource.getPlaybackUrl());
        try {
            providerData.put("channel_json", channel.toJSON());
            providerData.put("playable_protocol", channel.getDefaultPlayableResource().getPlayableProtocol());
            providerData.put("is_encrypted", channel.getDefaultPlayableResource().isEncrypted());
            if (program != null) {
                // "is_restricted" is the inverse of the parental check's allowed result for this
                // program.
                providerData.put("is_restricted", !holder.parental.getPermissions(program, true).isAllowed());
            }
        } catch (JSONException e) {
            ItvLog.w(TAG, "Unable to store internal provider data!", e);
            return false;
        }
        return true;
    }
}
