/*
 * Holds an immutable record of one input decision: composition, revision, candidates, chosen
 * candidate, output, timing and touch and marked-text details. Helpers bound text by UTF-8 size
 * and derive short hashed ids. Owner builds snapshots from raw input and candidate rows and
 * follows compositions across calls. event, model, touch and marked each copy a record and replace
 * one group of fields. Scope keeps a counter that makes older observations stale, and
 * CommitPermission combines flags into what a commit may carry.
 */
package live.linghe.privateinput;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

final class InputDecisionEvidence {
    static final String KEY = "org.linghe.decision.v1";
    static final String LINK = "org.linghe.decision-link.v1";
    /**
     * A random value made once each time this class loads.
     */
    static final String CLOCK = UUID.randomUUID().toString();

    static final class CommitPermission {final boolean output; final boolean diagnostic; final boolean link;
        CommitPermission(boolean source,boolean text,boolean v1,boolean link,boolean overlay) {
            // Output needs source and text; diagnostic needs source, v1, link and overlay; link is
            // allowed only when both output and diagnostic are.
            output = source && text; diagnostic = source && v1 && link && overlay; this.link = output && diagnostic;}}

    /**
     * The counter starts at 1 and zero is never accepted, so callers must read current and present
     * it back; advance makes every earlier reading stale, and freeze then returns null.
     */
    static final class Scope {
        private long current = 1;
        synchronized long current() {return current;}
        synchronized void advance() {current++;}
        synchronized boolean accepts(long observed) {return observed != 0 && observed == current;}
        synchronized Frozen freeze(long observed, boolean capability, boolean active, String session, String epoch) {
            return accepts(observed) && capability && active ? new Frozen(session, epoch) : null;}
        static final class Frozen {final String session, epoch; Frozen(String session, String epoch) {this.session = session; this.epoch = epoch;}}
    }

    final String composition, state, decision, stage, snapshot, raw, method, reason, output, pressState, releaseState, modelVersion, markedText, markedStatus;
    final List<Candidate> candidates;
    final Candidate selected;
    /**
     * pressMicros and releaseMicros are -1 when no press or release record was attached.
     */
    final long revision, micros, pressMicros, releaseMicros;
    final Boolean localOverlay; final boolean truncated;

    InputDecisionEvidence(String composition, long revision, String state, String decision, String stage,
                          String snapshot, String raw, List<Candidate> candidates, Candidate selected,
                          String method, String reason, String output, long micros, boolean truncated) { this(composition, revision, state, decision, stage, snapshot, raw, candidates, selected, method, reason, output, micros, truncated, null, null); }

    InputDecisionEvidence(String composition, long revision, String state, String decision, String stage,
                          String snapshot, String raw, List<Candidate> candidates, Candidate selected,
                          String method, String reason, String output, long micros, boolean truncated,
                          String modelVersion, Boolean localOverlay) { this(composition, revision, state, decision, stage, snapshot, raw, candidates, selected, method, reason, output, micros, truncated, modelVersion, localOverlay, null, null, -1, -1); }

    InputDecisionEvidence(String composition, long revision, String state, String decision, String stage,
                          String snapshot, String raw, List<Candidate> candidates, Candidate selected,
                          String method, String reason, String output, long micros, boolean truncated,
                          String modelVersion, Boolean localOverlay, String pressState, String releaseState,
                          long pressMicros, long releaseMicros) { this(composition, revision, state, decision, stage, snapshot, raw, candidates, selected, method, reason, output, micros, truncated, modelVersion, localOverlay, pressState, releaseState, pressMicros, releaseMicros, null, null); }

    InputDecisionEvidence(String composition, long revision, String state, String decision, String stage,
                          String snapshot, String raw, List<Candidate> candidates, Candidate selected,
                          String method, String reason, String output, long micros, boolean truncated,
                          String modelVersion, Boolean localOverlay, String pressState, String releaseState,
                          long pressMicros, long releaseMicros, String markedText, String markedStatus) {
        // Only markedText keeps null; raw always passes through bounded, so a null raw becomes an
        // empty string.
        this.markedText = markedText == null ? null : bounded(markedText, 4096); this.markedStatus = markedStatus;
        this.pressState = pressState; this.releaseState = releaseState; this.pressMicros = pressMicros; this.releaseMicros = releaseMicros;
        this.modelVersion = modelVersion; this.localOverlay = localOverlay;
        this.composition = composition; this.revision = revision; this.state = state; this.decision = decision;
        this.stage = stage; this.snapshot = snapshot; this.raw = bounded(raw, 2048);
        // Keeps a copy of at most the first five candidates that cannot be modified.
        this.candidates = Collections.unmodifiableList(
            new ArrayList<>(candidates.subList(0, Math.min(5, candidates.size())))); this.selected = selected;
        this.method = method; this.reason = reason; this.output = output; this.micros = micros; this.truncated = truncated;
    }

