package com.rensavik.gdprconsentauditor;

/**
 * Callback for consent dialog, returns when a choice was made.
 */

public interface ConsentCallback {
    /**
     * Called once the dialog is cancelled, which only its accept button does.
     */
    void onDismiss();
}
