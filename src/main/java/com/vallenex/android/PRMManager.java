package com.vallenex.android;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.utils.async.Promise;

/** Playback rights management: streams whose concurrent use and licence the backend checks. */
public class PRMManager {
    /** A stream under playback rights management. */
    public abstract static class PRMContentSource implements PlayableResource {
        /** Set once the backend has counted this stream against the account's concurrent streams. */
        public boolean isConcurrencyChecked;

        /** Notes the player error the stream ended in. */
        public abstract void markForError(int errorCode);

        /** Whether the stream's licence comes from the rights management's own licence server. */
        public abstract boolean isPRMLicenseServer();

        /** Asks the licence server why the item could not play; the promise fails with the reason. */
        public abstract Promise<Void> getErrorReason(Playable playable);
    }
}
