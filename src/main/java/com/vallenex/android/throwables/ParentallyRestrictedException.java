package com.vallenex.android.throwables;

/** The content is blocked by the parental settings of the account. */
public class ParentallyRestrictedException extends Exception {
    public ParentallyRestrictedException(String message) {
        super(message);
    }
}
