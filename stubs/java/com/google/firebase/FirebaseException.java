// Stand-in for Firebase (com.google.firebase, not served by any registry here): the error the phone
// sign-in stand-in reports.
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
}
