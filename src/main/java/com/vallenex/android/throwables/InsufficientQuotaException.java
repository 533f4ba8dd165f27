package com.vallenex.android.throwables;

/** The recording space of the account is too small for the recording asked. */
public class InsufficientQuotaException extends Exception {
    public InsufficientQuotaException(String message) {
        super(message);
    }
}
