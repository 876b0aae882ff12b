package live.linghe.privateinput;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;

final class AutoClipboardState {
    static final class Pass {
        final String scope;
        final long localGeneration;
        final boolean outgoing;

        Pass(String scope, long localGeneration, boolean outgoing) {
            this.scope = scope;
            this.localGeneration = localGeneration;
            this.outgoing = outgoing;
        }
    }

    static final class Copy {
        final String version;
        final String text;

        Copy(String version, String text) {
            this.version = version;
            this.text = text;
        }
    }

    private String scope = "";
    private String lastVersion = "";
    private long localGeneration;
    private boolean baseline;
    private boolean armed;
    private boolean blockedLocalClipboard;
    private Copy pending;
    private final LinkedHashSet<String> seen = new LinkedHashSet<>();

    synchronized void reset(String nextScope) {
        scope = nextScope;
        lastVersion = "";
        localGeneration++;
        baseline = false;
        armed = false;
        blockedLocalClipboard = false;
        pending = null;
        seen.clear();
    }

    synchronized Pass begin(String nextScope) {
        return begin(nextScope, false);
    }

    synchronized Pass begin(String nextScope, boolean outgoing) {
        if (!scope.equals(nextScope)) {
            String preservedVersion = lastVersion;
            boolean preservedBaseline = baseline;
            boolean preservedBlocked = blockedLocalClipboard;
            Copy unsentCopy = scope.isEmpty() ? pending : null;
            reset(nextScope);
            if (!nextScope.isEmpty()) {
                // Carry the clipboard watermark over into the new non-empty scope.
                lastVersion = preservedVersion;
                baseline = preservedBaseline;
                blockedLocalClipboard = preservedBlocked;
                pending = unsentCopy;
            }
        }
        return new Pass(scope, localGeneration, outgoing);
    }

    // An empty clipboard still counts as an established baseline.
    synchronized void establishEmptyBaseline(String nextVersion) {
        if (baseline) return;
        lastVersion = nextVersion;
        baseline = true;
        blockedLocalClipboard = false;
    }

    synchronized void observe(String version, String text, boolean outgoing) {
        if (version.equals(lastVersion)) return;
        lastVersion = version;
        if (!baseline) {
            baseline = true;
            blockedLocalClipboard = !outgoing && !eligible(text);
            return;
        }
        if (outgoing) return;
        localGeneration++;
        blockedLocalClipboard = !eligible(text);
        pending = eligible(text) ? new Copy(version, text) : null;
    }

    synchronized Copy pending() {
        return pending;
    }

    synchronized void queued(Copy copy) {
        if (pending != null && pending.version.equals(copy.version) && pending.text.equals(copy.text)) {
            pending = null;
        }
    }

    synchronized boolean accept(Pass pass, String text, boolean rateLimited, boolean editorBusy) {
        if (!scope.equals(pass.scope) || scope.isEmpty()) return false;
        if (!seen.add(text)) return false;
        while (seen.size() > 256) seen.remove(seen.iterator().next());
        return armed && !rateLimited && !editorBusy && !pass.outgoing
            && !blockedLocalClipboard && pending == null && localGeneration == pass.localGeneration;
    }

    synchronized void drained(Pass pass) {
        if (scope.equals(pass.scope) && !scope.isEmpty()) armed = true;
    }

    synchronized boolean current(Pass pass) {
        return scope.equals(pass.scope) && !scope.isEmpty();
    }

    // Non-empty text without NUL, bounded both in chars and in UTF-8 bytes.
    static boolean eligible(String text) {
        return text != null
            && !text.isEmpty()
            && text.length() <= 65_536
            && text.indexOf('\u0000') < 0
            && text.getBytes(StandardCharsets.UTF_8).length <= 65_536;
    }
}
