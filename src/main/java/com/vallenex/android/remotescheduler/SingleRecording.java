/*
 * A network recording built from a backend record holding an id, a program object and a channel
 * object. The program and channel go to the schedule superclass, while the record's id overrides
 * the content id. getSchedule gives back a view whose content id is the program's own.
 */
package com.vallenex.android.remotescheduler;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvScheduleObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;

import org.json.JSONException;
import org.json.JSONObject;

/** A network recording of one program: {id, program, channel}. Its content id is the recording's. */
public class SingleRecording extends ItvScheduleObject implements TvRecording {
    private final String recordingId;

    public SingleRecording(JSONObject recording) throws JSONException {
        // getJSONObject throws JSONException when "program" or "channel" is missing, so
        // construction fails rather than yielding a partial recording.
        super(recording.getJSONObject("program"), new ItvChannelObject(recording.getJSONObject("channel")));
        recordingId = recording.getString("id");
    }

    @Override
    public ItvObjectType getType() {
        return ItvObjectType.SINGLE_RECORDING;
    }

    @Override
    public String getContentId() {
        // The recording id, not the program's id, so lookups of this object address the recording
        // task.
        return recordingId;
    }

    /** The recorded program. */
    public TvProgram getSchedule() {
        // A plain schedule object without this override, so its content id is the program's;
        // RecordingsDataManager_v3 matches programs through it.
        return new ItvScheduleObject(json, channel);
    }
}
