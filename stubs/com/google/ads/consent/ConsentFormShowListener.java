package com.google.ads.consent;

import android.content.DialogInterface;

/** Stand-in for the consent form's show listener: it tells nothing, since no form is shown here. */
public class ConsentFormShowListener implements DialogInterface.OnShowListener {
    private final ConsentForm form;

    public ConsentFormShowListener(ConsentForm form) {
        this.form = form;
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
