/*
 * Stand-in for Getui's push SDK, which no package registry serves and which needs Getui's servers.
 * It holds only what the app calls: the push client id of this install, made once and kept in the
 * app's preferences, so that the same id comes back each time.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public String getClientid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("GETUI", Context.MODE_PRIVATE);
        String clientId = preferences.getString("clientid", null);
        if (clientId == null) {
            // Makes a random local id, unlike Getui's SDK, whose client id comes from Getui's
            // servers.
            clientId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("clientid", clientId).apply();
        }
        return clientId;
    }
}
