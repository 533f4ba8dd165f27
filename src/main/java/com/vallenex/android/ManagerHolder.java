package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.remotescheduler.RecordingsDataManager_v3;

/** The managers of the logged-in account, handed out by ItvSession.home(). */
public class ManagerHolder {
    public final ItvEdgeManager edge;
    public final SessionDataManager sessionData;
    public final EpgDataManager epg;
    public final RecordingsDataManager_v3 recordings_v3;
    public final ParentalControlManager parental;

    public ManagerHolder(ItvEdgeManager edge, SessionDataManager sessionData, EpgDataManager epg) {
        this.edge = edge;
        this.sessionData = sessionData;
        this.epg = epg;
        recordings_v3 = new RecordingsDataManager_v3(edge);
        parental = new ParentalControlManager(edge, epg);
    }

    /** Loads what home needs at once: the parental settings and the channel lineup. Blocking (at login). */
    public void loadAccountData() throws Exception {
        parental.loadSettings();
        epg.loadDefaultLineup();
    }
}
