/*
 * Builds incremental learning publications from a model snapshot and queues them in a persisted
 * outbox state. prepare turns the model's entries, and its personal lexicon records when present,
 * into canonical JSON strings. It diffs them against the previous checkpoint through
 * LearningDeltaIndex and assembles a document holding only the changed items, plus the next
 * checkpoint. enqueue must receive a state whose checkpoint still equals the one prepare saw: it
 * advances the sequence, saves, seals the payload, appends it to the outbox and installs the new
 * checkpoint. discardLearning drops an outbox item and clears the checkpoint, flagging that a
 * repair is required.
 */
package live.linghe.privateinput;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class LearningDeltaPublication {
    static final String CHECKPOINT = "learningDeltaCheckpointV1";
    static final String REPAIR = "learningDeltaRepairRequired";

    interface Save { void run(JSONObject state) throws Exception; }
    interface Seal { JSONObject run(byte[] plaintext, JSONObject state) throws Exception; }

    /**
     * Result of prepare: payload is null when the delta has nothing to publish, and
     * priorCheckpoint is the canonical form of the checkpoint passed to prepare, which enqueue
     * compares with the live state.
     */
    static final class Prepared {
        final String payload;
        final String publication;
        final String priorCheckpoint;
        final JSONObject checkpoint;
        final boolean full;
        final int changedEntries;
        final int changedPersonal;
        Prepared(String payload, String publication,
                String priorCheckpoint, JSONObject checkpoint,
                boolean full, int changedEntries, int changedPersonal) {
            this.payload = payload;
            this.publication = publication;
            this.priorCheckpoint = priorCheckpoint;
            this.checkpoint = checkpoint;
            this.full = full;
            this.changedEntries = changedEntries;
            this.changedPersonal = changedPersonal;
        }
    }

    /**
     * Copies every key into a sorted map, so checkpoint maps iterate and serialize in key order
     * whatever order the JSON object yields; values are read through PersonalLexicon.string.
     */
    private static Map<String, String> strings(JSONObject value) throws Exception {
        Map<String, String> out = new TreeMap<>();
        Iterator<String> keys = value.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            out.put(key, PersonalLexicon.string(value, key));
        }
        return out;
    }

    private static JSONObject object(Map<String, String> values) throws Exception {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, String> entry : values.entrySet()) out.put(entry.getKey(), entry.getValue());
        return out;
    }

    /**
     * Returns null, treated as having no prior checkpoint, when saved is absent, is not version 1,
     * or fails to read in any way; an absent or null personalEntries stays null rather than
     * becoming an empty map.
     */
    private static LearningDeltaIndex.Checkpoint previous(JSONObject saved) throws Exception {
        if (saved == null) return null;
        try {
            if (!LosslessJson.unsigned(saved.get("version")).equals(BigInteger.ONE)) return null;
            return new LearningDeltaIndex.Checkpoint(saved.getString("context"),
                    strings(saved.getJSONObject("entries")),
                    saved.has("personalEntries") && !saved.isNull("personalEntries")
                            ? strings(saved.getJSONObject("personalEntries")) : null,
                    LosslessJson.unsigned(saved.get("fullRepairAt")).longValueExact());
        } catch (Exception ignored) {
            return null;
        }
    }

    static Prepared prepare(LearningModel model, String userId, BigInteger epoch,
            String base, String schema, JSONObject checkpoint, long repairInterval, boolean forceRepair)
            throws Exception {
        // The epoch must be greater than zero and fit an unsigned 64-bit value.
        if (epoch.signum() <= 0 || epoch.compareTo(LosslessJson.UINT64_MAX) > 0) {
            throw new IOException("Invalid learning epoch");
        }
        String snapshot = model.export();
        String user = PersonalLexicon.uuid(userId);
        // The context is stored in the checkpoint, so user, epoch, base and schema all tie a
        // checkpoint to the snapshot it was built from.
        String context = user + "/" + epoch + "/" + base + "/" + schema;
        Map<String, String> entries = new TreeMap<>();
        // entries holds canonical strings for comparison, while decoded keeps each entry's JSON
        // object so changed entries are published as objects.
        Map<String, JSONObject> decoded = new TreeMap<>();
        for (LearningModel.Entry entry : model.entries()) {
            JSONObject json = entry.json();
            entries.put(entry.id(), LosslessJson.canonical(json));
            decoded.put(entry.id(), json);
        }
        String personalSnapshot = model.personalSnapshot();
        JSONObject personal = personalSnapshot == null
                ? null : LosslessJson.object(personalSnapshot, 512 * 1024);
        // Stays null when the model has no personal snapshot, which is passed on distinctly from
        // an empty record set.
        Map<String, String> personalDigest = null;
        if (personal != null) {
            personalDigest = new TreeMap<>();
            JSONObject records = personal.getJSONObject("records");
            Iterator<String> keys = records.keys();
            while (keys.hasNext()) {
                String id = keys.next();
                personalDigest.put(id, LosslessJson.canonical(records.getJSONObject(id)));
            }
        }
        LearningDeltaIndex.Prepared prepared = LearningDeltaIndex.prepare(context, entries,
                personalDigest, previous(checkpoint), repairInterval, forceRepair);
        JSONArray changedEntries = new JSONArray();
        for (String id : prepared.entries.keySet()) changedEntries.put(decoded.get(id));
        // Version 1 is used for a legacy capacity profile; otherwise version 2 is written along
        // with the encoded capacity_profile.
        JSONObject document = new JSONObject()
                .put("version", LearningCapacityMetadata.legacy(model.capacityProfile()) ? 1 : 2)
                .put("schemaID", "private_pinyin").put("entries", changedEntries);
        if (!LearningCapacityMetadata.legacy(model.capacityProfile())) {
            document.put("capacity_profile", LearningCapacityMetadata.encode(model.capacityProfile()));
        }
        if (prepared.personal != null) {
            JSONObject records = new JSONObject();
            // Publishes the full record from the parsed snapshot for each personal id the index
            // reports as changed.
            for (String id : prepared.personal.keySet()) records.put(id, personal.getJSONObject("records").getJSONObject(id));
            document.put("personalLexicon", new JSONObject().put("version", 1).put("records", records));
        }
        String payload = prepared.hasPayload() ? LosslessJson.canonical(document) : null;
        // Validate the payload by merging it into a scratch model.
        if (payload != null) new LearningModel(model.capacityProfile()).merge(payload);
        JSONObject nextCheckpoint = new JSONObject().put("version", 1)
                .put("context", context).put("entries", object(prepared.checkpoint.entries))
                .put("fullRepairAt", prepared.checkpoint.fullRepairAt);
        if (prepared.checkpoint.personal != null) {
            nextCheckpoint.put("personalEntries", object(prepared.checkpoint.personal));
        }
        // The publication digest is user/epoch/ followed by the hash of the full model export;
        // enqueue stores it as publishedDigest.
        return new Prepared(payload, user + "/" + epoch + "/" + LearningDeltaIndex.hash(snapshot),
                checkpoint == null ? null : LosslessJson.canonical(checkpoint), nextCheckpoint,
                prepared.full, prepared.entries.size(),
                prepared.personal == null ? 0 : prepared.personal.size());
    }

    static JSONObject enqueue(JSONObject state, Prepared prepared, long generation, Seal seal,
            Save save) throws Exception {
        JSONObject currentCheckpoint = state.optJSONObject(CHECKPOINT);
        String currentDigest = currentCheckpoint == null ? null : LosslessJson.canonical(currentCheckpoint);
        // If the stored checkpoint differs from the one prepare diffed against, the delta may rest
        // on stale state, so nothing is queued.
        if (!Objects.equals(currentDigest, prepared.priorCheckpoint)) {
            throw new IOException("Learning delta checkpoint changed");
        }
        // With nothing to publish, the state is returned unchanged and the checkpoint is not
        // advanced.
        if (prepared.payload == null) return state;
        // The canonical round-trip gives a separate copy, so the caller's state object is not
        // modified.
        JSONObject next = LosslessJson.object(LosslessJson.canonical(state), 6 * 1024 * 1024);
        // The outbox holds at most 32 items.
        if (next.getJSONArray("outbox").length() >= 32) throw new IOException("Learning outbox full");
        BigInteger sequence = LosslessJson.unsigned(next.get("sequence")).add(BigInteger.ONE);
        if (sequence.compareTo(LosslessJson.UINT64_MAX) > 0) throw new IOException("Learning sequence exhausted");
        next.put("sequence", sequence);
        // The advanced sequence is saved before sealing.
        save.run(next);
        // A fresh copy is taken so that the object already handed to save is not changed
        // afterwards.
        next = LosslessJson.object(LosslessJson.canonical(next), 6 * 1024 * 1024);
        JSONArray outbox = next.getJSONArray("outbox");
        JSONObject wire = seal.run(prepared.payload.getBytes(StandardCharsets.UTF_8), next);
        if (wire.getInt("domain") != 1) throw new IOException("Learning publication domain mismatch");
        outbox.put(new JSONObject().put("wire", wire).put("generation", generation));
        // Checkpoint, digest and the new outbox item are written in the same save, and any pending
        // repair flag is cleared.
        next.put(CHECKPOINT, prepared.checkpoint).put("publishedDigest", prepared.publication);
        next.remove(REPAIR);
        save.run(next);
        return next;
    }

    /**
     * The item's domain is checked on the original state before anything is copied or saved.
     */
    static JSONObject discardLearning(JSONObject state, int index, Save save) throws Exception {
        if (state.getJSONArray("outbox").getJSONObject(index).getJSONObject("wire")
                .getInt("domain") != 1) {
            throw new IOException("Learning discard domain mismatch");
        }
        JSONObject next = LosslessJson.object(LosslessJson.canonical(state), 6 * 1024 * 1024);
        next.getJSONArray("outbox").remove(index);
        // Without a checkpoint, the next prepare passes no prior checkpoint to the index; REPAIR
        // records that a repair is needed until the next successful enqueue removes it.
        next.remove(CHECKPOINT);
        next.remove("publishedDigest");
        next.put(REPAIR, true);
        save.run(next);
        return next;
    }
}
