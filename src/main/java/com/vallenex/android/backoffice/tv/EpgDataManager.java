package com.vallenex.android.backoffice.tv;

import android.graphics.Bitmap;
import android.os.Message;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The TV guide data of the logged-in account: the channel lineup (the channels of the chosen channel
 * list) and the channels' schedules, fetched in blocks of six hours and kept. Times are UTC
 * milliseconds, durations seconds.
 */
public class EpgDataManager extends AbsDataManager {
    private static final String TAG = "EpgDataManager";
    private static final long BLOCK = 6 * 60 * 60 * 1000L;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static Class<?> defaultScheduleBrowseClass;

    protected final ItvEdgeManager edge;
    private final long startTime;
    private volatile TvChannel[] lineup = new TvChannel[0];
    private volatile String channelListId;
    // by channel id: the programs by start, and the starts of the blocks collected
    private final Map<Integer, TreeMap<Long, TvProgram>> schedules = new HashMap<>();
    private final Map<Integer, Set<Long>> collected = new HashMap<>();
    private final Set<Integer> browsing = Collections.synchronizedSet(new HashSet<>());

    public EpgDataManager(ItvEdgeManager edge) {
        this.edge = edge;
        long now = System.currentTimeMillis();
        startTime = now - now % DAY - DAY;
    }

    /** The class of the programs that schedule browses make (set by the app before the session starts). */
    public static void setDefaultScheduleBrowseClass(Class<?> scheduleBrowseClass) {
        defaultScheduleBrowseClass = scheduleBrowseClass;
    }

    public static Class<?> getDefaultScheduleBrowseClass() {
        return defaultScheduleBrowseClass;
    }

    /** Where the guide's time axis starts: midnight (UTC) of yesterday, so that it holds the catch-up day. */
    public long getStartTime() {
        return startTime;
    }

    public TvChannel[] getChannelLineup() {
        return lineup;
    }

    /** The id of the channel list whose channels the lineup holds. */
    public String getChannelListId() {
        return channelListId;
    }

    public void setChannelLineup(String channelListId, TvChannel[] channels) {
        this.channelListId = channelListId;
        lineup = channels;
    }

    /** The channel's index in the lineup, -1 when it is not in it. */
    public int findChannel(TvChannel channel) {
        TvChannel[] channels = lineup;
        for (int i = 0; i < channels.length; i++) {
            if (channels[i].getChannelId() == channel.getChannelId()) {
                return i;
            }
        }
        return -1;
    }

    /** Makes the first channel list's channels the lineup. Blocking (at login). */
    public void loadDefaultLineup() throws Exception {
        List<ChannelListObject> channelLists = fetchChannelLists();
        if (!channelLists.isEmpty()) {
            String id = channelLists.get(0).getId();
            setChannelLineup(id, fetchChannels(id));
        }
    }

    public Promise<List<ChannelListObject>> promiseChannelLists() {
        return ItvSession.getInstance().makePromise("channelLists", () -> Promise.forValue(fetchChannelLists()));
    }

