/*
 * Decides when background learning maintenance may run: when the view is hidden, something is
 * dirty, and both the 15-second cooldown after hiding and any retry penalty have passed. Callers
 * take a Ticket from begin, check mayStart before starting work and mayApply before committing,
 * then call finish. A ticket captures the local and remote revisions and a visibility counter, so
 * any change in the meantime blocks applying it.
 */
package live.linghe.privateinput;

final class LearningMaintenanceState {
    static final long HIDDEN_COOLDOWN_MS = 15_000L;
    /**
     * A cold ticket skips the visibility, dirty and delay checks in begin, and skips the
     * visibility checks in mayStart.
     */
    static final class Ticket {
        final long local;
        final long remote;
        final long visibility;
        final boolean cold;

        Ticket(long local, long remote, long visibility, boolean cold) {
            this.local = local;
            this.remote = remote;
            this.visibility = visibility;
            this.cold = cold;
        }
    }

    private boolean visible = true;
    private long hiddenAt;
    private long visibility;
    private long localRevision;
    private long remoteRevision;
    private boolean localDirty;
    private boolean remoteDirty;
    private String remoteToken = "";
    private Ticket running;
    private long retryAt;

    /**
     * Bumping visibility and dropping running makes any outstanding ticket fail mayApply and have
     * its finish ignored; revision counters are kept.
     */
    synchronized void reset(boolean isVisible, long now) {
        visible = isVisible;
        hiddenAt = now;
        visibility++;
        localDirty = false;
        remoteDirty = false;
        remoteToken = "";
        running = null;
        retryAt = 0L;
    }

    synchronized void visible(boolean isVisible, long now) {
        // Repeated reports of the same state change nothing, so hiddenAt keeps the moment the view
        // was first hidden.
        if (isVisible == visible) return;
        visible = isVisible;
        visibility++;
        if (!isVisible) hiddenAt = now;
    }

    synchronized void inputStarted(boolean isVisible, long now) {
        visible(isVisible, now);
    }

    synchronized void localChanged() {
        localDirty = true;
        localRevision++;
    }

    synchronized void remoteSnapshot(String token, boolean valid) {
        if (valid) {
            // A valid snapshot bumps the revision only when remote was not already dirty or the
            // token changed, so repeating the same token does not invalidate a running ticket.
            if (!remoteDirty || !remoteToken.equals(token)) remoteRevision++;
            remoteDirty = true;
        } else {
            // An invalid snapshot clears the remote dirty flag without bumping the revision.
            remoteDirty = false;
        }
        remoteToken = token;
    }

    synchronized boolean localPending() {
        return localDirty;
    }

    synchronized boolean dirty() {
        return localDirty || remoteDirty;
    }

    synchronized int diagnosticBits() {
        return (visible ? 1 : 0)
                | (localDirty ? 2 : 0)
                | (remoteDirty ? 4 : 0)
                | (running != null ? 8 : 0);
    }

    synchronized long delay(long now) {
        if (visible || !dirty() || running != null) return -1L;
        // Example: hidden at 1000 and now 6000 gives a cooldown of 10000; with retryAt 20000 the
        // penalty is 14000, so 14000 is returned. -1 means not eligible.
        long cooldown = Math.max(0L, HIDDEN_COOLDOWN_MS - Math.max(0L, now - hiddenAt));
        long penalty = Math.max(0L, retryAt - now);
        return Math.max(cooldown, penalty);
    }

    synchronized Ticket begin(long now, boolean cold, boolean blocked) {
        if (running != null || blocked) return null;
        if (!cold && (visible || !dirty() || delay(now) > 0L)) return null;
        running = new Ticket(localRevision, remoteRevision, visibility, cold);
        return running;
    }

    synchronized boolean mayStart(Ticket ticket) {
        return ticket == running && (ticket.cold
                || (!visible && ticket.visibility == visibility));
    }

    // Bits: 1 not the running ticket, 2 visible, 4 visibility changed, 8 local changed, 16 remote changed.
    synchronized int applyBlockers(Ticket ticket) {
        int flags = 0;
        if (ticket == null || ticket != running) flags |= 1;
        if (visible) flags |= 2;
        if (ticket != null && ticket.visibility != visibility) flags |= 4;
        if (ticket != null && ticket.local != localRevision) flags |= 8;
        if (ticket != null && ticket.remote != remoteRevision) flags |= 16;
        return flags;
    }

    synchronized boolean mayApply(Ticket ticket) {
        return applyBlockers(ticket) == 0;
    }

    synchronized void finish(Ticket ticket, boolean success) {
        finish(ticket, success, 0L);
    }

    synchronized void finish(Ticket ticket, boolean success, long now) {
        // A ticket that is no longer running, for example after reset, is ignored.
        if (ticket != running) return;
        if (success) {
            // Dirty flags clear only if no change arrived since begin, so changes made during the
            // run stay pending.
            if (localRevision == ticket.local) localDirty = false;
            if (remoteRevision == ticket.remote) remoteDirty = false;
            retryAt = 0L;
        } else if (now > 0L) {
            retryAt = now + HIDDEN_COOLDOWN_MS;
        }
        running = null;
    }
}
