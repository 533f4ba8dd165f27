package com.vallenex.android;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;

/** The managers of the logged-in account, handed out by ItvSession.home(). */
public class ManagerHolder {
    public final ItvEdgeManager edge;
    public final SessionDataManager sessionData;
    public final EpgDataManager epg;
    public final ParentalControlManager parental = new ParentalControlManager();

    public ManagerHolder(ItvEdgeManager edge, SessionDataManager sessionData, EpgDataManager epg) {
        this.edge = edge;
        this.sessionData = sessionData;
        this.epg = epg;
    }
}
