/*
 * Offers English completion for the word ending at the cursor: allowed screens the editor type,
 * prefix reads the letters before the cursor, choices looks up candidates, and select swaps the
 * typed letters for a chosen word inside one batch edit.
 */
package live.linghe.privateinput;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

final class EnglishCompletion {
    /**
     * Only plain text-class editors qualify, and not ones flagged no-suggestions or using a
     * password, email or URI variation.
     */
    static boolean allowed(EditorInfo info) {
        if (info == null || (info.inputType & InputType.TYPE_MASK_CLASS)
                != InputType.TYPE_CLASS_TEXT) return false;
        int flags = info.inputType & InputType.TYPE_MASK_FLAGS;
        if ((flags & InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS) != 0) return false;
        int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        return variation != InputType.TYPE_TEXT_VARIATION_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                && variation != InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                && variation != InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS
                && variation != InputType.TYPE_TEXT_VARIATION_URI;
    }

    /**
     * Returns "" when text is selected or an ASCII letter follows the cursor; otherwise takes the
     * run of ASCII letters ending the last 33 chars, kept only at 2 to 32 letters. Reading 33
     * chars means a run filling all of them exceeds 32 and is rejected instead of being cut.
     */
    static String prefix(InputConnection connection) {
        if (connection == null) return "";
        try {
            CharSequence selected = connection.getSelectedText(0);
            if (selected != null && selected.length() > 0) return "";
            CharSequence after = connection.getTextAfterCursor(1, 0);
            if (after != null && after.length() > 0 && letter(after.charAt(0))) return "";
            CharSequence before = connection.getTextBeforeCursor(33, 0);
            if (before == null) return "";
            int start = before.length();
            while (start > 0 && letter(before.charAt(start - 1))) start--;
            String word = before.subSequence(start, before.length()).toString();
            return word.length() >= 2 && word.length() <= 32 ? word : "";
        } catch (RuntimeException error) {
            return "";
        }
    }

    private static boolean letter(char value) {
        return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z';
    }

    static List<String> choices(EnglishSuggestions suggestions, String prefix) {
        if (prefix.isEmpty()) return Collections.emptyList();
        return EnglishWordSuggestions.suggestions(prefix, suggestions.words);
    }

    static boolean select(InputConnection connection, String prefix,
            String word, int selectionStart, int selectionEnd) {
        // Rejects unless the cursor is a caret at least prefix-length into the text, the word is 2
        // to 32 ASCII letters, and the word either starts with the prefix ignoring case or has a
        // correction cost from it.
        if (connection == null || prefix.length() < 2 || prefix.length() > 32
                || selectionStart != selectionEnd || selectionEnd < prefix.length()
                || !EnglishSuggestions.valid(word)
                || !word.toLowerCase(Locale.ROOT).startsWith(prefix.toLowerCase(Locale.ROOT))
                        && EnglishWordSuggestions.correctionCost(
                                prefix.toLowerCase(Locale.ROOT),
                                word.toLowerCase(Locale.ROOT)) == null) return false;
        boolean batch = false;
        boolean composition = false;
        try {
            connection.beginBatchEdit(); batch = true;
            // The prefix is read again inside the batch, so text changed since the choices were
            // shown aborts; the composing region spans exactly the prefix letters ending at
            // selectionEnd, and committing the word replaces them.
            if (!prefix(connection).equals(prefix) || !connection.setComposingRegion(
                    selectionEnd - prefix.length(), selectionEnd)) return false;
            composition = true;
            return connection.commitText(word, 1);
        } catch (RuntimeException error) {
            return false;
        } finally {
            // Each cleanup runs only if its step was reached, and each has its own catch so one
            // failure can't skip the other.
            if (composition) {
                try { connection.finishComposingText(); } catch (RuntimeException ignored) {}
            }
            if (batch) {
                try { connection.endBatchEdit(); } catch (RuntimeException ignored) {}
            }
        }
    }
}
