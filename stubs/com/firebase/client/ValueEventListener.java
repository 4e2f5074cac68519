// Stand-in for the Firebase legacy Android client (com.firebase.client): listener for the value at a location.
package com.firebase.client;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(FirebaseError error);
}
