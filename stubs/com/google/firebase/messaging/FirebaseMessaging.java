// Stands in for Firebase Cloud Messaging's registration: a lasting id made once per install and the
// subscribed topics, both kept in their own SharedPreferences. Messages arrive as the RECEIVE broadcast.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private final SharedPreferences prefs;

    private FirebaseMessaging(Context context) {
        prefs = context.getSharedPreferences("firebase-messaging", Context.MODE_PRIVATE);
    }

    public static FirebaseMessaging getInstance(Context ctx) {
        return new FirebaseMessaging(ctx.getApplicationContext());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString("token", token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    public Task<Void> subscribeToTopic(String topic) {
        synchronized (FirebaseMessaging.class) {
            Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<>()));
            topics.add(topic);
            prefs.edit().putStringSet("topics", topics).commit();
            return Tasks.forResult(null);
        }
    }
}
