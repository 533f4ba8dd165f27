package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;

/**
 * A program of a channel's schedule: {id, start, end (UTC ms), title, description, rating,
 * restricted, ppvStatus, appLink, genre, catchupStream}.
 */
public class ItvScheduleObject extends ItvJsonObject implements TvProgram, Genre, Playable {
    protected final TvChannel channel;

    public ItvScheduleObject(JSONObject json, TvChannel channel) {
        super(json);
        this.channel = channel;
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.TV_SCHEDULE;
    }

    @Override
    public String getUri() {
        return "tv/schedule/" + getContentId();
    }

    /** Its channel plays, and it has begun (a past program plays as catch-up). */
    @Override
    public boolean isTechnicallyPlayable() {
        return channel != null && channel.isTechnicallyPlayable() && getStartDateTime() <= System.currentTimeMillis();
    }

    /** The bookmark in seconds, kept in the JSON as "position". */
    @Override
    public int getPosition() {
        return json.optInt("position");
    }

    @Override
    public void setPosition(int seconds) {
        set("position", seconds);
    }

    /** The catch-up stream; null when the program has none. */
    @Override
    public PlayableResource getDefaultPlayableResource() {
        String stream = json.optString("catchupStream");
        return stream.isEmpty() ? null : new ItvPlayableResource(stream, json.optBoolean("encrypted"));
    }

    @Override
    public TvChannel getChannel() {
        return channel;
    }

    @Override
    public long getStartDateTime() {
        return json.optLong("start");
    }

    @Override
    public long getEndDateTime() {
        return json.optLong("end");
    }

    @Override
    public int getDuration() {
        return (int) ((getEndDateTime() - getStartDateTime()) / 1000);
    }

    @Override
    public boolean isCurrentlyRunning() {
        long now = System.currentTimeMillis();
        return getStartDateTime() <= now && now < getEndDateTime();
    }

    @Override
    public boolean isRestartTrickplayEnabled() {
        return json.optBoolean("restartTrickplay");
    }

    @Override
    public boolean isCatchupTrickplayEnabled() {
        return json.optBoolean("catchupTrickplay");
    }

    /** The app the program opens instead of playing; "" for none. */
    public String getAppLink() {
        return json.optString("appLink");
    }

    @Override
    public Promise<RecordingsDataManager_v3.RecordChunk> getFutureTaskPromise() {
        return ItvSession.getInstance().home().also(holder -> holder.recordings_v3.promiseRecordChunk(this));
    }

    /** The backend's genre name; "" for none. */
    @Override
    public String getGenre() {
        return json.optString("genre");
    }
}
