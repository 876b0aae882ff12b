/*
 * Checks a recency slot against its sender, and either an envelope and tag pair or a snapshot,
 * then keeps the slot upper-cased as publishedEvent. An empty slot is kept as an empty
 * publishedEvent. shouldPush reads that field, and accepted compares two ids without regard to
 * case.
 */
package live.linghe.privateinput;

import java.util.Locale;

final class RecentLearningSlot {
    final String publishedEvent;

    /**
     * Passes a null snapshot, so a non-empty slot must come with both envelope and tag.
     */
    RecentLearningSlot(String slot, String envelope, String sender, String envelopeTag) throws Exception {
        this(slot, envelope, sender, envelopeTag, null);
    }

    RecentLearningSlot(String slot, String envelope, String sender,
                       String envelopeTag, String snapshot) throws Exception {
        RecentLearning.require(slot != null && sender != null, "Missing recency sender slot");
        RecentLearningWire.uuid(sender);
        // An empty slot stops here, and envelope and tag must both be null.
        if (slot.isEmpty()) {
            RecentLearning.require(envelope == null && envelopeTag == null, "Empty slot contains envelope");
            publishedEvent = "";
            return;
        }
        RecentLearningWire.uuid(slot);
        if (envelope == null && envelopeTag == null) {
            // With no envelope or tag, the slot must equal the snapshot, ignoring case.
            RecentLearning.require(snapshot != null, "Slot snapshot missing");
            RecentLearningWire.uuid(snapshot);
            RecentLearning.require(slot.equalsIgnoreCase(snapshot), "Unknown slot cannot omit snapshot");
        } else {
            // Only one of envelope and tag fails here.
            RecentLearning.require(envelope != null && envelopeTag != null, "Slot snapshot missing");
            RecentLearningWire.uuid(envelope);
            RecentLearningWire.uuid(envelopeTag);
            RecentLearning.require(
                slot.equalsIgnoreCase(envelope) && sender.equalsIgnoreCase(envelopeTag),
                "Slot envelope identity mismatch"
            );
        }
        // The root locale keeps the upper-casing the same under any default locale.
        publishedEvent = slot.toUpperCase(Locale.ROOT);
    }

    // Pushes when the slot is empty, changed, moved forward, or is at least a day (in seconds) stale.
    boolean shouldPush(String slot, String previousSlot, long when, long previousWhen) {
        // With the same slot, a when of 1000 and a previousWhen of 87400 differ by 86400, so it
        // pushes. A previousWhen of 87399 does not.
        return publishedEvent.isEmpty()
            || !slot.equals(previousSlot)
            || when > previousWhen
            || previousWhen - when >= 86400L;
    }

    boolean accepted(String first, String second) throws Exception {
        // Both ids go through the wire check before the comparison.
        RecentLearningWire.uuid(first);
        RecentLearningWire.uuid(second);
        return first.equalsIgnoreCase(second);
    }
}
