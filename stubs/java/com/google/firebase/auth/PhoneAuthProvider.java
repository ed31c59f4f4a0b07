// Stand-in for Firebase Auth phone verification (not served by any registry here): a number of the
// form "+" and 8..15 digits (spaces, dashes and brackets ignored) gets a random six-digit code kept
// under a new verification id, and onCodeSent is called with that id; any other number gets
// onVerificationFailed. No SMS leaves the device: the last code sent is in lastCode (for tests).
// The stand-in never reads the SMS by itself, so onVerificationCompleted is not called and the
// timeout is not used.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {
    public static volatile String lastCode;
    static final Map<String, String> codes = new ConcurrentHashMap<String, String>();
    private static final SecureRandom random = new SecureRandom();
    private static final PhoneAuthProvider instance = new PhoneAuthProvider();

    private PhoneAuthProvider() { }

    public static PhoneAuthProvider getInstance() { return instance; }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    public void verifyPhoneNumber(final String phoneNumber, long timeout, TimeUnit unit, Executor executor,
                                  final OnVerificationStateChangedCallbacks callbacks) {
        String number = phoneNumber == null ? "" : phoneNumber.replaceAll("[\\s()-]", "");
        if (!number.matches("\\+\\d{8,15}")) {
            executor.execute(new Runnable() {
                public void run() {
                    callbacks.onVerificationFailed(new FirebaseAuthInvalidCredentialsException("Numero di telefono non valido: " + phoneNumber));
                }
            });
            return;
        }
        final String verificationId = UUID.randomUUID().toString();
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(verificationId, code);
        lastCode = code;
        executor.execute(new Runnable() {
            public void run() { callbacks.onCodeSent(verificationId, new ForceResendingToken()); }
        });
    }

    public static class ForceResendingToken {
        ForceResendingToken() { }
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) { }
    }
}
