package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The account's parental settings from the backend. The backend marks as restricted the programs
 * rated over the settings' limit; such a program is allowed once it is unlocked with the parental PIN.
 */
public class ParentalControlManager {
    public static class Permissions {
        private final boolean allowed;

        Permissions(boolean allowed) {
            this.allowed = allowed;
        }

        public boolean isAllowed() {
            return allowed;
        }
    }

    private final ItvEdgeManager edge;
    private final EpgDataManager epg;
    private final Set<String> unlocked = Collections.synchronizedSet(new HashSet<>());
    private volatile String pin;

    public ParentalControlManager(ItvEdgeManager edge, EpgDataManager epg) {
        this.edge = edge;
        this.epg = epg;
    }

    /** Loads the settings. Blocking. */
    public void loadSettings() throws Exception {
        pin = edge.getParentalSettings().getString("pin");
    }

    public String getPin() {
        return pin;
    }

    /**
     * A channel is judged by its program on air (allowed while its schedule is unknown); ignoreUnlock
     * leaves out the unlocks made with the PIN.
     */
    public Permissions getPermissions(CommonInfo item, boolean ignoreUnlock) {
        CommonInfo rated = rated(item);
        return new Permissions(rated == null || !rated.isRestricted() || (!ignoreUnlock && unlocked.contains(rated.getContentId())));
    }

    /** Allows the item (a channel: its program on air) until the next login. */
    public void unlock(CommonInfo item) {
        CommonInfo rated = rated(item);
        if (rated != null) {
            unlocked.add(rated.getContentId());
        }
    }

    private CommonInfo rated(CommonInfo item) {
        return item instanceof TvChannel ? epg.optCurrentProgram((TvChannel) item) : item;
    }
}
