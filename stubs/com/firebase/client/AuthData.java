// Stand-in for the Firebase legacy Android client (com.firebase.client): a signed-in user.
package com.firebase.client;

public class AuthData {

    private final String uid;
    private final String token;

    public AuthData(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    // Accepted by Firebase.authWithCustomToken for the same user.
    public String getToken() {
        return token;
    }
}
