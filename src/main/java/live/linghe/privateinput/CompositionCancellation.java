/*
 * Clears the composing text and ends composition, returning whether the clear succeeded; no
 * composition, no connection or a runtime failure returns false.
 */
package live.linghe.privateinput;

import android.view.inputmethod.InputConnection;

final class CompositionCancellation {
    static boolean cancel(InputConnection connection, boolean composing) {
        if (!composing || connection == null) return false;
        try {
            boolean cleared = connection.setComposingText("", 1);
            connection.finishComposingText();
            return cleared;
        } catch (RuntimeException error) {
            return false;
        }
    }
}
