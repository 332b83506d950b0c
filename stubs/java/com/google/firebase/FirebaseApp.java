package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for the Firebase core client, whose services need Google's servers: it only keeps the
 * application context it was initialised with.
 */
public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
        }
        return instance;
    }
}
