/*
 * Coordinates a crash-tolerant checkpoint of learned input data between a persisted checkpoint
 * file, a native engine, a shared snapshot file and a personal lexicon. `checkpoint` exports the
 * engine's words, then `prepare` merges every source under the coordination lock and writes an
 * intent stamped with a random nonce and the current epoch. `tryNativeLease` takes a non-blocking
 * lock and confirms nothing changed since then; `NativeLease.start` writes the started marker;
 * `applyNative` drives the engine; `finish` commits the result and removes the marker files. While
 * the started or old pending file exists, the editing methods refuse to run, and nearly every step
 * first calls `allowed` so that a personal-data reset aborts the work.
 */
package live.linghe.privateinput;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class LearningCoordinator {
    /**
     * File names for the committed-state fingerprint, the prepared intent and the started marker
     * that ties a native batch to one intent.
     */
    static final String REVISION = "learning-checkpoint-revision-v2";
    static final String PREPARED = "learning-import-prepared-v2";
    static final String STARTED = "learning-native-started-v2";

    private final File directory;
    private final String epoch;
    private final LearningSnapshotFile shared;
    private final PersonalLexicon personal;
    private final StepObserver observer;
    private final AtomicFile stateFile;
    private final AtomicFile pending;
    private final AtomicFile prepared;
    private final AtomicFile started;
    private final AtomicFile revision;
    private final AtomicFile replicaFile;
    /**
     * 0 when the last attempt was not refused, 1 when the lock overlaps one held in this JVM, 2
     * when `tryLock` returned null because another process holds it, 3 when the committed revision
     * moved since `prepare`, and 4 on an exception.
     */
    private volatile int nativeLeaseReason;
    /**
     * The text of the last model export, set by `finish`, `entries`, `forget`, `selectedAgain` and
     * `manage`.
     */
    private volatile String completedArchive;

    int nativeLeaseReason() { return nativeLeaseReason; }
    String completedArchive() { return completedArchive; }

    LearningCoordinator(File directory, File shared) throws Exception {
        this(directory, shared, step -> { });
    }

    LearningCoordinator(File directory, File shared, StepObserver observer) throws Exception {
        this.directory = directory;
        // Captured once; `allowed` compares every later generation read against it, so a reset
        // after construction makes each guarded step throw.
        epoch = PersonalReset.fileGeneration(directory);
        this.shared = new LearningSnapshotFile(shared);
        personal = new PersonalLexicon(shared);
        this.observer = observer;
        stateFile = new AtomicFile(new File(directory, "learning-checkpoint-v1.json"));
        pending = new AtomicFile(new File(directory, "learning-import-pending-v1.json"));
        this.prepared = new AtomicFile(new File(directory, PREPARED));
        this.started = new AtomicFile(new File(directory, STARTED));
        this.revision = new AtomicFile(new File(directory, REVISION));
        replicaFile = new AtomicFile(new File(directory, "local-replica-id.txt"));
    }

    /**
     * Uses only existence checks. `requiresPrivateRecovery` also reads the pending intent's phase.
     */
    boolean mayRequirePrivateRecovery() { return exists(pending) || exists(started); }
    private static boolean exists(AtomicFile file) {
        // `AtomicFile` keeps a `.bak` copy of the base file while a write is in progress, so a
        // leftover backup also counts as the file being present.
        return file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists();
    }

    /**
     * Returns true for any started marker and for any pending intent not in the completed phase.
     * It also returns true when the pending file cannot be parsed, so unreadable intents are
     * treated as needing recovery.
     */
    boolean requiresPrivateRecovery() {
        if(exists(started)) return true;
        if(!exists(pending)) return false;
        try {
            JSONObject source = legacy();
            return source != null && !"completed".equals(source.getString("phase"));
        } catch(Exception e) {
            return true;
        }
    }

    private void allowed() throws IOException {
        // An epoch of "unavailable" is always rejected, even if the current generation reads the
        // same.
        if("unavailable".equals(epoch) || !epoch.equals(PersonalReset.fileGeneration(directory))) {
            throw new IOException("个人资料已重置");
        }
    }

    /**
     * Produces 64 lowercase hex characters, the form that `stored` checks with its regex.
     */
    private static String hash(String text) throws Exception {
        StringBuilder result = new StringBuilder();
        for(byte value : MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8))) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Builds "v2 <nonce> <epoch>\n" after validating both parts; the literal epoch "initial" skips
     * validation. With 36-character UUIDs the line is 3+36+1+36+1 = 77 bytes, within the 128-byte
     * cap shared by every stamp reader and writer.
     */
    private static String stamp(String nonce, String epoch) throws Exception {
        PersonalLexicon.uuid(nonce);
        if(!"initial".equals(epoch)) PersonalLexicon.uuid(epoch);
        String line = "v2 " + nonce + " " + epoch + "\n";
        if(line.getBytes(StandardCharsets.UTF_8).length > 128) {
            throw new IOException("Invalid native intent stamp");
        }
        return line;
    }

    /**
     * Reads at most 128 bytes one at a time and stops at the first newline. A file with no newline
     * in that span throws. It returns null only when neither the base file nor its backup exists.
     */
    private static String readStamp(AtomicFile file) throws Exception {
        if(!exists(file)) return null;
        if(Files.isSymbolicLink(file.getBaseFile().toPath())) {
            throw new IOException("Invalid intent file");
        }
        try(InputStream input = file.openRead(); ByteArrayOutputStream output =
                new ByteArrayOutputStream()) {
            for(int i = 0; i < 128; i++) {
                int value = input.read();
                if(value < 0) break;
                output.write(value);
                if(value == '\n') {
                    return checkedStamp(new String(
                            output.toByteArray(), StandardCharsets.UTF_8));
                }
            }
            throw new IOException("Native intent stamp missing");
        }
    }

    private static String checkedStamp(String text) throws Exception {
        // `trim` removes the newline before splitting. The limit of -1 keeps empty fields, so a
        // doubled space gives more than three parts. Rebuilding the line with `stamp` and
        // comparing it to the exact text rejects extra whitespace or a missing trailing newline.
        String[] parts = text.trim().split(" ", -1);
        if(parts.length != 3 || !"v2".equals(parts[0])) {
            throw new IOException("Invalid native intent stamp");
        }
        if(!stamp(parts[1], parts[2]).equals(text)) {
            throw new IOException("Invalid native intent stamp");
        }
        return text;
    }

    /**
     * The started file holds nothing but the stamp, so the whole file (at most 128 bytes) must
     * equal a valid stamp.
     */
    private String startedStamp() throws Exception {
        String value = AppFiles.readOptional(started, 128);
        return value == null ? null : checkedStamp(value);
    }

    /**
     * Reads up to 8 MiB of state, or starts empty when the file is absent. The capacity upgrade
     * happens only in memory. The fingerprint hashes the exact text read, or the text "absent\n".
     * A revision that differs, such as a leftover "writing" marker, is rewritten to match.
     */
    private Committed committed() throws Exception {
        allowed();
        String text = AppFiles.readOptional(stateFile, 8388608);
        RimeCheckpoint state = text == null ? new RimeCheckpoint() : RimeCheckpoint.decode(text);
        if(state.model.capacityProfile() != LearningCapacityProfiles.EXPANDED_10000) {
            state.upgradeCapacity(LearningCapacityProfiles.EXPANDED_10000);
        }
        String fingerprint = hash(text == null ? "absent\n" : text);
        String recorded = AppFiles.readOptional(revision, 128);
        if(!fingerprint.equals(recorded)) AppFiles.write(revision, fingerprint, 128);
        return new Committed(state, fingerprint);
    }

    /**
     * Sets the revision to a random "writing" marker before writing the state. After a crash
     * between the writes the revision matches no fingerprint, so `tryNativeLease` refuses an
     * intent prepared earlier. The hash is written only after the state is on disk.
     */
    private void commitState(RimeCheckpoint state) throws Exception {
        String text = state.encode();
        allowed();
        AppFiles.write(revision, "writing " + UUID.randomUUID(), 128);
        allowed();
        AppFiles.write(stateFile, text, 8388608);
        allowed();
        AppFiles.write(revision, hash(text), 128);
    }

    /**
     * Allows 4 KiB more than the 8 MiB state limit for the intent wrapper. Only the "preparing"
     * and "completed" phases are accepted, and the checkpoint is decoded only to prove it is
     * valid.
     */
    private JSONObject legacy() throws Exception {
        String text = AppFiles.readOptional(pending, 8392704);
        if(text == null) return null;
        JSONObject intent = LosslessJson.object(text, 8392704);
        String phase = PersonalLexicon.string(intent, "phase");
        if(!"preparing".equals(phase) && !"completed".equals(phase)) {
            throw new IOException("Invalid old import intent");
        }
        RimeCheckpoint.decode(intent.getJSONObject("checkpoint").toString());
        return intent;
    }

    /**
     * A completed old intent is applied only when no committed state exists yet, and is then
     * deleted and reported as null. A preparing intent is returned for replay.
     */
    private JSONObject cleanCompletedLegacy() throws Exception {
        JSONObject legacy = legacy();
        if(legacy != null && "completed".equals(legacy.getString("phase"))) {
            if(!exists(stateFile)) {
                commitState(RimeCheckpoint.decode(legacy.getJSONObject("checkpoint").toString()));
            }
            pending.delete();
            return null;
        }
        return legacy;
    }

    /**
     * Generated once as an uppercase UUID and reused afterwards. A stored value that fails UUID
     * validation throws instead of being replaced.
     */
    String replica() throws Exception {
        String value = AppFiles.readOptional(replicaFile, 128);
        if(value != null) {
            PersonalLexicon.uuid(value);
            return value;
        }
        value = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
        allowed();
        AppFiles.write(replicaFile, value, 128);
        return value;
    }

    /**
     * Rebuilds the intent for recovery. The prepared file must begin with its own stamp, that
     * stamp must equal the started stamp, and its epoch must be the current one. The JSON after
     * the stamp must be version 2 with 64-hex fingerprints. The result is flagged as recovery and
     * rewrites incoming.tsv.
     */
    private Prepared stored(File cache) throws Exception {
        String text = AppFiles.readOptional(prepared, 8392704);
        String stamp = readStamp(prepared);
        String active = startedStamp();
        if(text == null || stamp == null || !stamp.equals(active) || !text.startsWith(stamp)) {
            throw new IOException("Native intent nonce mismatch");
        }
        if(!stamp.trim().endsWith(" " + epoch)) {
            throw new IOException("Native intent epoch mismatch");
        }
        JSONObject intent = LosslessJson.object(text.substring(stamp.length()),
                8392704);
        if(LosslessJson.unsigned(intent.get("version")).intValueExact() != 2) {
            throw new IOException("Native intent version");
        }
        String committed = PersonalLexicon.string(intent, "committedFingerprint");
        String legacy = intent.optString("legacyHash", null);
        if(!committed.matches("[0-9a-f]{64}") || (legacy != null && !legacy.matches("[0-9a-f]{64}"))) {
            throw new IOException("Invalid intent fingerprint");
        }
        return new Prepared(stamp, committed, legacy, true,
                RimeCheckpoint.decode(intent.getJSONObject("checkpoint").toString()), cache);
    }

    Prepared prepare(File snapshot, File cache) throws Exception {
        // Under the coordination lock, a started marker means an earlier batch must be resumed
        // rather than replaced. Without one, any leftover prepared intent is stale and is
        // discarded.
        Prepared result = AppFiles.locked(directory, "learning-coordination.lock", () -> {
            observer.reached("prepare-locked");
            allowed();
            if(exists(started)) return stored(cache);
            if(exists(prepared)) prepared.delete();
            JSONObject legacy = cleanCompletedLegacy();
            Committed committed = committed();
            RimeCheckpoint state;
            String legacyHash = null;
            // A preparing old intent takes precedence: its checkpoint is replayed unchanged, and
            // the pending file's hash is kept so `finish` deletes it only if it is still the same
            // file.
            if(legacy != null) {
                state = RimeCheckpoint.decode(
                        legacy.getJSONObject("checkpoint").toString());
                legacyHash = hash(AppFiles.readOptional(pending,
                        8392704));
            } else {
                state = committed.state;
                // The engine export (capped at 2 MiB), then the shared remote snapshot, then the
                // personal lexicon are merged into the committed state.
                state.observeExport(AppFiles.read(snapshot,
                        2097152), replica());
                String remote = shared.read();
                if(remote != null) state.mergeRemote(remote);
                // Syncs both ways: the model absorbs the lexicon, then the lexicon absorbs the
                // model's personal items.
                state.model.mergePersonalLexicon(personal.synchronizationSnapshot());
                String items = state.model.personalSnapshot();
                if(items != null) personal.mergeSynchronized(items);
            }
            String stamp = stamp(UUID.randomUUID().toString().toUpperCase(Locale.ROOT), epoch);
            JSONObject intent = new JSONObject()
                    .put("version", 2)
                    .put("committedFingerprint", committed.fingerprint)
                    .put("checkpoint", LosslessJson.object(state.encode(),
                            8388608));
            if(legacyHash != null) intent.put("legacyHash", legacyHash);
            // Constructing `Prepared` writes incoming.tsv before the intent file itself is
            // written.
            Prepared prepared = new Prepared(stamp, committed.fingerprint, legacyHash,
                    legacy != null, state, cache);
            allowed();
            AppFiles.write(this.prepared, stamp + LosslessJson.canonical(intent),
                    8392704);
            return prepared;
        });
        // Reported after the lock is released.
        observer.reached("prepared");
        return result;
    }

    /**
     * Returns null with a reason code instead of waiting when the lock is busy or the state moved.
     * A returned lease keeps the file lock held until it is closed.
     */
    NativeLease tryNativeLease(Prepared target) throws Exception {
        nativeLeaseReason = 0;
        File lock = new File(directory, "learning-coordination.lock");
        if(Files.isSymbolicLink(lock.toPath())) {
            throw new IOException("Invalid coordination lock");
        }
        RandomAccessFile file = new RandomAccessFile(lock, "rw");
        FileLock handle = null;
        try {
            handle = file.getChannel().tryLock();
        } catch(OverlappingFileLockException busy) {
            nativeLeaseReason = 1;
            file.close();
            return null;
        } catch(Exception failure) {
            nativeLeaseReason = 4;
            if(handle != null && handle.isValid()) handle.release();
            file.close();
            throw failure;
        }
        try {
            if(handle == null) {
                nativeLeaseReason = 2;
                file.close();
                return null;
            }
            allowed();
            // The prepared file must still carry the same nonce, so a concurrent `prepare` or
            // `cancel` invalidates this target.
            if(!target.stamp.equals(readStamp(prepared))) {
                throw new IOException("Prepared intent changed");
            }
            String active = startedStamp();
            // Once a started marker exists the batch must complete, so the revision comparison
            // applies only before the first start.
            if(active != null && !active.equals(target.stamp)) {
                throw new IOException("Native intent nonce mismatch");
            }
            // A commit by another path since `prepare` changes the revision, so the stale intent
            // is refused with reason 3.
            if(active == null && !target.fingerprint.equals(AppFiles.readOptional(revision, 128))) {
                nativeLeaseReason = 3;
                handle.release();
                file.close();
                return null;
            }
            return new NativeLease(file, handle, target);
        } catch(Exception failure) {
            nativeLeaseReason = 4;
            if(handle != null && handle.isValid()) handle.release();
            file.close();
            throw failure;
        }
    }

    void applyNative(Prepared target, Engine engine) throws Exception {
        // Both stamps must match, which holds only after `NativeLease.start`. Any negative engine
        // result aborts the batch, leaving the marker for recovery.
        if(!target.stamp.equals(startedStamp()) || !target.stamp.equals(readStamp(prepared))) {
            throw new IOException("Native batch has not started");
        }
        // Pending frequency resets are applied before the import, and the generation is rechecked
        // between each engine call.
        for(LearningModel.Entry entry : target.resets) {
            allowed();
            if(engine.reset(entry) < 0) throw new IOException("词频重置未完成");
        }
        allowed();
        if(engine.importFrom(target.importFile) < 0) throw new IOException("词库合并未完成");
        observer.reached("native-imported");
        allowed();
        // actual.tsv records what the engine really holds; `finish` reads it back.
        if(engine.exportTo(target.actualFile) < 0) throw new IOException("词库基线未完成");
    }

    List<LearningModel.Entry> finish(Prepared target, boolean shareSnapshot) throws Exception {
        return AppFiles.locked(directory, "learning-coordination.lock", () -> {
            observer.reached("finish-locked");
            allowed();
            // Rechecks both stamps under the lock, because the lease was released before this
            // call.
            if(!target.stamp.equals(startedStamp()) || !target.stamp.equals(readStamp(prepared))) {
                throw new IOException("Native completion nonce mismatch");
            }
            // The final state comes from the target checkpoint combined with the engine's actual
            // export (capped at 2 MiB).
            RimeCheckpoint result = target.target.completeImportAtCurrentCapacity(
                    AppFiles.read(target.actualFile, 2097152), replica());
            String archive = result.model.export();
            new RecentLearningStore(directory).mergeLegacy(archive);
            commitState(result);
            observer.reached(target.recovery ? "recovered-state-saved" : "state-saved");
            // The old pending intent is deleted only if its bytes still hash to the value recorded
            // in `prepare`; otherwise this throws after the state has been committed.
            if(target.legacyHash != null && exists(pending)) {
                String current = hash(AppFiles.readOptional(pending,
                        8392704));
                if(!target.legacyHash.equals(current)) {
                    throw new IOException("Old native intent changed");
                }
                pending.delete();
            }
            // Started is removed before prepared. A crash between the two deletions leaves only a
            // stale prepared file, which `prepare` discards. The reverse order would leave a
            // started marker that `stored` rejects.
            started.delete();
            prepared.delete();
            completedArchive = archive;
            observer.reached("completed");
            // Publishing happens only after both marker files are gone.
            if(shareSnapshot) shared.publish(archive);
            return result.model.entries();
        });
    }

    /**
     * Once started exists the intent is kept for recovery, and an intent replaced by another
     * `prepare` is left alone.
     */
    void cancel(Prepared target) throws Exception {
        AppFiles.locked(directory, "learning-coordination.lock", () -> {
            allowed();
            if(!exists(started) && target.stamp.equals(readStamp(prepared))) prepared.delete();
            return null;
        });
    }

    List<LearningModel.Entry> entries() throws Exception {
        return AppFiles.locked(directory, "learning-coordination.lock", () -> {
            allowed();
            RimeCheckpoint state;
            // During an unfinished batch, the prepared target checkpoint is reported instead of
            // the committed state.
            if(exists(started)) {
                String text = AppFiles.readOptional(prepared,
                        8392704);
                String stamp = readStamp(prepared);
                if(stamp == null || !stamp.equals(startedStamp())) {
                    throw new IOException("Native intent nonce mismatch");
                }
                state = RimeCheckpoint.decode(LosslessJson.object(
                        text.substring(stamp.length()), 8392704)
                        .getJSONObject("checkpoint").toString());
            } else {
                JSONObject legacy = cleanCompletedLegacy();
                if(legacy == null) state = committed().state;
                else state = RimeCheckpoint.decode(
                        legacy.getJSONObject("checkpoint").toString());
            }
            completedArchive = state.model.export();
            return state.model.entries();
        });
    }

    String legacySnapshot() throws Exception {
        return AppFiles.locked(directory, "learning-coordination.lock", () -> {
            // `committed` performs the generation check. This throws while any recovery file
            // remains, even after cleaning a completed old intent.
            cleanCompletedLegacy();
            if(mayRequirePrivateRecovery()) throw new IOException("输入记忆正在恢复");
            return committed().state.model.export();
        });
    }

    void forget(String key, String text,
            java.math.BigInteger generation) throws Exception {
        AppFiles.locked(directory, "learning-coordination.lock", () -> {
            allowed();
            // With a started marker the recovery check throws, so cleanup is skipped.
            if(!exists(started)) cleanCompletedLegacy();
            if(mayRequirePrivateRecovery()) throw new IOException("输入记忆正在恢复");
            RimeCheckpoint state = committed().state;
            state.forget(key, text, generation);
            state.model.claimControl(key, text, replica());
            commitState(state);
            completedArchive = state.model.export();
            // Creates the maintenance marker with one synced byte only if it is absent; it is
            // never cleared here.
            File fence = new File(directory, "learning-maintenance-dirty-v1");
            if(!fence.exists()) {
                try(FileOutputStream output = new FileOutputStream(fence)) {
                    output.write(1);
                    output.getFD().sync();
                }
            }
            return null;
        });
    }

    boolean selectedAgain(String key, String text,
            CloudLearningStore.TermControl control) throws Exception {
        return AppFiles.locked(directory, "learning-coordination.lock", () -> {
            allowed();
            if(!exists(started)) cleanCompletedLegacy();
            if(mayRequirePrivateRecovery()) throw new IOException("输入记忆正在恢复");
            RimeCheckpoint state = committed().state;
            // Returns false without committing or touching the marker when the model reports no
            // change.
            if(!state.model.selectedAgain(key, text, replica(),
                    control.generation, control.deleted)) return false;
            commitState(state);
            completedArchive = state.model.export();
            File fence = new File(directory, "learning-maintenance-dirty-v1");
            if(!fence.exists()) {
                try(FileOutputStream output = new FileOutputStream(fence)) {
                    output.write(1);
                    output.getFD().sync();
                }
            }
            return true;
        });
    }

    void manage(String key, String text, Boolean pinned) throws Exception {
        // Uses generation zero.
        manage(key, text, pinned, java.math.BigInteger.ZERO);
    }

    void manage(String key, String text, Boolean pinned,
            java.math.BigInteger generation) throws Exception {
        AppFiles.locked(directory, "learning-coordination.lock", () -> {
            allowed();
            if(!exists(started)) cleanCompletedLegacy();
            if(mayRequirePrivateRecovery()) throw new IOException("输入记忆正在恢复");
            RimeCheckpoint state = committed().state;
            // A null `pinned` resets the word's frequency instead of changing its pin state.
            if(pinned == null) {
                state.model.resetFrequency(key, text, generation);
                state.model.claimControl(key, text, replica());
            } else {
                state.setPinned(key, text, pinned, replica());
            }
            commitState(state);
            completedArchive = state.model.export();
            File fence = new File(directory, "learning-maintenance-dirty-v1");
            if(!fence.exists()) {
                try(FileOutputStream output = new FileOutputStream(fence)) {
                    output.write(1);
                    output.getFD().sync();
                }
            }
            return null;
        });
    }

    List<LearningModel.Entry> checkpoint(Engine engine, File cache,
            boolean shareSnapshot) throws Exception {
        if(!cache.isDirectory() && !cache.mkdirs()) {
            throw new IOException("无法准备词库快照");
        }
        File snapshot = new File(cache, "observed.tsv");
        // The export must succeed before anything is prepared. A negative result throws with no
        // intent written.
        if(engine.exportTo(snapshot) < 0) throw new IOException("词库导出未完成");
        Prepared target = prepare(snapshot, cache);
        // When the lease is refused this throws and the prepared intent stays; the next `prepare`
        // discards it. Leaving the try block releases the lease's lock before `finish` takes the
        // coordination lock.
        try(NativeLease lease = tryNativeLease(target)) {
            if(lease == null) throw new IOException("Native checkpoint changed");
            lease.start();
            applyNative(target, engine);
        }
        return finish(target, shareSnapshot);
    }

    /**
     * Receives the step names prepare-locked, prepared, native-imported, finish-locked,
     * state-saved or recovered-state-saved, and completed. An exception it throws aborts the
     * current step.
     */
    interface StepObserver { void reached(String step) throws Exception; }
    /**
     * A negative return from any method is treated as failure.
     */
    interface Engine {
        int exportTo(File file) throws Exception;
        int importFrom(File file) throws Exception;
        int reset(LearningModel.Entry entry) throws Exception;
    }

    /**
     * Holds the open lock file and its lock from `tryNativeLease` until closed.
     */
    final class NativeLease implements AutoCloseable {
        private final RandomAccessFile file;
        private final FileLock lock;
        private final Prepared target;

        NativeLease(RandomAccessFile file, FileLock lock, Prepared target) {
            this.file = file;
            this.lock = lock;
            this.target = target;
        }

        /**
         * Writes the started stamp only once. A matching stamp left by an interrupted run is
         * reused, and a different one throws.
         */
        void start() throws Exception {
            allowed();
            String active = startedStamp();
            if(active != null && !active.equals(target.stamp)) {
                throw new IOException("Native intent changed");
            }
            if(active == null) AppFiles.write(started, target.stamp, 128);
        }

        /**
         * The file is closed even when releasing the lock throws.
         */
        @Override public void close() throws IOException {
            try { lock.release(); }
            finally { file.close(); }
        }
    }

    /**
     * Pairs the state read with the hash of the exact text it came from, which `prepare` records
     * as the intent's fingerprint.
     */
    private static final class Committed {
        final RimeCheckpoint state;
        final String fingerprint;
        Committed(RimeCheckpoint state, String fingerprint) {
            this.state = state;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * One native batch: its nonce stamp, the fingerprint it expects, an optional old-intent hash,
     * whether it resumes earlier work, and the cache files exchanged with the engine.
     */
    static final class Prepared {
        final String stamp;
        final String fingerprint;
        final String legacyHash;
        final boolean recovery;
        final File importFile;
        final File actualFile;
        final List<LearningModel.Entry> resets;
        private final RimeCheckpoint target;

        Prepared(String stamp, String fingerprint, String legacyHash, boolean recovery,
                RimeCheckpoint target, File cache) throws Exception {
            this.stamp = stamp;
            this.fingerprint = fingerprint;
            this.legacyHash = legacyHash;
            this.recovery = recovery;
            this.target = target;
            importFile = new File(cache, "incoming.tsv");
            actualFile = new File(cache, "actual.tsv");
            // A copy of the pending resets taken when the batch is built, so later changes to the
            // checkpoint do not alter this list.
            resets = Collections.unmodifiableList(new ArrayList<>(target.pendingResets()));
            if(!cache.isDirectory() && !cache.mkdirs()) {
                throw new IOException("无法准备词库快照");
            }
            // incoming.tsv is rewritten every time a `Prepared` is built, including on recovery.
            Files.write(importFile.toPath(), target.engineImport().getBytes(StandardCharsets.UTF_8));
        }
    }
}
