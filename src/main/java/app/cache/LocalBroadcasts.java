/*
 * Routes app-wide events through LocalBroadcastManager, so they never leave the process.
 * Registering and sending both use AppEvent.name() as the intent action, so a receiver registered
 * for one event gets only that event's intents. Extras travel only as String pairs.
 */
package app.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class LocalBroadcasts {

    public static void registerReceiver(Context context, AppEvent event, BroadcastReceiver receiver) {
        // A new filter is built on each call, so registering the same receiver for two events
        // makes it receive both.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(event.name()));
    }

    /**
     * A receiver that was never registered is ignored.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Each entry becomes a String extra. Receivers run later on the main thread.
     */
    public static void sendBroadcast(Context context, AppEvent event, HashMap<String, String> params) {
        Intent intent = new Intent(event.name());
        // params must not be null; an empty map sends the action with no extras.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
