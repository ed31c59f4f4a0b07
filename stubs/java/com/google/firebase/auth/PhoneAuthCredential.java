// Stand-in for Firebase Auth (not served by any registry here): a verification id with the code the
// user entered, checked by FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    private final String smsCode;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }

    public String getSmsCode() { return smsCode; }
}
