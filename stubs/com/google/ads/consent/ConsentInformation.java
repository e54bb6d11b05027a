package com.google.ads.consent;

import android.content.Context;

/**
 * Stand-in for the consent service's user information. Nothing is fetched, so no user is known to
 * be under the age of consent.
 */
public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** Whether the user is tagged as under the age of consent. */
    public boolean isTaggedAsUnderAgeOfConsent() {
        // Always false here. The library returns the tag set through setTagForUnderAgeOfConsent.
        return false;
    }
}
