// Stand-in for Firebase Auth (not served by any registry here): the result of a successful sign-in
// (registra only checks that the task succeeded).
package com.google.firebase.auth;

public interface AuthResult {
}
