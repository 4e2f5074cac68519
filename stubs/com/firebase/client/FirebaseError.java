// Stand-in for the Firebase legacy Android client (com.firebase.client): an error reported to a callback.
package com.firebase.client;

public class FirebaseError {

    private final String code;
    private final String message;

    public FirebaseError(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    // Just the code, e.g. "INVALID_PASSWORD" (Util.errorToString switches on it).
    @Override
    public String toString() {
        return code;
    }
}
