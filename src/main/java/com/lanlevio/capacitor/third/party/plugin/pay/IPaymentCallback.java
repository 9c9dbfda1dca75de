package com.lanlevio.capacitor.third.party.plugin.pay;

/**
 * The outcome of one payment dialog.
 */
public interface IPaymentCallback {

    /** The payment app was started. */
    void onPaymentSuccess();

    void onPaymentFailed(String message);

    /** The user closed the dialog. */
    void onPaymentClosed();
}
