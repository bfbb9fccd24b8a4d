/*
 * Forwards one configured report event to Firebase Analytics as a tutorial-completion event; apart
 * from initialization, the other listener callbacks do nothing.
 */
package com.g5e.xpromo;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseBloatware implements IActivityListener {
    FirebaseAnalytics m_analytics;

    final String m_eventTutorialComplete;

    FirebaseBloatware(final String tutorialEvent) {
        m_eventTutorialComplete = tutorialEvent;
    }

    public void onInitialize(final Activity mainActivity) {
        // Must run before onReport, which uses m_analytics without a null check.
        m_analytics = FirebaseAnalytics.getInstance(mainActivity);
    }

    public void onShutdown() {
    }

    public void onShowOffer(final String _offer) {
    }

    public void onResume() {
    }

    public void onSuspend() {
    }

    public void onReport(final String _event_name, final String _event_info, final String[] _event_parameters) {
        // A null _event_name throws here; only an exact, case-sensitive match is logged, and
        // _event_info and _event_parameters are not passed on.
        if (_event_name.equals(m_eventTutorialComplete))
            m_analytics.logEvent("tutorial_complete", new Bundle());
    }

    public void onPurchase(final Object _extras, final String _item, final int _currency, final String _cost) {
    }

}
