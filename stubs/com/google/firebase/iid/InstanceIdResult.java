// Stand-in for com.google.firebase.iid.InstanceIdResult of Firebase Instance ID; only what the app
// calls.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
