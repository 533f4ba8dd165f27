/*
 * Holds the PIN length limit and the input filter that enforces it.
 */
package com.vallenex.itvfusion.tv.yourtv.login.user;

import android.text.InputFilter;

public class UserValidator {
    public static final int PIN_MAX_LENGTH = 4;

    public static InputFilter[] getPinMaxLengthFilter() {
        return new InputFilter[]{new InputFilter.LengthFilter(PIN_MAX_LENGTH)};
    }
}
