package com.vallenex.android.throwables;

/** An error answer of the backend (its error code and message) or a failed exchange with it. */
public class EdgeCommError extends Exception {
    private final String code;

    public EdgeCommError(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "EdgeCommError " + code + ": " + getMessage();
    }

    /** The backend's message for its errors, else the exception's own message (or its class name). */
    public static String getMessageForError(Exception e) {
        if (e == null) {
            return "";
        }
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }
}
