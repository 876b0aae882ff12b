/*
 * Runs an end-to-end self-check of learning delta publication inside a throwaway sandbox. A
 * ContextWrapper redirects the files directory to a per-token folder, and a SyncStore is opened
 * under a per-token keystore alias that must not already exist. A scripted sequence of plans and
 * enqueues then drives the store through several cases: a bootstrap full archive, a single-row
 * delta, an injected AtomicFile write failure, a retry, a personal tombstone, the 24-hour repair,
 * a learning discard and a no-op. Durable state is checked after each case. Every ok call
 * increments the shared checks counter, which run resets; because run is synchronized, concurrent
 * runs do not interleave that counter. Cleanup in finally resets the store, confirms the alias is
 * gone and deletes the sandbox before any captured failure is rethrown.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Exercises learning delta publication against the actual encrypted sync store and keystore inside a
 * disposable sandbox, using fixture-only wire envelopes, and audits the actual queue/checkpoint IO.
 */
final class LearningDeltaDiagnostics {
    /**
     * Counts the ok assertions in the current run. It is reset at the start of run and reported as
     * "checks", so it leaves out the cleanup assertions in finally, which run after the result is
     * filled.
     */
    static int checks;

    /**
     * Lets test steps that throw checked exceptions be passed to rejects as lambdas.
     */
    interface Work { void run() throws Exception; }

    /**
     * Each assertion is counted before it may throw AssertionError, so after a failure checks is
     * one past the last passed check.
     */
    static void ok(boolean condition, String message) {
        checks++;
        if (!condition) throw new AssertionError(message);
    }

    static void rejects(Work work, String message) throws Exception {
        boolean rejected = true;
        // rejected stays true only if run throws an Exception. An Error, such as an AssertionError
        // raised by ok inside the work, is not caught here and propagates out of rejects instead
        // of counting as a rejection.
        try { work.run(); rejected = false; } catch (Exception ignored) {}
        ok(rejected, message);
    }

    /**
     * Deep-copies by serializing to canonical text and parsing it back, with parsing capped at 6
     * MiB (6 * 1024 * 1024 bytes).
     */
    static JSONObject copy(JSONObject object) throws Exception {
        return LosslessJson.object(LosslessJson.canonical(object), 6 * 1024 * 1024);
    }

    /**
     * Builds a personal lexicon record whose revision sequence and deleted flag vary, while the
     * creation stamp is fixed at sequence 1 on the same device. Ids starting with "A" get trigger
     * "cs" and all others get "tt".
     */
    static JSONObject personalRecord(String id, String text, long sequence, boolean deleted)
            throws Exception {
        JSONObject revision = new JSONObject().put("sequence", sequence)
                .put("device", "11111111-2222-3333-4444-555555555555");
        JSONObject created = new JSONObject().put("sequence", 1)
                .put("device", "11111111-2222-3333-4444-555555555555");
        return new JSONObject()
                .put("entry", new JSONObject().put("id", id).put("kind", "phrase").put("text", text)
                        .put("trigger", id.startsWith("A") ? "cs" : "tt"))
                .put("deleted", deleted).put("revision", revision).put("created", created);
    }

    /**
     * Prepares a publication with fixed fixture arguments, feeding in the checkpoint and repair
     * flag currently held in the state object. An absent checkpoint is passed as null and an
     * absent flag as false.
     */
    static LearningDeltaPublication.Prepared plan(LearningModel model, JSONObject state, long now)
            throws Exception {
        return LearningDeltaPublication.prepare(
                model, "22222222-3333-4444-5555-666666666666", BigInteger.ONE,
                "https://sync.example.invalid", "fixture",
                state.optJSONObject("learningDeltaCheckpointV1"), now,
                state.optBoolean("learningDeltaRepairRequired", false));
    }

    /**
     * Builds the fixture envelope that enqueue receives. It copies the state's current "sequence"
     * (state.get throws if the key is missing), adds a random event id and Base64 ciphertext, and
     * marks itself fixtureOnly; no network call is made here.
     */
    static JSONObject wire(byte[] ciphertext, JSONObject state) throws Exception {
        return new JSONObject().put("domain", 1)
                .put("event", UUID.randomUUID().toString()).put("sequence", state.get("sequence"))
                .put("ciphertext", Base64.getEncoder().encodeToString(ciphertext)).put("fixtureOnly", true);
    }

