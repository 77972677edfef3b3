/*
 * Lazily provides the app's default SharedPreferences, using a static context that is either set
 * through setContext or taken from the Carnival instance on first use.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class PreferenceStore {
    private SharedPreferences preferences;
    private static Context context;

    @Nullable
    protected static Context getContext() {
        if(context == null) {
            context = Carnival.getInstance().getApplicationContext();
        }

        return context;
    }

    static void setContext(Context context) {
        PreferenceStore.context = context;
    }

    @NonNull
    protected SharedPreferences getSharedPreferences() {
        Context context = getContext();

        // The preferences are resolved once per store. A later setContext call does not change a
        // store that has already built them.
        if(preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }

        return preferences;
    }
}
