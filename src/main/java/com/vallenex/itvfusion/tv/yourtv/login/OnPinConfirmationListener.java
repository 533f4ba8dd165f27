/*
 * Callback for a single success signal that carries no result.
 */
package com.vallenex.itvfusion.tv.yourtv.login;

public interface OnPinConfirmationListener {
    void onSuccess();
}
