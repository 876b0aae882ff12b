/*
 * Decides how a clip with no description is recorded. A listener event records the given id with
 * no text. A poll sets an empty baseline only for the default input method when there is no
 * primary clip. Returns false when the keyboard is not open.
 */
package live.linghe.privateinput;

final class AutoClipboardObservation {
    static boolean noDescription(
        AutoClipboardState state, String id, boolean event,
        boolean openKeyboard,
        boolean own, boolean clipped
    ) {
        if (!openKeyboard) return false;
        // An empty clipboard is only trusted as a baseline when this IME is the default.
        boolean baseline = own && !clipped;
        if (event) state.observe(id, null, false);
        else if (baseline) state.establishEmptyBaseline(id);
        return baseline;
    }
}
