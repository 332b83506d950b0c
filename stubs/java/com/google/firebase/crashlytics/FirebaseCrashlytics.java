package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, which reports to Google's servers: it keeps the collection
 * switch and sends nothing.
 */
public final class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Sends the reports left from earlier runs: there is nowhere to send them here. */
    public void sendUnsentReports() {
    }
}
