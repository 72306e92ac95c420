/*
 * Keeps one push token per app version in the supplied preferences. requestRegistrationId reports
 * a token stored for the current version at once through onRegistered. Otherwise it asks
 * FirebaseMessaging asynchronously for a token, stores the token with the version and reports it
 * through onRegistrationSuccess. On a failed fetch the error is only logged and the listener is
 * not called.
 */
package id.fenvibex.android.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessaging;

import id.fenvibex.android.log.Logger;

/**
 * Push registration: keeps the registration id per app version in the given preferences. A
 * stored id for this version is reported with onRegistered, a newly obtained one with
 * onRegistrationSuccess.
 */
public class FirebaseManager {

    private static final String REGISTRATION_ID_KEY = "registration_id";
    private static final String APP_VERSION_KEY = "registration_app_version";

    private final Context context;
    private final String senderId;
    private final String version;
    private final SharedPreferences prefs;
    private GCMListener gcmListener;

    public FirebaseManager(Context context, String senderId, String version, SharedPreferences prefs) {
        this.context = context.getApplicationContext();
        this.senderId = senderId;
        this.version = version;
        this.prefs = prefs;
    }

    public void setGcmListener(GCMListener gcmListener) {
        this.gcmListener = gcmListener;
    }

    public void requestRegistrationId() {
        String stored = prefs.getString(REGISTRATION_ID_KEY, "");
        // A missing token reads as empty, and a missing or different stored version forces a new
        // fetch; for example, a token saved under "1.2" is refetched once version is "1.3".
        if (!stored.isEmpty() && version.equals(prefs.getString(APP_VERSION_KEY, null))) {
            if (gcmListener != null) {
                gcmListener.onRegistered(stored);
            }
            return;
        }
        // Without an explicit executor the completion listener of a Play services Task runs on the
        // main thread.
        FirebaseMessaging.getInstance(context).getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                Logger.log(FirebaseManager.class, "registration failed for sender " + senderId + ": " + task.getException());
                return;
            }
            String token = task.getResult();
            // apply() writes the preferences asynchronously, and the id and version are saved
            // together so the check above matches them as a pair.
            prefs.edit().putString(REGISTRATION_ID_KEY, token).putString(APP_VERSION_KEY, version).apply();
            if (gcmListener != null) {
                gcmListener.onRegistrationSuccess(token);
            }
        });
    }

    public void subscribeTopics(String topic) {
        // The Task returned by subscribeToTopic is not observed, so failures are not reported
        // here.
        FirebaseMessaging.getInstance(context).subscribeToTopic(topic);
    }

    public interface GCMListener {
        void onRegistrationSuccess(String registrationId);

        void onRegistered(String registrationId);
    }
}
