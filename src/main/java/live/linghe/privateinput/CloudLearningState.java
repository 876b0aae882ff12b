/*
 * Keeps the cloud learning state for one producer in a single JSON object: the rows this producer
 * has had accepted, one outstanding publication, the last server receipt, and a downloaded shared
 * model of terms guarded by per-term generation fences. Local changes go out through prepare,
 * which builds a pending publication of at most 128 changed rows, and receive, which binds the
 * server receipt and merges those rows into accepted under a matching component digest. recover
 * replaces accepted with the server's copy and keeps every locally known row in recoveryRows so
 * that later prepare calls publish them again. stage applies a model page to a copy, checks its
 * hash over the full resulting term set, and marks the state ready only when the server's
 * watermark for this producer matches the last receipt. validate checks the whole object against a
 * policy and the capacity profile.
 */
package live.linghe.privateinput;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a mutable JSONObject. prepare, receive and recover edit it in place, while stage and
 * upgradeCapacity build a checked copy and swap it in, so a rejected input leaves the old object
 * as it was.
 */
final class CloudLearningState {
    /**
     * Goes into every model hash recomputation, both in validate and in stageVerified, and must
     * equal the algorithm_version of each staged model.
     */
    static final String ALGORITHM = "shared-lexeme-decay-v2";
    /**
     * The whole state: identity, generation and consent, the accepted, represented and
     * recoveryRows maps, pending, receipt, terms, fences, watermarks and readiness flags.
     */
    JSONObject value;

    /**
     * Derives the profile from the stored metadata through LearningCapacityMetadata.archive. Any
     * exception from that call propagates, so every capacity check below also rejects metadata the
     * call refuses.
     */
    LearningCapacityProfiles.Profile capacityProfile() throws Exception {
        return LearningCapacityMetadata.archive(value, 1, 2);
    }

    /**
     * Checks the current state first and returns at once if it is already EXPANDED_10000.
     * Otherwise it writes version 2 and the expanded profile into a copy and checks that copy
     * against the new limits. value is replaced only when both checks pass.
     */
    void upgradeCapacity(CloudLearningPolicy policy) throws Exception {
        validate(policy);
        if (capacityProfile() == LearningCapacityProfiles.EXPANDED_10000) {
            return;
        }
        CloudLearningState candidate = copy();
        candidate.value.put("version", 2).put("capacity_profile",
                LearningCapacityMetadata.encode(LearningCapacityProfiles.EXPANDED_10000));
        candidate.validate(policy);
        value = candidate.value;
    }

    CloudLearningState(JSONObject value) {
        this.value = value;
    }

    /**
     * Reads a field as an exact unsigned BigInteger through LosslessJson, so large counters and
     * revisions are compared without rounding.
     */
    static BigInteger number(JSONObject source, String name) throws Exception {
        return LosslessJson.unsigned(source.get(name));
    }

    /**
     * Row identity is the canonical form of reading, a U+001F separator, and text. Rows with equal
     * reading and text therefore share one key in accepted, represented, terms and fences.
     */
    static String id(JSONObject row) throws Exception {
        return LearningModel.canonical(row.getString("reading") + "\u001F" + row.getString("text"));
    }

    /**
     * Starts at modelVersion 0 with no receipt, pending or watermark arrays, so validate skips the
     * model checksum until the first model is staged. Producer and installation are stored as
     * PersonalLexicon.uuid returns them.
     */
    static CloudLearningState fresh(String account, String producer, String installation, BigInteger generation,
            BigInteger consent) throws Exception {
        return new CloudLearningState(new JSONObject().put("version", 2)
                .put("capacity_profile", LearningCapacityMetadata.encode(LearningCapacityProfiles.EXPANDED_10000))
                .put("owner", account).put("producer", PersonalLexicon.uuid(producer))
                .put("installation", PersonalLexicon.uuid(installation)).put("generation", generation)
                .put("consent", consent).put("accepted", new JSONObject())
                .put("represented", new JSONObject()).put("baselineComplete", false).put("terms", new JSONObject())
                .put("fences", new JSONObject()).put("modelVersion", 0).put("ready", false));
    }

