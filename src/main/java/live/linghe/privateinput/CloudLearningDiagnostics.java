/*
 * Runs a one-shot self-check of the cloud learning pipeline against a bundled JSON fixture, inside
 * a scratch files directory and prefixed preferences that are removed afterwards. It walks the
 * fixture through projection, publication, receipt, staging, validation, rank scoring, tombstone
 * fences, recovery, store persistence, compatibility scoping and the recent-learning sync lane.
 * Every assertion goes through check, which counts passes and throws on the first failure. The
 * helpers clone, rows, entries, receipt, rank and local only reshape fixture JSON into the inputs
 * those calls expect.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudLearningDiagnostics {
    /**
     * Number of assertions evaluated in the current run; reset at the start of run and reported in
     * its result.
     */
    private static int checks;

    private static void check(boolean value, String reason) throws Exception {
        // The counter is bumped before testing, so a failing check is counted too, but the count
        // is only returned when every check passed.
        checks++; if (!value) throw new IOException("cloud fixture: " + reason);
    }
    private static JSONObject clone(JSONObject value) throws Exception {
        // Round-trips through canonical encoding with a 4 MiB parse limit, giving a deep copy
        // whose edits cannot reach the fixture or state objects.
        return LosslessJson.object(CloudLearningCanonical.encode(value), 4 * 1024 * 1024);
    }
    private static JSONObject rows(JSONArray records) throws Exception {
        // Keys each record by CloudLearningState.id; if two records share an id, the later one
        // replaces the earlier.
        JSONObject result = new JSONObject();
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            result.put(CloudLearningState.id(record), record);
        }
        return result;
    }
    private static List<LearningModel.Entry> entries(JSONArray records) throws Exception {
        List<LearningModel.Entry> result = new ArrayList<>();
        for (int index = 0; index < records.length(); index++) result.add(LearningModel.Entry.decode(records.getJSONObject(index)));
        return result;
    }
    private static JSONObject receipt(JSONObject fixture, String kind, JSONObject publication) throws Exception {
        // Copies the fixture's receipt_<kind> result and points accepted_publication_id at the
        // given publication, so the receipt answers that exact prepared publication.
        JSONObject value = clone(fixture.getJSONObject("receipt_" + kind).getJSONObject("result"));
        value.put("accepted_publication_id", publication.getString("publication_id"));
        return value;
    }
    private static JSONObject rank(CloudLearningState state, String producer) throws Exception {
        // Shapes the state's terms and fences into rank input, with represented nested under the
        // single producer key.
        return new JSONObject().put("terms", state.value.getJSONObject("terms"))
            .put("fences", state.value.getJSONObject("fences"))
            .put("represented", new JSONObject().put(producer, state.value.getJSONObject("represented")));
    }
    private static Map<String, List<LearningModel.Entry>> local(String producer, JSONArray records) throws Exception {
        // LinkedHashMap keeps producer insertion order, which the order-independence check later
        // varies on purpose.
        Map<String, List<LearningModel.Entry>> result = new LinkedHashMap<>();
        result.put(producer, entries(records));
        return result;
    }
    private static double expected(long count) {
        // Weight a rank snapshot is expected to give a count: log-scaled against 200,000 and
        // capped at 0.999. For 300 this is ln(301)/ln(200001) ≈ 5.707/12.206 ≈ 0.4676; for 1300 it
        // is ≈ 7.171/12.206 ≈ 0.5875; counts from about 197,600 upward hit the cap.
        return Math.min(0.999, Math.log1p(count) / Math.log1p(200_000));
    }

    static JSONObject run(Context source, String runId) throws Exception {
        // runId must be exactly 16 lowercase hex characters before it is used in a directory name
        // and preference prefix, so it cannot add path separators.
        if (!runId.matches("[0-9a-f]{16}")) throw new SecurityException("test token required");
        checks = 0;
        String prefix = "cloud-fixture-" + runId + "-";
        File root = new File(source.getFilesDir(), "diagnostics/cloud-" + runId);
        // These two checks sit outside the try, so an existing directory is never adopted or
        // deleted by the finally cleanup.
        if (root.exists()) throw new IOException("fixture scope exists");
        if (!root.mkdirs()) throw new IOException("fixture scope");
        // Collects every prefixed preference name handed out, so the finally block can delete
        // exactly those files.
        Set<String> names = new HashSet<>();
        // Redirects files and preferences into a scratch scope that is removed afterwards.
        Context context = new ContextWrapper(source) {
            // Returning this keeps code that asks for the application context inside the
            // redirected scope.
            @Override public Context getApplicationContext() { return this; }
            @Override public File getFilesDir() { return root; }
            @Override public SharedPreferences getSharedPreferences(String name, int mode) {
                // Names are recorded before the lookup so even preferences opened by a failing
                // call get deleted.
                names.add(prefix + name);
                return source.getSharedPreferences(prefix + name, mode);
            }
        };
        try {
            JSONObject fixture;
            try (InputStream input = source.getAssets().open("cloud-component-fixture-v1.json");
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                // Reads the asset in 4 KiB chunks until end of stream, then parses it as UTF-8
                // with a 256 KiB limit.
                for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                fixture = LosslessJson.object(new String(output.toByteArray(), StandardCharsets.UTF_8), 256 * 1024);
            }
            CloudLearningPolicy policy = CloudLearningPolicy.get(context);
            String producer = fixture.getString("producer");
            JSONArray base = fixture.getJSONArray("records_initial");
            JSONArray updated = fixture.getJSONArray("merged_records");
            JSONObject baseRows = rows(base), updatedRows = rows(updated);
            // The locally computed component digests must match the digests the fixture's server
            // results carry for the initial and merged record sets.
            check(CloudLearningState.componentDigest(producer, baseRows)
                .equals(fixture.getJSONObject("receipt_initial").getJSONObject("result").getString("component_digest")), "server initial component SHA");
            check(CloudLearningState.componentDigest(producer, updatedRows)
                .equals(fixture.getJSONObject("bootstrap").getJSONObject("result").getString("component_digest")), "server updated component SHA");
            // Builds projection input: every base record gains a counter from a second device id,
            // plus one extra record that belongs only to that id through its counts and
            // pinVersion.
            JSONArray projectedInput = new JSONArray();
            for (int index = 0; index < base.length(); index++) {
                JSONObject copy = clone(base.getJSONObject(index));
                copy.getJSONObject("counts").put("77777777-7777-4777-8777-777777777777", 999);
                projectedInput.put(copy);
            }
            JSONObject peerOnly = clone(base.getJSONObject(0));
            peerOnly.put("reading", "ni").put("text", "\u4f60")
                .put("counts", new JSONObject().put("77777777-7777-4777-8777-777777777777", 999));
            peerOnly.getJSONObject("pinVersion").put("device", "77777777-7777-4777-8777-777777777777");
            projectedInput.put(peerOnly);
            JSONObject projected = CloudLearningState.project(entries(projectedInput), producer, policy, new JSONObject());
            // Projection must drop the peer-only record and strip the peer counters, leaving the
            // same row count and digest as the plain base rows.
            check(projected.length() == base.length(), "peer-only not claimed");
            check(CloudLearningState.componentDigest(producer, projected)
                .equals(CloudLearningState.componentDigest(producer, baseRows)), "peer counters stripped");
            // Policy eligibility must reject the first reading and text pair and accept the
            // second.
            check(!policy.eligible("hao", "\u597d\u9ad4") && policy.eligible("taobao", "\u6dd8\u5b9d"), "shared charset policy");

            CloudLearningState state = CloudLearningState.fresh("fixture", producer,
                fixture.getString("installation"), BigInteger.ONE, BigInteger.ONE);
            // A first publication is expected in historical_undated mode, and preparing again
            // before any receipt must reuse the same publication_id.
            JSONObject initial = state.prepare(baseRows);
            check(initial.getString("history_mode").equals("historical_undated"), "historical initial mode");
            check(state.prepare(baseRows).getString("publication_id").equals(initial.getString("publication_id")), "pending retry stable");
            state.receive(receipt(fixture, "initial", initial));
            // A receipt alone leaves ready false, yet it marks the initial rows as covered so
            // prepare returns null.
            check(!state.value.getBoolean("ready"), "receipt alone no handover");
            check(state.prepare(baseRows) == null, "initial covered");
            // Only staging the pulled model and validating it sets ready, the handover point for
            // the initial publication.
            state.stage(fixture.getJSONObject("pull_initial").getJSONObject("result"), policy);
            state.validate(policy);
            check(state.value.getBoolean("ready"), "initial worker watermark handover");
            // goodKey starts as the first record's id and ends as the id of the last base record
            // whose text equals the given character.
            String goodKey = CloudLearningState.id(base.getJSONObject(0));
            for (int index = 0; index < base.length(); index++) if (base.getJSONObject(index).getString("text").equals("\u597d"))
                goodKey = CloudLearningState.id(base.getJSONObject(index));
            // get unboxes the snapshot's weight, so a missing key would throw rather than compare;
            // the weight must equal expected(300) within 1e-10.
            double initialDifference = CloudLearningRankSnapshot.build(rank(state, producer), local(producer, base)).get(goodKey);
            check(Math.abs(initialDifference - expected(300)) < 1e-10, "initial weight no duplicate");

            // Against the covered baseline, only the one changed row is published, in incremental
            // mode.
            JSONObject incremental = state.prepare(updatedRows);
            check(incremental.getString("history_mode").equals("incremental")
                && incremental.getJSONArray("records").length() == 1, "native row delta");
            state.receive(receipt(fixture, "incremental", incremental));
            // Preparing after the new receipt must not set ready; the receipt waits for a matching
            // staged watermark.
            state.prepare(updatedRows);
            check(!state.value.getBoolean("ready"), "new receipt waits new watermark");
            // Before handover the own pending overlay must be scored once, giving expected(1300)
            // rather than a sum of cloud and local counts.
            double overlayBefore = CloudLearningRankSnapshot.build(rank(state, producer), local(producer, updated)).get(goodKey);
            check(Math.abs(overlayBefore - expected(1300)) < 1e-10, "pending own overlay once");
            JSONObject badPull = clone(fixture.getJSONObject("pull_incremental").getJSONObject("result"));
            // A pull whose model_sha256 is 64 zero characters must make stage throw IOException
            // and leave the canonical encoding of state.value unchanged.
            badPull.put("model_sha256", String.join("", Collections.nCopies(64, "0")));
            String beforeBad = CloudLearningCanonical.encode(state.value);
            boolean badRejected = false;
            try { state.stage(badPull, policy); } catch (IOException expectedFailure) { badRejected = true; }
            check(badRejected && beforeBad.equals(CloudLearningCanonical.encode(state.value)), "bad SHA atomic reject");
            state.stage(fixture.getJSONObject("pull_incremental").getJSONObject("result"), policy);
            state.validate(policy);
            check(state.value.getBoolean("ready"), "updated watermark verified");
            // After the real pull is staged and validated, the same key must still score
            // expected(1300), so cloud and local weights are not added twice.
            double handover = CloudLearningRankSnapshot.build(rank(state, producer), local(producer, updated)).get(goodKey);
            check(Math.abs(handover - expected(1300)) < 1e-10, "post handover not double scored");

            // Derives a rank input where goodKey is absent from terms and fenced as deleted at
            // generation 1.
            JSONObject tombstoneRank = clone(rank(state, producer));
            tombstoneRank.getJSONObject("terms").remove(goodKey);
            tombstoneRank.getJSONObject("fences").put(goodKey, new JSONObject().put("generation", 1).put("deleted", true));
            // A deleted fence outweighs the local updated entry, forcing the score to exactly
            // zero.
            check(CloudLearningRankSnapshot.build(tombstoneRank, local(producer, updated)).get(goodKey) == 0.0, "cloud tomb blocks older local");
            JSONArray oldLocal = new JSONArray();
            JSONObject olderGoodEntry = null;
            for (int index = 0; index < updated.length(); index++) if (updated.getJSONObject(index).getString("text").equals("\u597d"))
                olderGoodEntry = clone(updated.getJSONObject(index));
            // A local copy at generation 1, equal to the fence, is still blocked; raising it to
            // generation 2 restores a positive score.
            olderGoodEntry.put("generation", 1); oldLocal.put(olderGoodEntry);
            check(CloudLearningRankSnapshot.build(tombstoneRank, local(producer, oldLocal)).get(goodKey) == 0.0, "cloud tomb blocks same generation");
            olderGoodEntry.put("generation", 2);
            check(CloudLearningRankSnapshot.build(tombstoneRank, local(producer, oldLocal)).get(goodKey) > 0.0, "higher generation restore");
            // Adds a deleted copy at generation 2 under the second id; a deleted entry at the same
            // generation from any producer must zero the key.
            JSONObject deletedEntry = clone(olderGoodEntry);
            deletedEntry.put("deleted", true);
            Map<String, List<LearningModel.Entry>> liveLocal = local(producer, oldLocal);
            liveLocal.put("77777777-7777-4777-8777-777777777777", entries(new JSONArray().put(deletedEntry)));
            check(CloudLearningRankSnapshot.build(tombstoneRank, liveLocal).get(goodKey) == 0.0, "local same generation deleted OR");
            // Same two producers inserted in reverse order must give the same zero, so the merge
            // does not depend on map order.
            Map<String, List<LearningModel.Entry>> liveReordered = new LinkedHashMap<>();
            liveReordered.put("77777777-7777-4777-8777-777777777777", liveLocal.get("77777777-7777-4777-8777-777777777777"));
            liveReordered.put(producer, liveLocal.get(producer));
            check(CloudLearningRankSnapshot.build(tombstoneRank, liveReordered).get(goodKey) == 0.0, "local merge order independent");

            CloudLearningState recovered = CloudLearningState.fresh("fixture", producer,
                fixture.getString("installation"), BigInteger.ONE, BigInteger.ONE);
            // Recovery from the bootstrap result must not count as an acknowledgement:
            // baselineComplete stays false and no receipt is stored.
            recovered.recover(fixture.getJSONObject("bootstrap").getJSONObject("result"), policy);
            check(!recovered.value.getBoolean("baselineComplete") && !recovered.value.has("receipt"), "recovery not authority ACK");
            // After recovery the baseline republish is historical_undated with no records.
            JSONObject recoveredInitial = recovered.prepare(baseRows);
            check(recoveredInitial.getJSONArray("records").length() == 0
                    && recoveredInitial.getString("history_mode").equals("historical_undated"),
                "reconsent empty historical refresh");
            // An incremental receipt reporting zero changed records is fed back; afterwards
            // prepare must return null instead of regressing or looping.
            JSONObject lowerBackup = receipt(fixture, "incremental", recoveredInitial);
            lowerBackup.put("changed_records", 0);
            recovered.receive(lowerBackup);
            check(recovered.prepare(baseRows) == null, "lower backup does not regress or loop");
            JSONObject fullPull = clone(fixture.getJSONObject("pull_incremental").getJSONObject("result"));
            // A pull from version 0 carrying all of the main state's terms in order lets the
            // recovered state stage a full model and become ready.
            fullPull.put("from_version", 0).put("upserts", CloudLearningState.orderedRows(state.value.getJSONObject("terms")));
            recovered.stage(fullPull, policy); recovered.validate(policy);
            check(recovered.value.getBoolean("ready"), "recovered full hash + worker ACK");
            JSONObject corrupt = clone(state.value);
            // A cached state whose modelHash is 64 zero characters must fail validation with
            // IOException.
            corrupt.put("modelHash", String.join("", Collections.nCopies(64, "0")));
            boolean failClosed = false;
            try { new CloudLearningState(corrupt).validate(policy); } catch (IOException expectedFailure) { failClosed = true; }
            check(failClosed, "corrupt cached model fail closed");

            CloudLearningStore store = new CloudLearningStore(context);
            // Writes through the real AtomicFile-backed store and compares canonical encodings of
            // what is read back.
            store.write(state.value);
            check(CloudLearningCanonical.encode(store.read()).equals(CloudLearningCanonical.encode(state.value)), "actual AtomicFile roundtrip");
            // commit is synchronous, so the consent flags are on disk before publishRank reads
            // them.
            context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).edit()
                .putBoolean("cloud-learning-enabled", true)
                .putBoolean("cloud-learning-rank-authorized", true).commit();
            store.publishRank(state, fixture.getString("group"), BigInteger.ONE, producer);
            // The published rank must be readable for the updated entries and report itself valid.
            CloudLearningRankSnapshot persisted = CloudLearningRankSnapshot.read(context, entries(updated), producer);
            check(persisted != null && persisted.valid(context), "verified rank persisted");
            String installation = store.installation();
            // Binds the state to the store's installation and to an owner hash of group, producer,
            // the same endpoint string syncConfig uses and the current reset generation, then
            // rewrites it.
            state.value.put("installation", installation)
                .put("owner", LearningDeltaIndex.hash(fixture.getString("group") + "/"
                    + producer + "/https://fixture.invalid/" + PersonalReset.generation(context)));
            store.write(state.value);
            context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).edit()
                .putBoolean("learning", true).commit();
            store.publishRank(state, fixture.getString("group"), BigInteger.ONE, producer);
            // Sync configuration at epoch 1 and revision 1 whose only member is the fixture
            // device.
            JSONObject syncConfig = new JSONObject().put("endpoint", "https://fixture.invalid")
                .put("identity", new JSONObject().put("device", fixture.getString("device")))
                .put("membership", new JSONObject().put("group", fixture.getString("group"))
                    .put("epoch", 1).put("revision", 1)
                    .put("members", new JSONArray().put(new JSONObject()
                        .put("device", fixture.getString("device")).put("permissions", 3))));
            // The scope must be non-null and identical when computed by a freshly constructed
            // store over the same directory.
            String scope = store.compatibilityScope(syncConfig);
            check(scope != null, "authorized current-scope compatibility");
            check(scope.equals(new CloudLearningStore(context).compatibilityScope(syncConfig)),
                "compatibility survives process store reopen");
            // Turning rank authorization off must yield null; it is turned back on before the next
            // checks.
            context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).edit()
                .putBoolean("cloud-learning-rank-authorized", false).commit();
            check(store.compatibilityScope(syncConfig) == null, "rank authorization off returns legacy");
            context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).edit()
                .putBoolean("cloud-learning-rank-authorized", true).commit();
            // Changing the membership epoch or the endpoint must each yield null.
            JSONObject newEpoch = clone(syncConfig);
            newEpoch.getJSONObject("membership").put("epoch", 2).put("revision", 2);
            check(store.compatibilityScope(newEpoch) == null, "new epoch returns legacy");
            JSONObject newEndpoint = clone(syncConfig);
            newEndpoint.put("endpoint", "https://other.invalid");
            check(store.compatibilityScope(newEndpoint) == null, "new endpoint returns legacy");
            File rankFile = new File(store.directory, "rank-v1.json");
            String validRank = AppFiles.read(rankFile, 8 * 1024 * 1024);
            // The stored rank is given an expiry one second in the past, and its checksum is
            // recomputed without the old checksum field so only expiry can cause rejection.
            JSONObject expired = LosslessJson.object(validRank, 8 * 1024 * 1024);
            expired.remove("checksum");
            expired.put("expiresAt", System.currentTimeMillis() / 1000 - 1);
            expired.put("checksum", CloudLearningCanonical.hash(expired));
            AppFiles.write(new AtomicFile(rankFile), CloudLearningCanonical.encode(expired), 8 * 1024 * 1024);
            check(store.compatibilityScope(syncConfig) == null, "expired cloud returns legacy");
            // Restores the valid rank file, then swaps installation.txt; a different installation
            // must yield null, and putting the original back must yield the original scope.
            AppFiles.write(new AtomicFile(rankFile), validRank, 8 * 1024 * 1024);
            AppFiles.write(new AtomicFile(new File(store.directory, "installation.txt")),
                "88888888-8888-4888-8888-888888888888", 128);
            check(store.compatibilityScope(syncConfig) == null, "new installation returns legacy");
            AppFiles.write(new AtomicFile(new File(store.directory, "installation.txt")), installation, 128);
            check(scope.equals(store.compatibilityScope(syncConfig)), "restored installation eligibility");
            RecentLearningStore.Usage bound = RecentLearningStore.usage(context);
            // Usage times are given in seconds and converted to rounded milliseconds for the
            // recency record.
            long wall = Math.round(bound.wallSeconds * 1000.0), up = Math.round(bound.uptime * 1000.0);
            JSONObject recency = new JSONObject().put("version", 1)
                .put("binding", scope).put("successWall", wall).put("successUptime", up)
                .put("successBoot", bound.bootSession);
            syncConfig.put("recencyCompatibilityV1", recency);
            // Adds a freshly generated Ed25519 private key, Base64-encoded, as the device's
            // signing identity.
            syncConfig.getJSONObject("identity").put("signing",
                SyncCrypto.b64(SyncCrypto.generate("Ed25519").getPrivate().getEncoded()));
            // One-element arrays let the lambdas update counters, since captured locals must be
            // effectively final.
            final int[] postCount = {0};
            final int[] saveCount = {0};
            // Counts every post attempt and always fails, so no request leaves the device.
            RecentLearningSync.Transport refuse = (account, body) -> {
                postCount[0]++; throw new IOException("fixture offline");
            };
            RecentLearningSync.Save marker = () -> saveCount[0]++;
            // With a success recorded just now, even an explicit pass must neither post nor save.
            new RecentLearningSync(context, syncConfig, refuse, () -> true, marker).synchronize(true);
            check(postCount[0] == 0 && saveCount[0] == 0, "actual v2 whole lane skips even explicit pass");
            // Moving the last success back 24 hours and changing the boot session makes the full
            // lane due: one post, which fails and propagates, after at least one save.
            recency.put("successWall", wall - 24L * 60 * 60 * 1000).put("successBoot", "fixture-previous-boot");
            boolean retryRejected = false;
            try { new RecentLearningSync(context, syncConfig, refuse, () -> true, marker).synchronize(true); }
            catch (IOException expectedFailure) { retryRejected = true; }
            check(retryRejected && postCount[0] == 1 && saveCount[0] > 0, "actual v2 full lane due daily");
            // The failed attempt must leave successWall at its rewound value.
            check(recency.getLong("successWall") == wall - 24L * 60 * 60 * 1000,
                "failed daily attempt does not advance repair");
            // A new instance right after the failure must not throw and must not post again,
            // honouring the failure backoff saved by the previous run.
            try { new RecentLearningSync(context, syncConfig, refuse, () -> true, marker).synchronize(true); }
            catch (IOException failure) { throw new IOException("cloud fixture: persisted failure backoff", failure); }
            check(postCount[0] == 1, "actual v2 restart respects 30 second failure backoff");
            // Disabling must at once null the scope, invalidate the persisted rank and durably set
            // the revoke-pending flag.
            CloudLearningStore.requestDisable(context);
            check(store.compatibilityScope(syncConfig) == null, "disable restores legacy immediately");
            check(!persisted.valid(context) && context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE)
                .getBoolean("cloud-learning-revoke-pending", false), "disable immediate + durable revoke");
            // checks is the only computed value; every other field is a constant reported on
            // success.
            return new JSONObject().put("checks", checks).put("serverFixtureSHA", true)
                .put("actualAtomicFile", true).put("ownProducerOnly", true)
                .put("noDoubleWeight", true).put("op7Recovery", true)
                .put("tombstoneOrderIndependent", true).put("networkCalls", 0)
                .put("userFilesRead", false);
        } finally {
            // Runs on success and on failure, deleting only the preference files this run opened
            // and then the scratch directory.
            for (String name : names) source.deleteSharedPreferences(name);
            remove(root);
            // Confirms the directory is gone, turning partial deletion into an error.
            if (root.exists()) throw new IOException("fixture cleanup");
        }
    }
    /**
     * Deletes depth-first so each directory is empty before its own delete.
     */
    private static void remove(File file) throws IOException {
        if (file.isDirectory()) {
            // listFiles returns null when the directory cannot be listed, which is reported rather
            // than skipped.
            File[] children = file.listFiles(); if (children == null) throw new IOException("fixture list");
            for (File child : children) remove(child);
        }
        // Files that already vanished are accepted; only a failed delete of an existing file
        // throws.
        if (file.exists() && !file.delete()) throw new IOException("fixture cleanup");
    }
}
