/*
 * Part of the sync service stand-in (stubs/): one group's cloud learning service, written from the
 * requests CloudLearningSync sends. It keeps the group's policy and each device's consent, each
 * producer's accepted component (the rows it published, merged) with the weight each row adds, the
 * shared terms merged from all components with their weights and generations, a model version for each change, and the personal
 * lexicon records the devices upload. Digests are computed as the clients check them.
 */
package live.linghe.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import live.linghe.privateinput.CloudLearningServerMath;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers one group's numbered learning operations. In call, status (1), policy change (2) and
 * consent (3) are open to any device. The policy change and consent change each check an expected
 * version against the current one and bump it on success. Every other operation first needs the
 * policy enabled, the device's consent enabled, and, when the body names a generation, a match
 * with the fixed one. Publishing and consent withdrawal both end in remodel. It rebuilds the
 * shared terms from every component, keeping for each identity only the rows at its highest
 * generation, summing their weights up to 200000, and appending a model version only when the
 * canonical form differs from the latest. model diffs a requested version against the newest and
 * fences tombstones with the generations remodel recorded. Uploaded personal records take a rising
 * counter version, and pull pages by that counter.
 */
final class CloudLearningService {
    private static final long GENERATION = 1;
    private boolean enabled;
    private long policyVersion;
    /** Consent by device: version, enabled, installation_id. */
    private final Map<String, JSONObject> consents = new HashMap<>();
    /** Accepted rows by producer (sorted by id, as the watermarks are), with revision and device. */
    private final Map<String, JSONObject> components = new TreeMap<>();
    private final Map<String, Long> revisions = new HashMap<>();
    /**
     * What each producer's rows add to the shared weight: a use from its undated history counts 1,
     * a use published since (incremental) counts 1000, as the clients count their own
     * unpublished uses.
     */
    private final Map<String, Map<String, Long>> weights = new HashMap<>();
    private final Map<String, String> producerDevice = new HashMap<>();
    private final Map<String, Long> publications = new HashMap<>();
    /** The shared terms at each model version; version 0 has none. */
    private final List<JSONObject> models = new ArrayList<>();
    /** Every identity's latest fence: generation and whether it was deleted. */
    private final JSONObject fences = new JSONObject();
    /** Personal lexicon records by id, each with the version it was stored at. */
    private final Map<String, JSONObject> personal = new HashMap<>();
    private long personalVersion;

    CloudLearningService() { models.add(new JSONObject()); }

    /** One operation for a member of the group; the reply's result. */
    JSONObject call(String device, int operation, JSONObject body) throws Exception {
        switch (operation) {
            case 1: return status(device);
            case 2:
                if (body.getLong("expected_version") != policyVersion) throw new SyncServer.Failure(409, "conflict");
                enabled = body.getBoolean("enabled");
                policyVersion++;
                return status(device);
            case 3: return consent(device, body);
            default: break;
        }
        JSONObject consent = consents.get(device);
        if (!enabled || consent == null || !consent.getBoolean("enabled")) throw new SyncServer.Failure(403, "consent_required");
        if (body.has("generation") && body.getLong("generation") != GENERATION) throw new SyncServer.Failure(409, "stale_generation");
        switch (operation) {
            case 5: return model(body.getLong("from_version"));
            case 6: return publish(device, body);
            case 7: return recovery(CloudLearningServerMath.uuid(body.getString("producer_id")));
            case 8: return upload(body.getJSONArray("records"));
            case 9: return pull(body.getLong("after_version"), body.getInt("limit"));
            default: throw new SyncServer.Failure(404, "not_found");
        }
    }

    private JSONObject status(String device) throws Exception {
        JSONObject reply = new JSONObject().put("algorithm_version", CloudLearningServerMath.ALGORITHM)
                .put("generation", GENERATION).put("policy_version", policyVersion)
                .put("model_version", models.size() - 1).put("enabled", enabled);
        if (consents.containsKey(device)) reply.put("consent", consents.get(device));
        return reply;
    }

