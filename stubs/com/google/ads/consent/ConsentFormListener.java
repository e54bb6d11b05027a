package com.google.ads.consent;

/**
 * Stand-in for the consent service's form listener: told when the form is loaded, when it is
 * closed, and of an error.
 */
public abstract class ConsentFormListener {
    public void onConsentFormLoaded() {
    }

    public void onConsentFormClosed(ConsentStatus status) {
    }

    /**
     * Takes no reason argument here, unlike the library's onConsentFormError(String).
     */
    public void onConsentFormError() {
    }
}
