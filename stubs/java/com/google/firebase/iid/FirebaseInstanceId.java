/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId): one random
 * registration token per process, made on first request and kept until the process ends.
 */
package com.google.firebase.iid;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (mToken == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder("fcm:");
            for (byte x : b) {
                sb.append(String.format("%02x", x & 0xff));
            }
            mToken = sb.toString();
        }
        return mToken;
    }
}
