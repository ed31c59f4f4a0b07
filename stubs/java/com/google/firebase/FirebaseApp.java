// Stand-in for Firebase (com.google.firebase, not served by any registry here): the app handle that
// registra initialises before using the phone sign-in stand-in; it holds nothing else.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp app;

    private FirebaseApp() { }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (app == null) app = new FirebaseApp();
        return app;
    }
}
