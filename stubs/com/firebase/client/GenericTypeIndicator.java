// Stand-in for the Firebase legacy Android client (com.firebase.client): carries a generic type
// for DataSnapshot.getValue; subclass it anonymously, e.g. new GenericTypeIndicator<List<Integer>>() {}.
package com.firebase.client;

public abstract class GenericTypeIndicator<T> {
}
