/*
 * Handles the consent form's callbacks for MivorioApplication. Once the form has loaded it shows
 * the form's dialog full screen, and the close and error callbacks record in
 * application.personalizedAds whether personalized ads were chosen. It reads
 * application.consentForm, so that field must be set before onConsentFormLoaded is called.
 */
package net.mivorio.dev715649.app1008431;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentFormShowListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

final class ConsentListener extends ConsentFormListener {
    final MivorioApplication application;

    ConsentListener(MivorioApplication application) {
        this.application = application;
    }

    @Override
    public void onConsentFormLoaded() {
        ConsentForm form = application.consentForm;
        // Every path that does not end with a visible dialog reports through
        // form.listener.onConsentFormError().
        if (form.loadState != ConsentForm.LoadState.LOADED) {
            form.listener.onConsentFormError();
        } else {
            // Users tagged as under the age of consent are not shown the form.
            if (ConsentInformation.getInstance(form.context).isTaggedAsUnderAgeOfConsent()) {
                form.listener.onConsentFormError();
            } else {
                Window window = form.dialog.getWindow();
                // Full-size window with a transparent background, so only the form's own content
                // is drawn.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                form.dialog.setOnShowListener(new ConsentFormShowListener(form));
                form.dialog.show();
                if (!form.dialog.isShowing()) {
                    form.listener.onConsentFormError();
                }
            }
        }
    }

    @Override
    public void onConsentFormClosed(ConsentStatus status) {
        // Any status other than PERSONALIZED sets the flag to false.
        if (status.equals(ConsentStatus.PERSONALIZED)) {
            application.personalizedAds = true;
        } else {
            application.personalizedAds = false;
        }
    }

    @Override
    public void onConsentFormError() {
        // Any form error falls back to non-personalized ads.
        application.personalizedAds = false;
    }
}
