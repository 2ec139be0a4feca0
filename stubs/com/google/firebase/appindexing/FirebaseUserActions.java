// Small replacement for Firebase App Indexing's FirebaseUserActions: there is no index to report
// to here, so it logs each action that starts and ends.
package com.google.firebase.appindexing;

import android.util.Log;

public class FirebaseUserActions {
    private static final String TAG = "FirebaseUserActions";
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();

    public static FirebaseUserActions getInstance() {
        return INSTANCE;
    }

    public void start(Action action) {
        Log.i(TAG, "start " + action);
    }

    public void end(Action action) {
        Log.i(TAG, "end " + action);
    }
}
