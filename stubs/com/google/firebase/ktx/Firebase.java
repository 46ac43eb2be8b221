// Stand-in for Firebase's Kotlin entry object com.google.firebase.ktx.Firebase (not served
// here): the receiver of the ktx accessors.
package com.google.firebase.ktx;

public final class Firebase {
    public static final Firebase INSTANCE = new Firebase();

    private Firebase() {
    }
}
