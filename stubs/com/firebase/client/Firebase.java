// Stand-in for the Firebase legacy Android client (com.firebase.client): a reference into the
// in-process database (see Backend), plus e-mail/password sign-in.
package com.firebase.client;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Firebase extends Query {

    public interface CompletionListener {
        void onComplete(FirebaseError error, Firebase ref);
    }

    public interface ValueResultHandler<T> {
        void onSuccess(T result);

        void onError(FirebaseError error);
    }

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    public interface AuthStateListener {
        void onAuthStateChanged(AuthData authData);
    }

    // The url is ignored: every reference points into the one process-wide database.
    public Firebase(String url) {
        super(Collections.<String>emptyList());
    }

    private Firebase(List<String> path) {
        super(path);
    }

    public static void setAndroidContext(Context context) {
        // nothing to set up for the in-memory database
    }

    /** For tests: back to the seeded state (drops data, listeners, pending callbacks, accounts and sign-in). */
    public static void reset() {
        Backend.reset();
    }

    // Accepts slash paths such as "a/b".
    public Firebase child(String childPath) {
        List<String> p = new ArrayList<>(path);
        for (String part : childPath.split("/")) {
            if (!part.isEmpty()) p.add(part);
        }
        return new Firebase(Collections.unmodifiableList(p));
    }

    public Firebase getRoot() {
        return new Firebase(Collections.<String>emptyList());
    }

    // null at the root
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    // A child with a new unique key; keys of successive pushes sort in creation order.
    public Firebase push() {
        return child(Backend.pushId());
    }

    public void setValue(Object value) {
        Backend.write(this, value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Backend.write(this, value, listener);
    }

    public void removeValue() {
        Backend.write(this, null, null);
    }

    // Result map holds "uid"; fails with EMAIL_TAKEN. Does not sign the new user in.
    public void createUser(String email, String password, ValueResultHandler<Map<String, Object>> handler) {
        Backend.createUser(email, password, handler);
    }

    // Fails with INVALID_EMAIL (unknown e-mail) or INVALID_PASSWORD.
    public void authWithPassword(String email, String password, AuthResultHandler handler) {
        Backend.authWithPassword(email, password, handler);
    }

    // Accepts a token from an earlier sign-in; fails with INVALID_TOKEN.
    public void authWithCustomToken(String token, AuthResultHandler handler) {
        Backend.authWithCustomToken(token, handler);
    }

    public AuthData getAuth() {
        return Backend.getAuth();
    }

    public void unauth() {
        Backend.setAuth(null);
    }

    public AuthStateListener addAuthStateListener(AuthStateListener listener) {
        Backend.addAuthStateListener(listener);
        return listener;
    }
}
