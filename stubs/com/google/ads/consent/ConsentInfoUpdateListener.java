// Stand-in for Google's ad-consent SDK (com.google.ads.consent), which no registry serves: told the
// outcome of a consent status request.
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String errorDescription);
}
