/*
 * Remembers the keyboard's last commit so that later deletions can be matched against it. It keeps
 * the committed text, its digit code, its reading, the preceding context, the text around the
 * cursor and the commit time. stage records a commit. Each deleted call that still matches the
 * document, the cursor text and the two-minute window strips one grapheme, and a Replacement is
 * returned once the whole commit is gone. partial describes the deleted tail when only part was
 * removed. A mismatch or timeout clears the pending text.
 */
package live.linghe.privateinput;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Tracks the keyboard's own last commit so that deleting it can be recognized as a rejection. */
final class OwnCommitTracker {
    private int document;
    private String anchor;
    private String after;
    /**
     * remaining is the part of the commit not yet deleted and is null when nothing is tracked.
     * original keeps the full commit.
     */
    private String remaining;
    private String original;
    private String code;
    private String context;
    private long time;
    private String reading;

    void invalidate() {
        remaining = null;
    }

    void stage(int document, String anchor, String after, String remaining, String code,
            String context, long time, String reading) {
        // A commit is staged only if anchor and after are present, the code is valid and the text
        // is 1 to 256 UTF-16 units long. Otherwise any older commit is dropped.
        if (anchor == null || after == null || !NineSpelling.isCode(code)
            || remaining.isEmpty() || remaining.length() > 256) {
            invalidate();
            return;
        }
        this.document = document;
        this.anchor = anchor;
        this.after = after;
        this.remaining = remaining;
        original = remaining;
        this.code = code;
        this.context = context;
        this.time = time;
        this.reading = reading;
    }

    String expected(int document, long now) {
        // The pending text is returned only for the same document, from 0 to 120,000 ms after the
        // commit.
        return remaining != null && this.document == document && now >= time
            && now - time <= OwnText.PHRASE_CORRECTION_MILLIS ? remaining : null;
    }

    boolean anchored(int document, String anchor, String after, long now) {
        return expected(document, now) != null && this.anchor.equals(anchor)
            && this.after.equals(after);
    }

    Replacement deleted(int document, String anchor, String after, long now) {
        if (!anchored(document, anchor, after, now)) {
            invalidate();
            return null;
        }
        // One grapheme comes off per call, so a three-character commit yields its Replacement on
        // the third matching call.
        remaining = OwnText.dropLast(remaining);
        if (remaining.isEmpty()) {
            invalidate();
            return new Replacement(document, code, context, original, reading, now);
        }
        return null;
    }

    Replacement partial(int document, String anchor, String after, long now) {
        if (!anchored(document, anchor, after, now) || remaining.equals(original)
            || remaining.isEmpty() || reading == null) {
            return null;
        }
        // Each label from the reading pairs with one committed grapheme. With reading "ab cd" for
        // two characters and one character kept, the deleted label is "cd", its code is "23", and
        // the second character is the rejected text.
        String[] labels = reading.toLowerCase(Locale.ROOT).trim().split("[ ']+");
        List<String> source = OwnText.characters(original);
        List<String> confirmed = OwnText.characters(remaining);
        String rawCode = NineSpelling.encode(reading);
        // The split applies only when labels and graphemes pair one to one and the stored code is
        // exactly the reading's encoding.
        if (labels.length != source.size() || !code.equals(rawCode)) {
            return null;
        }
        String deletedReading = String.join(" ", Arrays.asList(labels)
            .subList(confirmed.size(), labels.length));
        String deletedCode = NineSpelling.encode(deletedReading);
        return deletedCode == null ? null : new Replacement(document, deletedCode,
            OwnText.append(remaining, context), String.join("", source.subList(confirmed.size(),
            source.size())), deletedReading, now);
    }

    String remainingContext() {
        return remaining == null ? context : OwnText.append(remaining, context);
    }

    static final class Replacement {
        final int document;
        final String code;
        final String context;
        final String rejected;
        final String reading;
        final long time;

        Replacement(int document, String code, String context, String rejected, String reading,
                long time) {
            this.document = document;
            this.code = code;
            this.context = context;
            this.rejected = rejected;
            this.reading = reading;
            this.time = time;
        }

        /**
         * A Replacement applies only in its own document, within the time window, and while the
         * context still matches after NFC normalization.
         */
        boolean current(int document, long now, String context) {
            return this.document == document && now >= time
                && now - time <= OwnText.PHRASE_CORRECTION_MILLIS
                && OwnText.equal(context, this.context);
        }
    }
}
