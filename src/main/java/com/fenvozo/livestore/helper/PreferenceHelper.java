/*
 * Reads values that the app keeps in its default SharedPreferences.
 */
package com.fenvozo.livestore.helper;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    private final Context context;

    public PreferenceHelper(Context context) {
        this.context = context;
    }

    /** The stored MAC address, or null when none is stored. */
    public String getSharedPreferenceMacAddress() {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("mac_address", null);
    }
}
