// Stand-in for the Firebase push service's instance id (not served as a plain jar): it hands out
// the install's token, made once as the push service would.
package com.google.firebase.iid;

import java.util.UUID;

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
            // Never null here; the real getToken can return null before a token exists.
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return token;
    }
}
