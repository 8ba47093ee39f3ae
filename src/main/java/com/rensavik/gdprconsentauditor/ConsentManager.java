package com.rensavik.gdprconsentauditor;

import android.content.Context;
import android.content.DialogInterface;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/**
 * {@link ConsentManager} provides an API to Google's app consent tool.
 */

public class ConsentManager {
    private Context context;
    private ConsentCallback callback;

    /**
     * Initialize the context and callback for consent manager, and immediately requests consent
     * status.
     * @param context activity context
     * @param callback callback for when dialog is dismissed.
     */
    public ConsentManager(Context context, ConsentCallback callback) {
        this.context = context;
        this.callback = callback;
        // The request is asynchronous, so the dialog may appear after the constructor returns.
        requestConsentUpdate();
    }

    /**
     * Returns whether the stored consent is personalized.
     * @return returns true if consent was personalized
     */
    public boolean isPersonalized() {
        // Compared by enum name, so this is true only for PERSONALIZED.
        return ConsentInformation.getInstance(context).getConsentStatus().name().equals(ConsentStatus.PERSONALIZED.name());
    }

    /**
     * Asynchronous check for getting the consent status, eitiher updates consent status or calls
     * up the dialog.
     */
    private void requestConsentUpdate() {
        String publisherId = "pub-0000000000000000";
        String[] publisherIds = {publisherId};
        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.requestConsentInfoUpdate(
                publisherIds,
                new ConsentInfoUpdateListener() {
                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        // An answer that arrives after the dialog was dismissed finds the manager
                        // released, with the choice already stored, and is left alone.
                        if (context != null) {
                            handleConsentStatus(consentStatus);
                        }
                    }

                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {
                        // Failures are ignored.
                    }
                });
    }

    /**
     * Handles consent statuses and acts accordingly.
     * @param status Consent status from update.
     */
    private void handleConsentStatus(ConsentStatus status) {
        // Known choices are stored again; any other status, such as UNKNOWN, opens the dialog.
        switch (status.name()) {
            case "PERSONALIZED":
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                break;
            case "NON_PERSONALIZED":
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                break;
            default:
                ConsentDialog popup = new ConsentDialog(context);
                popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Must run before context is cleared, because it reads context
                        // synchronously.
                        requestConsentUpdate();
                        callback.onDismiss();
                        // After this the manager holds no context, so later calls that read it get
                        // null, and an update answered later is skipped.
                        context = null;
                        callback = null;
                    }
                });
        }
    }
}