    // Cuts the text at whole code points so that its UTF-8 form fits in maximumBytes
    static String bounded(String value, int maximumBytes) {
        if (value == null) return "";
        // Each UTF-16 unit costs at most three UTF-8 bytes and a pair four, so a string no longer
        // than a quarter of the limit fits as is; with 256 bytes that means up to 64 units.
        if (value.length() <= maximumBytes / 4) return value;
        StringBuilder result = new StringBuilder();
        int total = 0;
        for (int i = 0; i < value.length(); i += Character.charCount(value.codePointAt(i))) {
            int codePoint = value.codePointAt(i);
            int bytes = codePoint <= 0x7F ? 1 : codePoint <= 0x7FF ? 2 : codePoint <= 0xFFFF ? 3 : 4;
            // Stops at the first code point that would overflow, so a multi-byte character is
            // never split and the code points that follow it are dropped.
            if (total + bytes > maximumBytes) break;
            total += bytes;
            result.appendCodePoint(codePoint);
        }
        return result.toString();
    }

    static String id(String prefix, String value) {
        try {
            // The id is the prefix, an underscore and the first eight digest bytes as sixteen
            // lowercase hex digits. Every Java platform must support SHA-256, so a failure becomes
            // an AssertionError.
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(prefix + "_");
            for (int i = 0; i < 8; i++) result.append(String.format(Locale.ROOT, "%02x", hash[i] & 255));
            return result.toString();
        } catch (Exception exception) { throw new AssertionError(exception); }
    }

    static String source(String identity) {
        // Maps the identity's tag prefix to a source category, with any other identity reported as
        // "unknown".
        return identity.startsWith("custom:") ? "personal"
                : identity.startsWith("repair:") || identity.startsWith("path:") ? "correction"
                : identity.startsWith("continuation:") ? "semantic"
                : identity.startsWith("english:") ? "public" : "unknown";
    }

    static Candidate candidate(String state, String[] row, int rank) {
        // row[0] is the identity, row[1] the text and an optional row[2] the reading; hashing with
        // state as prefix gives the same identity a different id in each snapshot.
        return new Candidate(id(state, row[0]), row[1], row.length > 2 ? row[2] : "", rank, source(row[0]));
    }

    InputDecisionEvidence event(String stage, Candidate selected, String method,
                                String reason, String output, long micros) {
        // Only the "candidates" stage keeps the candidate list; other stages carry an empty one.
        return new InputDecisionEvidence(composition, revision, state, decision, stage,
            snapshot, raw, stage.equals("candidates") ? candidates : Collections.emptyList(),
            selected, method, reason, output, micros, truncated, modelVersion, localOverlay,
            pressState, releaseState, pressMicros, releaseMicros, markedText, markedStatus);
    }

    InputDecisionEvidence model(String version, Boolean applied) {
        return new InputDecisionEvidence(composition, revision, state, decision, stage,
            snapshot, raw, candidates, selected, method, reason, output, micros, truncated,
            version, applied, pressState, releaseState, pressMicros, releaseMicros, markedText, markedStatus);
    }

    InputDecisionEvidence touch(InputDecisionEvidence press, InputDecisionEvidence release) {
        return new InputDecisionEvidence(composition, revision, state, decision, stage,
            snapshot, raw, candidates, selected, method, reason, output, micros, truncated,
            modelVersion, localOverlay, press == null ? null : press.state,
            release == null ? null : release.state, press == null ? -1 : press.micros,
            release == null ? -1 : release.micros, markedText, markedStatus);
    }

    InputDecisionEvidence marked(String text, String status) {
        return new InputDecisionEvidence(composition, revision, state, decision, stage,
            snapshot, raw, candidates, selected, method, reason, output, micros, truncated,
            modelVersion, localOverlay, pressState, releaseState, pressMicros, releaseMicros, text, status);
    }

    static final class Candidate {
        final String id, text, reading, source; final int rank; final boolean textTruncated;
        Candidate(String id, String text, String reading, int rank, String source) {
            // The truncation flag is measured on the full text before it is bounded to 256 bytes.
            this.id = id; textTruncated = text.getBytes(StandardCharsets.UTF_8).length > 256; this.text = bounded(text, 256); this.reading = bounded(reading, 256);
            this.rank = rank; this.source = source;
        }
    }

    static final class Owner {
        /**
         * ended starts true, so the first non-empty input opens a fresh composition.
         */
        private boolean ended = true;
        private long revision;
        private String composition = UUID.randomUUID().toString();
        synchronized void reset() { composition = UUID.randomUUID().toString(); revision = 0; ended = true; }
        synchronized InputDecisionEvidence snapshot(String raw, String[][] rows,
                                                    long micros) {
            // A new composition starts with the first non-empty input after the previous one ended
            if (ended && !raw.isEmpty()) { composition = UUID.randomUUID().toString(); revision = 0; }
            String state = UUID.randomUUID().toString();
            ArrayList<Candidate> candidates = new ArrayList<>();
            // rows[0] is skipped, and rows 1 to 5 become candidates ranked 0 to 4.
            for (int i = 1; i < Math.min(rows.length, 6); i++) candidates.add(candidate(state, rows[i], i - 1));
            // Empty input ends the composition, so the next non-empty input starts a new id and
            // revision restarts at 1.
            ended = raw.isEmpty();
            boolean candidateTruncated = candidates.stream().anyMatch(candidate -> candidate.textTruncated);
            // Eight rows give seven candidate rows, of which five are kept, so truncated is true;
            // the new state id also serves as the snapshot id.
            return new InputDecisionEvidence(composition, ++revision, state, UUID.randomUUID().toString(),
                "candidates", state, raw, candidates, null, null,
                candidateTruncated ? "candidate_text_too_large" : null, null, micros,
                rows.length - 1 > 5 || candidateTruncated);
        }
    }
}