    static void erase(File file) throws Exception {
        if (!file.exists()) return;
        // Symlinks are refused rather than followed, so the recursion cannot reach outside the
        // sandbox.
        if (Files.isSymbolicLink(file.toPath())) throw new IOException("Unexpected fixture symlink");
        if (file.isDirectory()) {
            // Children are removed first because File.delete fails on a non-empty directory.
            // listFiles returns null on an I/O error, which requireNonNull turns into a
            // NullPointerException.
            for (File child : Objects.requireNonNull(file.listFiles())) erase(child);
        }
        if (!file.delete()) throw new IOException("Fixture cleanup failed");
    }

    synchronized static JSONObject run(Context context, String token) throws Exception {
        checks = 0;
        // Runs only inside the expected package and only for a 16-character lowercase hex token.
        // The token becomes part of both the sandbox directory name and the keystore alias.
        if (!context.getPackageName().equals("live.linghe.privateinput")
                || !token.matches("[0-9a-f]{16}")) throw new SecurityException("diagnostic target");
        File root = new File(context.getFilesDir(), "diagnostics");
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("diagnostics directory");
        File filesRoot = new File(root, "delta-" + token);
        // The sandbox must not already exist, so the later erase deletes only files this run
        // created.
        ok(!filesRoot.exists() && filesRoot.mkdirs(), "fresh sandbox only");
        String alias = "live.linghe.privateinput.diagnostics.delta." + token;
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // An existing alias is refused so the run never reuses, and later removes, a key it did
        // not create.
        ok(!keyStore.containsAlias(alias), "refuse existing test alias");
        // getFilesDir points at the sandbox and getApplicationContext returns the wrapper itself.
        // A SyncStore that resolves either one therefore stays inside the sandbox.
        ContextWrapper local = new ContextWrapper(context) {
            @Override public Context getApplicationContext() { return this; }
            @Override public File getFilesDir() { return filesRoot; }
        };
        SyncStore store = new SyncStore(local, alias);
        JSONObject result = new JSONObject();
        Throwable failure = null;
        try {
            // A one-element array lets the save callbacks replace the current state from inside
            // lambdas.
            JSONObject[] state = {store.load()};
            JSONObject unrelated = new JSONObject()
                    .put("wire", new JSONObject().put("domain", 2).put("event", "clipboard-fixture")
                            .put("ciphertext", "unchanged"))
                    .put("generation", 7);
            // A non-learning outbox item with domain 2 is queued first. Its canonical text is kept
            // to prove that the later learning repair leaves it untouched at index 0.
            state[0].getJSONArray("outbox").put(unrelated);
            store.save(state[0]);
            String unrelatedRepresentation = LosslessJson.canonical(unrelated);

            LearningModel model = new LearningModel();
            model.record("ni hao", "\u4f60\u597d", "fixture");
            model.record("shi jie", "\u4e16\u754c", "fixture");
            JSONObject personal = new JSONObject();
            personal.put("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE",
                    personalRecord("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE",
                            "\u5408\u6210\u5feb\u6377\u77ed\u8bed\u4e00", 1, false));
            personal.put("BBBBBBBB-BBBB-CCCC-DDDD-EEEEEEEEEEEE",
                    personalRecord("BBBBBBBB-BBBB-CCCC-DDDD-EEEEEEEEEEEE",
                            "\u5408\u6210\u5feb\u6377\u77ed\u8bed\u4e8c", 1, false));
            model.mergePersonalLexicon(new JSONObject().put("version", 1).put("records", personal).toString());

            // With no checkpoint in the fresh state, prepare must produce a full archive covering
            // both recorded terms and both personal records at time 1000.
            LearningDeltaPublication.Prepared bootstrap = plan(model, state[0], 1_000L);
            ok(bootstrap.full && bootstrap.changedEntries == 2 && bootstrap.changedPersonal == 2,
                    "bootstrap full archive");
            // The callback persists each intermediate state and also mirrors it into state[0], so
            // after success the durable copy and the in-memory copy match.
            state[0] = LearningDeltaPublication.enqueue(state[0], bootstrap, 7L,
                    LearningDeltaDiagnostics::wire, changed -> {
                        store.save(changed);
                        state[0] = changed;
                    });
            // Reloading from the encrypted store expects two outbox items (the unrelated one plus
            // the bootstrap) and a checkpoint whose fullRepairAt is the bootstrap time 1000.
            JSONObject durable = store.load();
            ok(durable.getJSONArray("outbox").length() == 2
                    && durable.getJSONObject("learningDeltaCheckpointV1")
                    .getLong("fullRepairAt") == 1_000L,
                    "queue and baseline recovered from actual encrypted store");

            // Recording the same pair again changes only that term row. Planned 600 seconds later,
            // the result is a delta with one entry and no personal changes.
            model.record("ni hao", "\u4f60\u597d", "fixture");
            LearningDeltaPublication.Prepared single = plan(model, state[0], 1_600L);
            ok(!single.full && single.changedEntries == 1 && single.changedPersonal == 0,
                    "single changed row payload");
            String checkpointBeforeFailure = LosslessJson.canonical(
                    state[0].getJSONObject("learningDeltaCheckpointV1"));
            // Counts save callbacks: the first save is allowed through and the second is made to
            // fail.
            int[] saves = {0};
            Work failedPublication = () -> LearningDeltaPublication.enqueue(
                    state[0], single, 7L, LearningDeltaDiagnostics::wire,
                    changed -> {
                        saves[0]++;
                        if (saves[0] == 2) {
                            // A directory placed at this path is expected to make the real
                            // AtomicFile write fail. It is removed in finally so that later saves
                            // can proceed.
                            File blocker = new File(filesRoot, "Sync/state-v1.enc.new");
                            ok(blocker.mkdir(), "inject actual AtomicFile startWrite failure");
                            try { store.save(changed); } finally {
                                ok(blocker.delete(), "remove only test AtomicFile obstacle");
                            }
                        } else {
                            store.save(changed);
                            state[0] = changed;
                        }
                    });
            rejects(failedPublication, "actual AtomicFile publication failure propagated");
            durable = store.load();
            // After the failure the store must still hold two outbox items and the exact
            // pre-failure checkpoint, so neither the queue nor the baseline advanced.
            ok(saves[0] == 2 && durable.getJSONArray("outbox").length() == 2
                    && LosslessJson.canonical(
                    durable.getJSONObject("learningDeltaCheckpointV1"))
                    .equals(checkpointBeforeFailure),
                    "failed publication cannot advance queue or baseline");
            // The first save did land and persisted sequence 2, so the sequence it reserved stays
            // consumed even though the publication failed.
            ok(durable.getLong("sequence") == 2L && state[0].getLong("sequence") == 2L,
                    "failed final save burns nonce sequence durably");
            // Retrying the same prepared delta reserves sequence 3 and queues the delta as a third
            // outbox item.
            state[0] = LearningDeltaPublication.enqueue(state[0], single, 7L,
                    LearningDeltaDiagnostics::wire, changed -> {
                        store.save(changed);
                        state[0] = changed;
                    });
            durable = store.load();
            ok(durable.getLong("sequence") == 3L && durable.getJSONArray("outbox").length() == 3,
                    "retry reserves new nonce and queues missing delta");
            // fullRepairAt remains 1000 because a delta carries the previous repair time forward.
            ok(durable.getJSONObject("learningDeltaCheckpointV1")
                    .getLong("fullRepairAt") == 1_000L,
                    "delta does not postpone daily repair");

            // The delta payload must parse within the 2 MiB bound; merging it twice checks idempotence.
            LosslessJson.object(single.payload, 2 * 1024 * 1024);
            // A fresh peer applies the bootstrap and then the same delta twice. It must end with
            // frequency 2 for the re-recorded term, so a replayed delta does not count twice.
            LearningModel peer = new LearningModel();
            peer.merge(bootstrap.payload);
            peer.merge(single.payload);
            peer.merge(single.payload);
            ok(peer.get("ni hao\u001f\u4f60\u597d").frequency() == 2, "legacy v1 peer MAX merges delta idempotently");

            model.mergePersonalLexicon(new JSONObject().put("version", 1)
                    .put("records", new JSONObject().put("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE",
                            personalRecord("AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE",
                                    "\u5408\u6210\u5feb\u6377\u77ed\u8bed\u4e00", 2, true)))
                    .toString());
            // Record A is resubmitted at revision sequence 2 with deleted true, so the plan must
            // carry just that one personal row and no term rows.
            LearningDeltaPublication.Prepared tombstone = plan(model, state[0], 2_200L);
            ok(tombstone.changedEntries == 0 && tombstone.changedPersonal == 1,
                    "one personal tombstone uses one UUID record");
            state[0] = LearningDeltaPublication.enqueue(state[0], tombstone, 7L,
                    LearningDeltaDiagnostics::wire, changed -> {
                        store.save(changed);
                        state[0] = changed;
                    });
            peer.merge(tombstone.payload);
            // The peer's personal snapshot is parsed with a 512 KiB cap and must decode to a
            // single entry after the deletion merges.
            PersonalLexicon.Snapshot old = PersonalLexicon.decodeSynchronized(
                    LosslessJson.object(peer.personalSnapshot(), 512 * 1024));
            ok(old.entries.size() == 1, "old peer merges personal deletion without losing other records");

            // 87400 - 1000 = 86400 seconds, which equals REPAIR_SECONDS. A full repair is
            // therefore due even though nothing changed, again covering both terms and both
            // personal records.
            LearningDeltaPublication.Prepared daily = plan(model, state[0], 87_400L);
            ok(daily.full && daily.changedEntries == 2 && daily.changedPersonal == 2,
                    "independent 24-hour full repair due");
            state[0] = LearningDeltaPublication.enqueue(state[0], daily, 7L, LearningDeltaDiagnostics::wire,
                    changed -> {
                        store.save(changed);
                        state[0] = changed;
                    });

            // Discarding learning with argument 1 must leave the store without a checkpoint and
            // with learningDeltaRepairRequired set, while the unrelated outbox item stays
            // identical at index 0.
            state[0] = LearningDeltaPublication.discardLearning(state[0], 1, changed -> {
                store.save(changed);
                state[0] = changed;
            });
            durable = store.load();
            ok(!durable.has("learningDeltaCheckpointV1")
                    && durable.getBoolean("learningDeltaRepairRequired"),
                    "expired learning envelope invalidates baseline atomically");
            ok(LosslessJson.canonical(durable.getJSONArray("outbox").getJSONObject(0))
                    .equals(unrelatedRepresentation), "clipboard queue unaffected by learning repair");

            // With no checkpoint, the next plan at 88000 is full regardless of elapsed time, and
            // committing it must clear the repair flag.
            LearningDeltaPublication.Prepared repaired = plan(model, state[0], 88_000L);
            ok(repaired.full && repaired.changedEntries == 2 && repaired.changedPersonal == 2,
                    "expiry forces next complete repair");
            state[0] = LearningDeltaPublication.enqueue(state[0], repaired, 7L, LearningDeltaDiagnostics::wire,
                    changed -> {
                        store.save(changed);
                        state[0] = changed;
                    });
            ok(!store.load().optBoolean("learningDeltaRepairRequired"), "committed repair clears repair flag");

            // An unchanged model at 88600 yields a null payload. enqueue must then return the same
            // state object without calling the save callback, so no sequence is reserved.
            LearningDeltaPublication.Prepared none = plan(model, state[0], 88_600L);
            ok(none.payload == null, "unchanged archive does not enqueue");
            int[] unchangedSaves = {0};
            ok(LearningDeltaPublication.enqueue(state[0], none, 7L, LearningDeltaDiagnostics::wire,
                    changed -> { unchangedSaves[0]++; store.save(changed); }) == state[0]
                    && unchangedSaves[0] == 0, "unchanged operation does not allocate nonce or write state");

            // Apart from checks, the reported values are fixed literals describing this fixture
            // run.
            result.put("checks", checks).put("actualSyncStore", true).put("actualKeystore", true)
                    .put("actualAtomicFileFailure", true).put("networkCalls", 0)
                    .put("realWireCrypto", false).put("userFilesRead", false);
        } catch (Throwable error) {
            failure = error;
        } finally {
            // Cleanup runs on both success and failure. If a cleanup assertion throws, that
            // AssertionError replaces any failure captured above.
            store.resetForDeparture();
            keyStore.load(null);
            ok(!keyStore.containsAlias(alias), "dedicated test alias removed");
            erase(filesRoot);
            ok(!filesRoot.exists(), "owned diagnostic files removed");
            result.put("aliasRemoved", true).put("fixtureFilesRemoved", true);
        }
        // rethrow always throws the original Throwable unchanged, so the failure keeps its type
        // and stack trace. The throw keyword here only marks the line as not completing normally.
        if (failure != null) throw rethrow(failure);
        return result;
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