    private List<ChannelListObject> fetchChannelLists() throws Exception {
        JSONArray array = edge.getChannelLists();
        List<ChannelListObject> channelLists = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            channelLists.add(new ChannelListObject(array.getJSONObject(i), this));
        }
        return channelLists;
    }

    TvChannel[] fetchChannels(String channelListId) throws Exception {
        JSONArray array = edge.getChannels(channelListId);
        TvChannel[] channels = new TvChannel[array.length()];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ItvChannelObject(array.getJSONObject(i));
        }
        return channels;
    }

    /** Whether the schedule of the lineup's channel at the index is at hand for the window. */
    public boolean isEpgCollected(int channelIndex, long start, int duration) {
        TvChannel[] channels = lineup;
        return channelIndex >= 0 && channelIndex < channels.length && isCollected(channels[channelIndex].getChannelId(), start, duration);
    }

    private synchronized boolean isCollected(int channelId, long start, int duration) {
        Set<Long> blocks = collected.get(channelId);
        for (long block = blockStart(start); block < start + duration * 1000L; block += BLOCK) {
            if (blocks == null || !blocks.contains(block)) {
                return false;
            }
        }
        return true;
    }

    private static long blockStart(long time) {
        return Math.floorDiv(time, BLOCK) * BLOCK;
    }

    /** The programs at hand that overlap the window, of count channels from the index left. */
    public synchronized EpgPage optEpgPage(int left, int count, long start, int duration, TvChannel[] channels) {
        EpgPage page = new EpgPage();
        long end = start + duration * 1000L;
        for (int i = Math.max(0, left); i < Math.min(channels.length, left + count); i++) {
            TreeMap<Long, TvProgram> schedule = schedules.get(channels[i].getChannelId());
            List<TvProgram> programs = new ArrayList<>();
            if (schedule != null) {
                Long first = schedule.floorKey(start);
                for (TvProgram program : schedule.subMap(first != null ? first : start, end).values()) {
                    if (program.getEndDateTime() > start) {
                        programs.add(program);
                    }
                }
            }
            page.put(i, programs);
        }
        return page;
    }

    /**
     * Fetches on the background, a task per channel, the schedules of the window not at hand yet;
     * each one that arrives is told to the data update listener.
     */
    public void getMultithreadedEpgPage(int left, int count, long start, int duration, TvChannel[] channels) {
        for (int i = Math.max(0, left); i < Math.min(channels.length, left + count); i++) {
            TvChannel channel = channels[i];
            if (!isCollected(channel.getChannelId(), start, duration) && browsing.add(channel.getChannelId())) {
                ItvSession.getInstance().getBus().network.submit(new Pipeline.Task<>(() -> {
                    boolean browsed = browse(channel, start, duration, defaultScheduleBrowseClass);
                    browsing.remove(channel.getChannelId());
                    if (browsed) {
                        notifyUpdate(channel, null);
                    }
                    return null;
                }, Pipeline.Priority.MEDIUM));
            }
        }
    }

    /** Fetches the channel's schedule of the window, its programs made of scheduleClass (a TvProgram with a (JSONObject, TvChannel) constructor). */
    public Runnable getChannelBrowseRunnable(TvChannel channel, long start, int duration, Class<?> scheduleClass) {
        return () -> browse(channel, start, duration, scheduleClass);
    }

    private boolean browse(TvChannel channel, long start, int duration, Class<?> scheduleClass) {
        long from = blockStart(start);
        long to = blockStart(start + duration * 1000L - 1) + BLOCK;
        try {
            JSONArray array = edge.getSchedule(channel.getChannelId(), from, to);
            Constructor<?> make = (scheduleClass != null ? scheduleClass : ItvScheduleObject.class).getConstructor(JSONObject.class, TvChannel.class);
            List<TvProgram> programs = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                programs.add(json.optBoolean("highlight") ? new ItvSmartHighlightObject(json, channel) : (TvProgram) make.newInstance(json, channel));
            }
            synchronized (this) {
                TreeMap<Long, TvProgram> schedule = schedules.computeIfAbsent(channel.getChannelId(), id -> new TreeMap<>());
                for (TvProgram program : programs) {
                    schedule.put(program.getStartDateTime(), program);
                }
                Set<Long> blocks = collected.computeIfAbsent(channel.getChannelId(), id -> new HashSet<>());
                for (long block = from; block < to; block += BLOCK) {
                    blocks.add(block);
                }
            }
            return true;
        } catch (Exception e) {
            ItvLog.w(TAG, "The schedule of " + channel.getTitle() + " could not be fetched", e);
            return false;
        }
    }

    /** The channel's program on air, null while its schedule is not at hand. */
    public TvProgram optCurrentProgram(TvChannel channel) {
        long now = System.currentTimeMillis();
        for (TvProgram program : optEpgPage(0, 1, now, 1, new TvChannel[]{channel}).getChannelWithIndex(0)) {
            return program;
        }
        return null;
    }

    /**
     * Sends the item's image (a channel's logo), scaled to width, as the message's obj; priority 0
     * is the most urgent. Nothing is sent when there is no image.
     */
    public void getBitmap(CommonInfo item, ImageUsage imageUsage, int priority, int width, Message message) {
        String url = imageUsage == ImageUsage.CHANNEL_LOGO && item instanceof ItvChannelObject ? ((ItvChannelObject) item).getLogoUrl() : "";
        if (url.isEmpty()) {
            return;
        }
        ImageCacher cache = ItvSession.getInstance().getImageManager();
        String key = url + "#" + width;
        Bitmap cached = cache.get(key);
        if (cached != null) {
            message.obj = cached;
            message.sendToTarget();
            return;
        }
        ItvSession.getInstance().getBus().network.submit(new Pipeline.Task<>(() -> {
            Bitmap bitmap = edge.getImage(url);
            if (bitmap != null && bitmap.getWidth() > 0) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
                cache.put(key, scaled);
                message.obj = scaled;
                message.sendToTarget();
            }
            return null;
        }, priority <= 0 ? Pipeline.Priority.CRITICAL : Pipeline.Priority.MEDIUM));
    }
}
