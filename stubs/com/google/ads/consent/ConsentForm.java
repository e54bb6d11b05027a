/*
 * Built here by a public constructor, where the library builds it through ConsentForm.Builder.
 */
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for the consent service's form. Its server can't be reached here, so load() ends the
 * way an unreachable service does: the form stays unloaded and the listener gets the error.
 */
public class ConsentForm {
    public enum LoadState {
        NOT_READY, LOADING, LOADED
    }

    public final Context context;
    public final ConsentFormListener listener;
    /** The form's dialog; none is made, since no form ever loads. */
    public Dialog dialog;
    public LoadState loadState = LoadState.NOT_READY;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void load() {
        listener.onConsentFormError();
    }
}
