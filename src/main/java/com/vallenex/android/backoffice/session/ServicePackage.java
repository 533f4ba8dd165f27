package com.vallenex.android.backoffice.session;

/** The services this client asks the backend for when it opens a session. */
public class ServicePackage {
    public enum Feature {
        MXRECOMMENDATIONS,
        PURCHASE_ALLOWED
    }
}
