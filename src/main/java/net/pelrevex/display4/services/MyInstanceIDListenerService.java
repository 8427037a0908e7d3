package net.pelrevex.display4.services;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import net.pelrevex.display4.core.TheApp;
import net.pelrevex.display4.core.TokenRegistry;

/**
 * Passes each refreshed token to TokenRegistry; failures never propagate out of onTokenRefresh.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Overridden method that handles the token getting refreshed.
     */
    @Override
    public void onTokenRefresh() {
        try {
            // Only proceed when Google Play services are available.
            if (com.google.android.gms.common.e.a().a(TheApp.getContext(), com.google.android.gms.common.e.e) == 0) {
                // Fetch the current FCM token
                String token = FirebaseInstanceId.getInstance().c();
                // A null token throws NullPointerException here, which the catch below also
                // absorbs.
                if (!token.isEmpty()) {
                    // Register the received token
                    TokenRegistry.setRegistrationToken(token);
                } else {
                    // Thrown into the catch below, so an empty token is only logged and never
                    // registered.
                    throw new Exception("Empty registration token");
                }
            }
        } catch(Exception e)  {
            // Non-blocking catch, so the error is only printed
            e.printStackTrace();
        }
    }
}
