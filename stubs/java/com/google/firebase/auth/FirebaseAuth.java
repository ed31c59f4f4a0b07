// Stand-in for Firebase Auth (not served by any registry here), built on the served
// play-services-tasks: signing in with a phone credential succeeds when its code is the one
// PhoneAuthProvider sent for its verification id, and fails with
// FirebaseAuthInvalidCredentialsException otherwise.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() { }

    public static FirebaseAuth getInstance() { return instance; }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<AuthResult>();
        String sent = credential.verificationId == null ? null : PhoneAuthProvider.codes.get(credential.verificationId);
        if (sent != null && sent.equals(credential.getSmsCode())) {
            result.setResult(new AuthResult() { });
        } else {
            result.setException(new FirebaseAuthInvalidCredentialsException("Codice di verifica non valido"));
        }
        return result.getTask();
    }
}
