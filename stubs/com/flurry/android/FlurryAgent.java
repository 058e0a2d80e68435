// Stand-in for com.flurry.android.FlurryAgent of the Flurry Analytics SDK; only what the app
// calls. Nothing is sent: init starts a session at once, and logged events are kept in
// loggedEvents so they can be observed.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAgent {

    public static class LoggedEvent {
        public final String name;
        public final Map<String, String> params;

        LoggedEvent(String name, Map<String, String> params) {
            this.name = name;
            this.params = params;
        }
    }

    public static final List<LoggedEvent> loggedEvents = new ArrayList<>();

    private static boolean sessionActive;
    private static FlurryAgentListener listener;

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * Starts the session once and tells the listener.
     */
    public static void init(Context context, String apiKey) {
        if (sessionActive) {
            return;
        }
        sessionActive = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    public static void setFlurryAgentListener(FlurryAgentListener l) {
        listener = l;
    }

    /**
     * Keeps a copy of the parameters as they are now.
     */
    public static void logEvent(String eventName, Map<String, String> params) {
        loggedEvents.add(new LoggedEvent(eventName, new HashMap<>(params)));
    }
}