    /** A device's consent; withdrawing it takes its components out of the shared terms. */
    private JSONObject consent(String device, JSONObject body) throws Exception {
        JSONObject current = consents.get(device);
        long version = current == null ? 0 : current.getLong("version");
        if (body.getLong("expected_version") != version) throw new SyncServer.Failure(409, "conflict");
        boolean on = body.getBoolean("enabled");
        consents.put(device, new JSONObject().put("version", version + 1).put("enabled", on)
                .put("installation_id", body.getString("installation_id")));
        if (!on) {
            components.keySet().removeIf(producer -> device.equals(producerDevice.get(producer)));
            weights.keySet().retainAll(components.keySet());
            remodel();
        }
        return status(device);
    }

    private JSONObject recovery(String producer) throws Exception {
        JSONObject accepted = components.getOrDefault(producer, new JSONObject());
        long revision = components.containsKey(producer) ? revisions.getOrDefault(producer, 0L) : 0;
        return new JSONObject().put("exists", revision > 0).put("producer_id", producer).put("producer_revision", revision)
                .put("records", CloudLearningServerMath.ordered(accepted))
                .put("component_digest", CloudLearningServerMath.componentDigest(producer, accepted));
    }

    /** A publication: its rows merge into the producer's component, and the shared terms follow. */
    private JSONObject publish(String device, JSONObject publication) throws Exception {
        String producer = CloudLearningServerMath.uuid(publication.getString("producer_id"));
        JSONObject accepted = components.computeIfAbsent(producer, key -> new JSONObject());
        Map<String, Long> weight = weights.computeIfAbsent(producer, key -> new HashMap<>());
        long factor = "incremental".equals(publication.getString("history_mode")) ? 1000 : 1;
        JSONArray rows = publication.getJSONArray("records");
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.getJSONObject(index);
            String id = CloudLearningServerMath.id(row);
            JSONObject before = accepted.optJSONObject(id);
            JSONObject after = before == null ? row : CloudLearningServerMath.merge(before, row);
            boolean same = before != null && before.getLong("generation") == after.getLong("generation");
            long added = count(after, producer) - (same ? count(before, producer) : 0);
            weight.put(id, (same ? weight.getOrDefault(id, 0L) : 0) + Math.max(0, added) * factor);
            accepted.put(id, after);
        }
        long revision = revisions.getOrDefault(producer, 0L) + 1;
        revisions.put(producer, revision);
        producerDevice.put(producer, device);
        publications.merge(device, 1L, Long::sum);
        remodel();
        return new JSONObject().put("accepted_publication_id", publication.getString("publication_id"))
                .put("producer_id", producer).put("generation", GENERATION)
                .put("consent_version", publication.get("consent_version")).put("changed_records", rows.length())
                .put("component_digest", CloudLearningServerMath.componentDigest(producer, accepted))
                .put("producer_revision", revision);
    }

    private static long count(JSONObject row, String producer) throws Exception {
        JSONObject counts = row.getJSONObject("counts");
        long most = 0;
        for (Iterator<String> keys = counts.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (key.equalsIgnoreCase(producer)) most = Math.max(most, counts.getLong(key));
        }
        return most;
    }

    /**
     * The shared terms from every component: for each identity the rows of its newest generation;
     * a deleted one removes the term, otherwise its weight is what their producers' uses add. A change makes
     * a new model version.
     */
    private void remodel() throws Exception {
        Map<String, List<JSONObject>> byId = new HashMap<>();
        for (Map.Entry<String, JSONObject> component : components.entrySet())
            for (Iterator<String> ids = component.getValue().keys(); ids.hasNext(); ) {
                String id = ids.next();
                byId.computeIfAbsent(id, key -> new ArrayList<>()).add(new JSONObject(component.getValue().getJSONObject(id).toString())
                        .put("weight", weights.get(component.getKey()).getOrDefault(id, 0L)));
            }
        JSONObject terms = new JSONObject();
        for (Map.Entry<String, List<JSONObject>> entry : byId.entrySet()) {
            long generation = 0, weight = 0;
            for (JSONObject row : entry.getValue()) generation = Math.max(generation, row.getLong("generation"));
            boolean deleted = false, pinned = false;
            JSONObject first = null;
            for (JSONObject row : entry.getValue()) {
                if (row.getLong("generation") != generation) continue;
                first = row;
                deleted |= row.getBoolean("deleted");
                pinned |= row.getBoolean("pinned");
                weight += row.getLong("weight");
            }
            fences.put(entry.getKey(), new JSONObject().put("generation", generation).put("deleted", deleted));
            if (!deleted)
                terms.put(entry.getKey(), new JSONObject().put("reading", first.getString("reading"))
                        .put("text", first.getString("text")).put("layout", "shared").put("term_generation", generation)
                        .put("weight", Math.min(200_000, weight)).put("pinned", pinned));
        }
        if (!CloudLearningServerMath.canonical(terms).equals(CloudLearningServerMath.canonical(models.get(models.size() - 1))))
            models.add(terms);
    }

    /** What changed since a model version, with the digest of the whole model after it. */
    private JSONObject model(long from) throws Exception {
        if (from < 0 || from >= models.size()) throw new SyncServer.Failure(409, "unknown_version");
        JSONObject before = models.get((int) from), now = models.get(models.size() - 1);
        JSONObject upserts = new JSONObject();
        JSONArray tombstones = new JSONArray();
        for (Iterator<String> ids = now.keys(); ids.hasNext(); ) {
            String id = ids.next();
            if (!before.has(id) || !CloudLearningServerMath.canonical(before.get(id)).equals(CloudLearningServerMath.canonical(now.get(id))))
                upserts.put(id, now.getJSONObject(id));
        }
        for (Iterator<String> ids = before.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject gone = before.getJSONObject(id);
            if (!now.has(id))
                tombstones.put(new JSONObject().put("reading", gone.getString("reading")).put("text", gone.getString("text"))
                        .put("layout", "shared").put("term_generation", Math.max(gone.getLong("term_generation"),
                                fences.has(id) ? fences.getJSONObject(id).getLong("generation") : 0)));
        }
        JSONArray watermarks = new JSONArray();
        for (Map.Entry<String, JSONObject> consent : new TreeMap<>(consents).entrySet())
            if (consent.getValue().getBoolean("enabled"))
                watermarks.put(new JSONObject().put("device_id", CloudLearningServerMath.uuid(consent.getKey()))
                        .put("installation_id", CloudLearningServerMath.uuid(consent.getValue().getString("installation_id")))
                        .put("consent_version", consent.getValue().getLong("version"))
                        .put("device_seq", publications.getOrDefault(consent.getKey(), 0L)));
        JSONArray producers = new JSONArray();
        for (Map.Entry<String, JSONObject> component : components.entrySet())
            producers.put(new JSONObject().put("producer_id", component.getKey())
                    .put("producer_revision", revisions.getOrDefault(component.getKey(), 0L))
                    .put("component_digest", CloudLearningServerMath.componentDigest(component.getKey(), component.getValue())));
        String digest = CloudLearningServerMath.hash(new JSONObject().put("generation", GENERATION)
                .put("algorithm_version", CloudLearningServerMath.ALGORITHM).put("upserts", CloudLearningServerMath.ordered(now))
                .put("watermarks", watermarks).put("producer_watermarks", producers));
        return new JSONObject().put("generation", GENERATION).put("from_version", from).put("to_version", models.size() - 1)
                .put("algorithm_version", CloudLearningServerMath.ALGORITHM).put("upserts", CloudLearningServerMath.ordered(upserts))
                .put("tombstones", tombstones).put("watermarks", watermarks).put("producer_watermarks", producers)
                .put("model_sha256", digest).put("has_more", false);
    }

    private JSONObject upload(JSONArray records) throws Exception {
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            personal.put(CloudLearningServerMath.uuid(record.getString("id")), new JSONObject().put("version", ++personalVersion).put("record", record));
        }
        return new JSONObject().put("accepted", true);
    }

    private JSONObject pull(long after, int limit) throws Exception {
        List<JSONObject> newer = new ArrayList<>();
        for (JSONObject stored : personal.values()) if (stored.getLong("version") > after) newer.add(stored);
        newer.sort((left, right) -> Long.compare(left.optLong("version"), right.optLong("version")));
        JSONArray records = new JSONArray();
        long next = after;
        for (JSONObject stored : newer.subList(0, Math.min(limit, newer.size()))) {
            records.put(stored.getJSONObject("record"));
            next = stored.getLong("version");
        }
        return new JSONObject().put("records", records).put("next_version", next).put("has_more", newer.size() > limit);
    }
}
