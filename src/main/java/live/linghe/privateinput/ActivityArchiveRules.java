/*
 * Which editors the activity archive and the clipboard candidate may read, and how large a text
 * is. Password fields never qualify, and neither does an editor that asks the keyboard not to
 * learn from it when that request is honoured.
 */
package live.linghe.privateinput;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

final class ActivityArchiveRules {
    static boolean safeInput(int inputType, int imeOptions, boolean honourNoLearning) {
        int kind = inputType & InputType.TYPE_MASK_CLASS;
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if (kind == InputType.TYPE_NULL) return false;
        if (kind == InputType.TYPE_CLASS_TEXT && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) return false;
        if (kind == InputType.TYPE_CLASS_NUMBER && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD) return false;
        return !honourNoLearning || (imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0;
    }

    /** The UTF-8 length of text, or -1 when it holds an unpaired surrogate. */
    static int utf8Length(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isHighSurrogate(c)) {
                if (i + 1 >= text.length() || !Character.isLowSurrogate(text.charAt(i + 1))) return -1;
                length += 4; i++;
            } else if (Character.isLowSurrogate(c)) return -1;
            else length += c < 0x80 ? 1 : c < 0x800 ? 2 : 3;
        }
        return length;
    }

    private ActivityArchiveRules() { }
}
