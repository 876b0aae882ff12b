/*
 * Announces changes to personal vocabulary with a broadcast scoped to this package.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.Intent;

/** Broadcast signal that personal vocabulary changed. */
final class PersonalChangeSignal {
    /**
     * Receivers must match this exact action string.
     */
    static final String ACTION = "live.linghe.privateinput.PERSONAL_CHANGED";

    /** Sends the change broadcast, restricted to this app's own package. */
    static void notifyChanged(Context context) {
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()));
    }
}
