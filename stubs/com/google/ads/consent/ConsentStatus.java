// Stand-in for Google's ad-consent SDK (com.google.ads.consent), which no registry serves: the
// consent answers the app can hold.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
