/*
 * The user's consent to clipboard sync, kept in the "sync-consent" preferences beside learning
 * consent. Every write raises the consent generation, as SyncClient.consent does. Shared clipboard
 * text only moves automatically (nothing sends it by hand), so the choice also sets the automatic
 * clipboard switch and raises its generation.
 */
package live.linghe.privateinput;

import android.content.SharedPreferences;

final class ClipboardSyncConsent {
    static boolean enabled(SharedPreferences prefs) {
        return prefs.getBoolean("clipboard", false);
    }

    /** Returns whether the choice was stored. */
    static boolean set(SharedPreferences prefs, boolean value) {
        synchronized (SyncClient.CONSENT_LOCK) {
            return prefs.edit().putLong("generation", prefs.getLong("generation", 0) + 1)
                    .putBoolean("clipboard", value).putBoolean(AutoClipboardBridge.ENABLED, value)
                    .putLong(AutoClipboardBridge.GENERATION, prefs.getLong(AutoClipboardBridge.GENERATION, 0) + 1)
                    .commit();
        }
    }

    private ClipboardSyncConsent() { }
}
