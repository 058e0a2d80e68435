// Stand-in for com.flurry.android.FlurryAgentListener of the Flurry Analytics SDK; only what the
// app calls.
package com.flurry.android;

public interface FlurryAgentListener {
    void onSessionStarted();
}