    /**
     * Builds a new state from the canonical encoding of value, with a size limit of 12 * 1024 *
     * 1024.
     */
    CloudLearningState copy() throws Exception {
        return new CloudLearningState(LosslessJson.object(CloudLearningCanonical.encode(value), 12 * 1024 * 1024));
    }

    /**
     * Throws an IOException naming the first broken rule and never modifies value. It checks, in
     * this order: metadata, identity, components, receipt, pending, terms against fences, model
     * checksum, and readiness.
     */
    void validate(CloudLearningPolicy policy) throws Exception {
        capacityProfile();
        // The stored producer must already be in the form PersonalLexicon.uuid returns. Generation
        // and consent must be strictly positive, so zero fails.
        if (!PersonalLexicon.uuid(value.getString("producer")).equals(value.getString("producer"))
                || number(value, "generation").signum() <= 0 || number(value, "consent").signum() <= 0) {
            throw new IOException("cloud cache metadata");
        }
        // The installation only has to be accepted by the call. Unlike the producer, it is not
        // compared with the returned form.
        PersonalLexicon.uuid(value.getString("installation"));
        String producer = value.getString("producer");
        // Each per-producer map that is present must key every row by its own id, and each row
        // must carry counts for this producer and for nobody else. A missing map is skipped, and
        // fresh creates only accepted and represented.
        String[] components = {"accepted", "represented", "recoveryRows"};
        for (String component : components) {
            JSONObject stored = value.optJSONObject(component);
            if (stored == null) {
                continue;
            }
            if (stored.length() > capacityProfile().producerTermRows) {
                throw new IOException("cloud cache component capacity");
            }
            Iterator<String> ids = stored.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                LearningModel.Entry entry = LearningModel.Entry.decode(stored.getJSONObject(id));
                if (!entry.id().equals(id) || entry.counts.size() != 1
                        || !entry.counts.containsKey(producer)
                        || !policy.eligible(entry.reading, entry.text)) {
                    throw new IOException("cloud cache component");
                }
            }
        }
        // The receipt must still describe the current accepted map, so accepted and receipt may
        // only change together, as receive does.
        JSONObject receipt = value.optJSONObject("receipt");
        if (receipt != null && (!producer.equals(PersonalLexicon.uuid(receipt.getString("producer_id")))
                || !componentDigest(producer, value.getJSONObject("accepted"))
                .equals(receipt.getString("component_digest")))) {
            throw new IOException("cloud cache receipt digest");
        }
        // A pending publication must be bound to the current generation and consent and hold at
        // most 128 distinct records, the same cap prepare uses.
        if (value.has("pending")) {
            JSONObject pending = value.getJSONObject("pending");
            if (!producer.equals(PersonalLexicon.uuid(pending.getString("producer_id")))
                    || !number(pending, "generation").equals(number(value, "generation"))
                    || !number(pending, "consent_version").equals(number(value, "consent"))
                    || pending.getJSONArray("records").length() > 128) {
                throw new IOException("cloud cache pending binding");
            }
            PersonalLexicon.uuid(pending.getString("publication_id"));
            Set<String> ids = new HashSet<>();
            for (int index = 0; index < pending.getJSONArray("records").length(); ++index) {
                LearningModel.Entry entry = LearningModel.Entry
                        .decode(pending.getJSONArray("records").getJSONObject(index));
                if (!ids.add(entry.id()) || entry.counts.size() != 1
                        || !entry.counts.containsKey(producer)
                        || !policy.eligible(entry.reading, entry.text)) {
                    throw new IOException("cloud cache pending component");
                }
            }
        }
        // Fences can outnumber terms because tombstones keep their fence. Every term needs a fence
        // that is not deleted and that has the same generation, and getJSONObject throws if the
        // fence is missing. Weights above 200000 are refused.
        JSONObject terms = value.getJSONObject("terms");
        JSONObject fences = value.getJSONObject("fences");
        if (terms.length() > capacityProfile().modelTermRows
                || fences.length() > capacityProfile().cloudFenceKeys) {
            throw new IOException("cloud cache term capacity");
        }
        Iterator<String> termIds = terms.keys();
        while (termIds.hasNext()) {
            String id = termIds.next();
            JSONObject row = terms.getJSONObject(id);
            JSONObject fence = fences.getJSONObject(id);
            if (!id(row).equals(id) || !"shared".equals(row.getString("layout"))
                    || !policy.eligible(row.getString("reading"), row.getString("text"))
                    || number(row, "weight").compareTo(BigInteger.valueOf(200_000)) > 0
                    || !(row.get("pinned") instanceof Boolean)
                    || !number(row, "term_generation").equals(number(fence, "generation"))
                    || fence.getBoolean("deleted")) {
                throw new IOException("cloud cache model term");
            }
        }
        // Once a model has been staged, the stored hash is recomputed from the same structure
        // stageVerified hashes: generation, algorithm, terms sorted by orderedRows, and both
        // watermark arrays. At modelVersion 0 those arrays do not exist yet.
        if (number(value, "modelVersion").signum() > 0 && !CloudLearningCanonical.hash(new JSONObject()
                .put("generation", value.get("generation")).put("algorithm_version", ALGORITHM)
                .put("upserts", orderedRows(terms)).put("watermarks", value.getJSONArray("watermarks"))
                .put("producer_watermarks", value.getJSONArray("producerWatermarks")))
                .equals(value.getString("modelHash"))) {
            throw new IOException("cloud cache model checksum");
        }
        // A ready state needs a verified shadow, a complete baseline, a receipt and no pending
        // publication. The last producerWatermarks row for this producer must also carry the
        // receipt's revision and digest.
        if (value.optBoolean("ready")) {
            if (!value.optBoolean("shadowVerified") || !value.optBoolean("baselineComplete")
                    || value.has("pending") || receipt == null) {
                throw new IOException("cloud cache shadow state");
            }
            JSONArray producers = value.getJSONArray("producerWatermarks");
            boolean exists = false;
            for (int index = 0; index < producers.length(); ++index) {
                JSONObject row = producers.getJSONObject(index);
                if (producer.equals(row.getString("producer_id"))) {
                    exists = number(row, "producer_revision").equals(number(receipt, "producer_revision"))
                            && row.getString("component_digest").equals(receipt.getString("component_digest"));
                }
            }
            if (!exists) {
                throw new IOException("cloud cache producer watermark");
            }
        }
    }

    /**
     * Decodes both rows and refuses them when the pin versions compare equal but the pinned flags
     * differ, since one pin version cannot stand for two pin states. Otherwise the result is
     * current.merging(incoming) re-encoded, with the existing row always passed first.
     */
    private static JSONObject merge(JSONObject currentValue, JSONObject incomingValue) throws Exception {
        LearningModel.Entry current = LearningModel.Entry.decode(currentValue);
        LearningModel.Entry incoming = LearningModel.Entry.decode(incomingValue);
        if (current.pinVersion.compareTo(incoming.pinVersion) == 0 && current.pinned != incoming.pinned) {
            throw new IOException("cloud pin equivocation");
        }
        return current.merging(incoming).json();
    }

    /**
     * Builds one device's publishable rows, keyed by id, from entries the policy accepts. Each
     * kept row's counts shrink to that device alone. The size limit uses EXPANDED_10000 rather
     * than the state's own profile and is applied before filtering.
     */
    static JSONObject project(List<LearningModel.Entry> entries, String device, CloudLearningPolicy policy,
            JSONObject represented) throws Exception {
        device = PersonalLexicon.uuid(device);
        if (entries.size() > LearningCapacityProfiles.EXPANDED_10000.producerTermRows) {
            throw new IOException("cloud projection capacity");
        }
        JSONObject result = new JSONObject();
        for (LearningModel.Entry entry : entries) {
            if (!policy.eligible(entry.reading, entry.text)) {
                continue;
            }
            // The largest count whose key matches the device ignoring case is kept. For example,
            // counts {DEV: 4, OTHER: 9} for device DEV become {DEV: 4}. Rows kept only because of
            // a pin or an earlier publication get a count of 0.
            long own = 0;
            boolean present = false;
            for (Map.Entry<String, Long> count : entry.counts.entrySet()) {
                if (device.equalsIgnoreCase(count.getKey())) {
                    own = Math.max(own, count.getValue());
                    present = true;
                }
            }
            // Keep only rows this device counted, pinned, or already published.
            if (!present && !device.equalsIgnoreCase(entry.pinVersion.device) && !represented.has(entry.id())) {
                continue;
            }
            JSONObject row = entry.json();
            row.put("counts", new JSONObject().put(device, own));
            result.put(entry.id(), row);
        }
        return result;
    }

    /**
     * Produces a deterministic array for hashing and publishing, whatever the key order of the
     * map. Rows sort by reading and then text, using String.compareTo.
     */
    static JSONArray orderedRows(JSONObject rows) throws Exception {
        List<String> ids = new ArrayList<>();
        Iterator<String> iterator = rows.keys();
        while (iterator.hasNext()) {
            ids.add(iterator.next());
        }
        // A comparator cannot throw the checked JSONException, so it is rethrown as
        // IllegalArgumentException.
        Collections.sort(ids, (first, second) -> {
            try {
                JSONObject left = rows.getJSONObject(first);
                JSONObject right = rows.getJSONObject(second);
                int reading = left.getString("reading").compareTo(right.getString("reading"));
                return reading == 0 ? left.getString("text").compareTo(right.getString("text")) : reading;
            } catch (JSONException error) {
                throw new IllegalArgumentException(error);
            }
        });
        JSONArray result = new JSONArray();
        for (String id : ids) {
            result.put(rows.getJSONObject(id));
        }
        return result;
    }

    /**
     * Hashes the normalized producer id together with the sorted rows. validate, receive and
     * recover compare this value with the server's component_digest, so any change to the shape
     * here breaks all three.
     */
    static String componentDigest(String producer, JSONObject accepted) throws Exception {
        return CloudLearningCanonical.hash(new JSONObject().put("producer_id", PersonalLexicon.uuid(producer))
                .put("records", orderedRows(accepted)));
    }

    /**
     * ready is a projection keyed by id, such as project returns. If a publication is already
     * outstanding, the same pending object is returned again, with the same publication_id, until
     * receive or recover clears it.
     */
    JSONObject prepare(JSONObject ready) throws Exception {
        if (ready.length() > capacityProfile().producerTermRows) {
            throw new IOException("cloud projection capacity");
        }
        // This return happens after only the first capacity check, so an outstanding publication
        // is handed back even when recoveryRows would push the merged set past the limit.
        if (value.has("pending")) {
            return value.getJSONObject("pending");
        }
        JSONObject accepted = value.getJSONObject("accepted");
        if (value.has("recoveryRows")) {
            // ready is rebuilt from its canonical encoding before recovery rows are merged in, so
            // the merges below go into the rebuilt object. A recovery row meeting a projection row
            // is merged with the projection row passed as current.
            ready = LosslessJson.object(CloudLearningCanonical.encode(ready), 4 * 1024 * 1024);
            JSONObject recovery = value.getJSONObject("recoveryRows");
            Iterator<String> iterator = recovery.keys();
            while (iterator.hasNext()) {
                String id = iterator.next();
                JSONObject row = recovery.getJSONObject(id);
                if (ready.has(id)) {
                    row = merge(ready.getJSONObject(id), row);
                }
                ready.put(id, row);
            }
        }
        // Checked again because the recovery rows can add ids that the projection did not have.
        if (ready.length() > capacityProfile().producerTermRows) {
            throw new IOException("cloud recovered projection capacity");
        }
        JSONArray changed = new JSONArray();
        // After a recovery of an existing component, an empty publication re-establishes the receipt first.
        JSONArray ordered = value.optBoolean("forceEmptyHandshake") ? new JSONArray() : orderedRows(ready);
        // Rows are scanned in reading and text order and stop at 128 changes. For example, with
        // 300 changed rows the first 128 go out now and the rest follow in later publications once
        // receive has folded these into accepted. Rows whose merge equals the accepted row byte
        // for byte are skipped.
        for (int index = 0; index < ordered.length() && changed.length() < 128; ++index) {
            JSONObject row = ordered.getJSONObject(index);
            String id = id(row);
            if (accepted.has(id)) {
                row = merge(accepted.getJSONObject(id), row);
            }
            if (!accepted.has(id)
                    || !CloudLearningCanonical.encode(accepted.get(id)).equals(CloudLearningCanonical.encode(row))) {
                changed.put(row);
            }
        }
        // With nothing to send and a receipt already held, the baseline counts as complete, the
        // recovery stash is dropped, and null tells the caller there is nothing to publish.
        // Without a receipt, an empty publication is still built so the server can issue one.
        if (changed.length() == 0 && value.has("receipt") && !value.optBoolean("forceEmptyHandshake")) {
            value.put("baselineComplete", true).remove("recoveryRows");
            return null;
        }
        // history_mode is incremental only after the baseline is complete. The publication id is a
        // random UUID in upper case. ready drops to false until a later stage verifies the state
        // again.
        JSONObject pending = new JSONObject().put("generation", value.get("generation"))
                .put("consent_version", value.get("consent"))
                .put("installation_id", value.getString("installation"))
                .put("producer_id", value.getString("producer"))
                .put("publication_id", UUID.randomUUID().toString().toUpperCase(Locale.ROOT))
                .put("history_mode", value.optBoolean("baselineComplete") ? "incremental" : "historical_undated")
                .put("records", changed);
        value.put("pending", pending).put("ready", false);
        return pending;
    }

    /**
     * The receipt must name the pending publication, this producer, the current generation and
     * consent, and no more changed_records than were sent. Records are merged into a rebuilt
     * accepted map, which is then checked against producerAcceptedKeys and the receipt's digest.
     * Nothing in value changes before the last check, so a failure keeps pending for a retry.
     */
    void receive(JSONObject receipt) throws Exception {
        JSONObject pending = value.getJSONObject("pending");
        if (!PersonalLexicon.uuid(receipt.getString("accepted_publication_id"))
                .equals(PersonalLexicon.uuid(pending.getString("publication_id")))
                || !PersonalLexicon.uuid(receipt.getString("producer_id")).equals(value.getString("producer"))
                || !number(receipt, "generation").equals(number(value, "generation"))
                || !number(receipt, "consent_version").equals(number(value, "consent"))
                || number(receipt, "changed_records")
                .compareTo(BigInteger.valueOf(pending.getJSONArray("records").length())) > 0) {
            throw new IOException("cloud receipt binding");
        }
        JSONObject accepted = LosslessJson.object(CloudLearningCanonical.encode(value.getJSONObject("accepted")),
                4 * 1024 * 1024);
        JSONArray rows = pending.getJSONArray("records");
        for (int index = 0; index < rows.length(); ++index) {
            JSONObject row = rows.getJSONObject(index);
            String id = id(row);
            if (accepted.has(id)) {
                row = merge(accepted.getJSONObject(id), row);
            }
            accepted.put(id, row);
        }
        if (accepted.length() > capacityProfile().producerAcceptedKeys) {
            throw new IOException("cloud accepted capacity");
        }
        if (!componentDigest(value.getString("producer"), accepted)
                .equals(receipt.getString("component_digest"))) {
            throw new IOException("cloud component digest");
        }
        // accepted and receipt are committed together, which keeps validate's receipt digest check
        // true. A receipt that completes a forced empty handshake also completes the baseline.
        value.put("accepted", accepted).put("receipt", receipt);
        value.remove("pending");
        if (value.optBoolean("forceEmptyHandshake")) {
            value.put("baselineComplete", true).remove("forceEmptyHandshake");
        }
    }

    /**
     * Takes the server's view of this producer's component. exists must be a real boolean. Each
     * record must pass the policy, count only this producer and appear once. The digest must
     * match, exists must hold exactly when producer_revision is positive, and a component that
     * does not exist must have no records.
     */
    void recover(JSONObject recovery, CloudLearningPolicy policy) throws Exception {
        if (!(recovery.get("exists") instanceof Boolean)
                || !PersonalLexicon.uuid(recovery.getString("producer_id"))
                .equals(value.getString("producer"))) {
            throw new IOException("cloud recovery identity");
        }
        JSONArray rows = recovery.getJSONArray("records");
        if (rows.length() > capacityProfile().producerTermRows) {
            throw new IOException("cloud recovery bound");
        }
        JSONObject accepted = new JSONObject();
        for (int index = 0; index < rows.length(); ++index) {
            LearningModel.Entry entry = LearningModel.Entry.decode(rows.getJSONObject(index));
            if (!policy.eligible(entry.reading, entry.text) || entry.counts.size() != 1
                    || !entry.counts.containsKey(value.getString("producer")) || accepted.has(entry.id())) {
                throw new IOException("cloud recovery component");
            }
            accepted.put(entry.id(), entry.json());
        }
        if (!componentDigest(value.getString("producer"), accepted).equals(recovery.getString("component_digest"))
                || recovery.getBoolean("exists") != (number(recovery, "producer_revision").signum() > 0)
                || (!recovery.getBoolean("exists") && rows.length() != 0)) {
            throw new IOException("cloud recovery digest");
        }
        // Collects every row known locally: the old accepted map, then any earlier recovery stash,
        // then pending records, each merged with the existing row passed first. prepare publishes
        // these again against the server's accepted rows.
        JSONObject recovered =
                LosslessJson.object(CloudLearningCanonical.encode(value.getJSONObject("accepted")), 4 * 1024 * 1024);
        if (value.has("recoveryRows")) {
            JSONObject existing = value.getJSONObject("recoveryRows");
            Iterator<String> keys = existing.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                recovered.put(key, recovered.has(key)
                        ? merge(recovered.getJSONObject(key), existing.getJSONObject(key))
                        : existing.getJSONObject(key));
            }
        }
        if (value.has("pending")) {
            JSONArray pending = value.getJSONObject("pending").getJSONArray("records");
            for (int index = 0; index < pending.length(); ++index) {
                JSONObject row = pending.getJSONObject(index);
                String id = id(row);
                if (recovered.has(id)) {
                    row = merge(recovered.getJSONObject(id), row);
                }
                recovered.put(id, row);
            }
        }
        // The combined stash must fit producerAcceptedKeys, otherwise nothing is changed.
        if (recovered.length() > capacityProfile().producerAcceptedKeys) {
            throw new IOException("cloud recovery capacity");
        }
        // The server's rows become accepted, and the receipt and pending publication are dropped.
        // When the component already exists, forceEmptyHandshake makes the next prepare send an
        // empty publication so a fresh receipt arrives before any rows go out.
        value.remove("pending");
        value.put("accepted", accepted).put("ready", false).put("recovered", true)
                .put("recoveryRows", recovered).put("baselineComplete", false)
                .put("forceEmptyHandshake", recovery.getBoolean("exists"));
        value.remove("receipt");
    }

    /**
     * Applies one model page. A failure anywhere in stageVerified throws before value is
     * reassigned.
     */
    void stage(JSONObject model, CloudLearningPolicy policy) throws Exception {
        // Apply to a copy so a rejected model leaves the current state untouched.
        CloudLearningState candidate = copy();
        candidate.stageVerified(model, policy);
        value = candidate.value;
    }

    /**
     * The page must continue from the current modelVersion within the same generation and
     * algorithm, and to_version may not go backwards.
     */
    private void stageVerified(JSONObject model, CloudLearningPolicy policy) throws Exception {
        if (!number(model, "generation").equals(number(value, "generation"))
                || !number(model, "from_version").equals(number(value, "modelVersion"))
                || number(model, "to_version").compareTo(number(value, "modelVersion")) < 0
                || !ALGORITHM.equals(model.getString("algorithm_version"))) {
            throw new IOException("cloud model version");
        }
        JSONObject terms = value.getJSONObject("terms");
        JSONObject fences = value.getJSONObject("fences");
        JSONArray upserts = model.getJSONArray("upserts");
        JSONArray tombstones = model.getJSONArray("tombstones");
        if (upserts.length() > capacityProfile().modelTermRows
                || tombstones.length() > capacityProfile().modelTombstoneRows) {
            throw new IOException("cloud model bound");
        }
        Set<String> changed = new HashSet<>();
        // A page that does not advance the version may only refresh watermarks and has_more. Any
        // upsert or tombstone in it is refused.
        if (number(model, "to_version").equals(number(value, "modelVersion"))
                && (upserts.length() != 0 || tombstones.length() != 0)) {
            throw new IOException("cloud immutable model version");
        }
        // Side 0 handles upserts and side 1 tombstones. An id may appear only once across both
        // lists. A generation below the stored fence is a rollback, while an equal one is allowed.
        // For example, fence 5 refuses row generation 4 and accepts 5.
        for (int side = 0; side < 2; ++side) {
            JSONArray rows = side == 0 ? upserts : tombstones;
            for (int index = 0; index < rows.length(); ++index) {
                JSONObject row = rows.getJSONObject(index);
                String id = id(row);
                if (!"shared".equals(row.getString("layout"))
                        || !policy.eligible(row.getString("reading"), row.getString("text"))
                        || !changed.add(id)) {
                    throw new IOException("cloud term policy");
                }
                BigInteger generation = number(row, "term_generation");
                if (fences.has(id)
                        && generation.compareTo(number(fences.getJSONObject(id), "generation")) < 0) {
                    throw new IOException("cloud generation rollback");
                }
                if (side == 0) {
                    if (number(row, "weight").compareTo(BigInteger.valueOf(200_000)) > 0
                            || !(row.get("pinned") instanceof Boolean)) {
                        throw new IOException("cloud term weight");
                    }
                    // Only these six fields are kept, so the later hash over orderedRows(terms)
                    // covers exactly them.
                    terms.put(id, new JSONObject().put("reading", row.getString("reading"))
                            .put("text", row.getString("text")).put("layout", "shared")
                            .put("term_generation", generation).put("weight", number(row, "weight"))
                            .put("pinned", row.getBoolean("pinned")));
                } else {
                    terms.remove(id);
                }
                // The fence keeps the generation and the deleted flag, so a tombstoned id still
                // blocks older upserts after its term is removed.
                fences.put(id, new JSONObject().put("generation", generation).put("deleted", side == 1));
            }
        }
        // The limits are checked against the merged result because a page adds to the terms and
        // fences already stored.
        if (terms.length() > capacityProfile().modelTermRows
                || fences.length() > capacityProfile().cloudFenceKeys) {
            throw new IOException("cloud model capacity");
        }
        JSONArray deviceSource = model.getJSONArray("watermarks");
        JSONArray producerSource = model.getJSONArray("producer_watermarks");
        JSONArray deviceArray = new JSONArray();
        JSONArray producerArray = new JSONArray();
        Set<String> deviceKeys = new HashSet<>();
        // Device watermarks are normalized and must be unique per device, installation and consent
        // version.
        for (int index = 0; index < deviceSource.length(); ++index) {
            JSONObject row = deviceSource.getJSONObject(index);
            String producer = PersonalLexicon.uuid(row.getString("device_id"));
            String installation = PersonalLexicon.uuid(row.getString("installation_id"));
            if (!deviceKeys.add(producer + "/" + installation + "/" + number(row, "consent_version"))) {
                throw new IOException("cloud duplicate watermark");
            }
            deviceArray.put(new JSONObject().put("device_id", producer)
                    .put("installation_id", installation).put("consent_version", number(row, "consent_version"))
                    .put("device_seq", number(row, "device_seq")));
        }
        for (int index = 0; index < producerSource.length(); ++index) {
            JSONObject row = producerSource.getJSONObject(index);
            producerArray.put(new JSONObject().put("producer_id", PersonalLexicon.uuid(row.getString("producer_id")))
                    .put("producer_revision", number(row, "producer_revision"))
                    .put("component_digest", row.getString("component_digest")));
        }
        // The 512-row bound is applied only after both arrays have been built.
        if (deviceArray.length() > 512 || producerArray.length() > 512) {
            throw new IOException("cloud watermark bound");
        }
        JSONObject represented = null;
        Set<String> producerKeys = new HashSet<>();
        String previousProducer = "";
        // Producer watermarks must be strictly ascending by normalized id and carry a 64-character
        // lowercase hex digest. The revision is read only to prove it is a valid number. The row
        // for this producer is kept for the readiness check.
        for (int index = 0; index < producerArray.length(); ++index) {
            JSONObject row = producerArray.getJSONObject(index);
            String producer = PersonalLexicon.uuid(row.getString("producer_id"));
            if (!producerKeys.add(producer) || producer.compareTo(previousProducer) < 0
                    || !row.getString("component_digest").matches("[0-9a-f]{64}")) {
                throw new IOException("cloud producer watermark");
            }
            number(row, "producer_revision");
            if (producer.equals(value.getString("producer"))) {
                represented = row;
            }
            previousProducer = producer;
        }
        // The digest covers the full term set after this page, not just the page itself, so a
        // missed or reordered page shows up as a mismatch.
        if (!CloudLearningCanonical.hash(new JSONObject().put("generation", value.get("generation"))
                .put("algorithm_version", ALGORITHM).put("upserts", orderedRows(terms))
                .put("watermarks", deviceArray).put("producer_watermarks", producerArray))
                .equals(model.getString("model_sha256"))) {
            throw new IOException("cloud model digest");
        }
        // Readiness is only considered on the final page (has_more false) of a positive version,
        // with a completed baseline, a receipt, and nothing pending.
        boolean candidateReady = value.optBoolean("baselineComplete") && !value.has("pending")
                && value.has("receipt") && !model.getBoolean("has_more")
                && number(model, "to_version").signum() > 0;
        JSONObject receipt = value.optJSONObject("receipt");
        // The server's watermark for this producer must match the last accepted receipt.
        boolean verified = candidateReady & (represented != null && receipt != null
                && number(represented, "producer_revision").equals(number(receipt, "producer_revision"))
                && represented.getString("component_digest").equals(receipt.getString("component_digest")));
        // Once verified, represented becomes a snapshot of accepted, and project keeps those rows
        // in later projections.
        if (verified) {
            value.put("represented",
                    LosslessJson.object(CloudLearningCanonical.encode(value.getJSONObject("accepted")), 4 * 1024 * 1024));
        }
        // The version and watermarks always advance. ready and shadowVerified follow this page's
        // verification, so an unverified page clears readiness.
        value.put("modelVersion", model.get("to_version")).put("modelHash", model.getString("model_sha256"))
                .put("producerWatermarks", producerArray).put("watermarks", deviceArray)
                .put("ready", verified).put("shadowVerified", verified);
    }

}
