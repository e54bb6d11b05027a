package com.google.ads.consent;

/**
 * Stand-in for the consent service's form listener: a() when the form is loaded, a(status) when it
 * is closed, b() on an error.
 */
public abstract class ConsentFormListener {
    public void a() {
    }

    public void a(ConsentStatus status) {
    }

    public void b() {
    }
}
