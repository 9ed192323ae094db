package io.galmerix.browser;

import android.content.Context;
import android.content.SharedPreferences;

/** The wallet address that an earlier version kept in preferences of its own. */
final class WalletSession {
    private static final String PREFERENCES = "wallet_session";
    private static final String ADDRESS = "address";

    private final SharedPreferences preferences;

    WalletSession(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** A kept value that is not a string can't be read, so the caller is asked to retry later. */
    RestoreResult restore() {
        Object kept = preferences.getAll().get(ADDRESS);
        return kept == null || kept instanceof String
                ? new RestoreResult((String) kept, false)
                : new RestoreResult(null, true);
    }

    void clear() {
        preferences.edit().remove(ADDRESS).commit();
    }

    record RestoreResult(String address, boolean retry) {
    }
}
