package com.google.firebase.iid;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID (the service can't be had): the token is a random UUID made
 * the first time it is asked for and kept for the life of the process.
 */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
