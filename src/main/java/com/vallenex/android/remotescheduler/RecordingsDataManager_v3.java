package com.vallenex.android.remotescheduler;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommError;
import com.vallenex.android.throwables.InsufficientQuotaException;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The account's network recordings on the backend; its listeners hear of each change on the main thread. */
public class RecordingsDataManager_v3 {
    private static final long MARK_DELAY_MILLIS = 1000;

    /** The recording task of a program. */
    public static class RecordChunk {
        public final String id;

        public RecordChunk(String id) {
            this.id = id;
        }
    }

    public static class RecordParameters {
        final boolean deleteOldest;

        /** Makes room: past the quota the oldest recordings are deleted. */
        public RecordParameters() {
            this(true);
        }

        public RecordParameters(boolean deleteOldest) {
            this.deleteOldest = deleteOldest;
        }
    }

    public abstract static class RecordingsDataListener {
        private String debugTag = "";

        public void setDebugTag(String debugTag) {
            this.debugTag = debugTag;
        }

        public abstract void onUpdate();

        @Override
        public String toString() {
            return "RecordingsDataListener(" + debugTag + ")";
        }
    }

    private final ItvEdgeManager edge;
    private final List<RecordingsDataListener> listeners = new CopyOnWriteArrayList<>();
    private volatile List<SingleRecording> recordings;
    private final Runnable markForRecording = () -> {
        for (RecordingsDataListener listener : listeners) {
            listener.onUpdate();
        }
    };

    public RecordingsDataManager_v3(ItvEdgeManager edge) {
        this.edge = edge;
    }

    /** A program can be recorded until it ends. */
    public static boolean isRecordable(TvProgram program) {
        return program.getEndDateTime() > System.currentTimeMillis();
    }

    public void registerListener(RecordingsDataListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(RecordingsDataListener listener) {
        listeners.remove(listener);
    }

    /** Drops a pending delayed notice of a new recording. */
    public void cancelDelayedMarkForRecording() {
        Promise.HANDLER.removeCallbacks(markForRecording);
    }

    /**
     * Records the program and gives the recording's id; past the quota it fails with
     * InsufficientQuotaException. With markDelayed the listeners hear of it a moment later.
     */
    public Promise<String> promiseRecord(TvProgram program, RecordParameters parameters, boolean markDelayed) {
        return ItvSession.getInstance().makePromise("record", () -> {
            String id;
            try {
                id = edge.record(program.getContentId(), parameters.deleteOldest).getString("id");
            } catch (EdgeCommError e) {
                if ("QUOTA_EXCEEDED".equals(e.getCode())) {
                    throw new InsufficientQuotaException(e.getMessage());
                }
                throw e;
            }
            changed(markDelayed);
            return Promise.forValue(id);
        });
    }

    /** Stops (or cancels) the recording; gives its id. */
    public Promise<String> promiseStopRecording(String recordingId) {
        return ItvSession.getInstance().makePromise("stopRecording", () -> {
            edge.stopRecording(recordingId);
            changed(false);
            return Promise.forValue(recordingId);
        });
    }

    /** The program's recording task; null when it is not recorded. */
    public Promise<RecordChunk> promiseRecordChunk(TvProgram program) {
        return ItvSession.getInstance().makePromise("recordChunk", () -> {
            List<SingleRecording> list = recordings != null ? recordings : loadRecordings();
            for (SingleRecording recording : list) {
                if (recording.getSchedule().getContentId().equals(program.getContentId())) {
                    return Promise.forValue(new RecordChunk(recording.getContentId()));
                }
            }
            return Promise.forValue(null);
        });
    }

    private List<SingleRecording> loadRecordings() throws Exception {
        JSONArray array = edge.getRecordings();
        List<SingleRecording> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new SingleRecording(array.getJSONObject(i)));
        }
        recordings = list;
        return list;
    }

    private void changed(boolean markDelayed) throws Exception {
        loadRecordings();
        cancelDelayedMarkForRecording();
        Promise.HANDLER.postDelayed(markForRecording, markDelayed ? MARK_DELAY_MILLIS : 0);
    }
}
