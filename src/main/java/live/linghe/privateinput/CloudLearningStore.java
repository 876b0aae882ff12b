/*
 * Keeps the cloud-learning state file, a per-installation identifier and a published rank bundle
 * under a shared directory, with consent flags in the "sync-consent" preferences. Every file
 * access takes the same "state.lock" and first calls allowed, so a store built before a personal
 * reset refuses to read or write afterwards. publishRank writes a checksummed bundle and then
 * marks the rank valid. compatibilityScope reads that bundle back and returns a scope hash only
 * when the consent flags, checksum, membership, expiry, installation and owner all agree;
 * otherwise it returns null. termControl reports the newest generation and deletion mark for one
 * term.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class CloudLearningStore {
  /**
   * Size cap of 12 MiB, applied both when reading and when writing the state file.
   */
  static final int MAX = 12 * 1024 * 1024;
  static final String ENABLED = "cloud-learning-enabled";
  static final String RANK = "cloud-learning-rank-authorized";
  /**
   * Set true only by publishRank, after the bundle write succeeds; cleared by invalidateRank and
   * requestDisable.
   */
  static final String VALID = "cloud-learning-rank-valid";
  static final String REVOKE = "cloud-learning-revoke-pending";
  final Context context;
  /**
   * Reset generation captured once at construction. allowed compares against it, and it is also
   * embedded in the bundle and in the owner hash.
   */
  private final String privacy;
  final File directory;
  private final AtomicFile file;
  CloudLearningStore(Context context) {
    this.context = context;
    privacy = PersonalReset.generation(context);
    directory = new File(new File(context.getFilesDir(), "Shared"), "CloudLearning");
    file = new AtomicFile(new File(directory, "state-v1.json"));
  }

  /**
   * Revoke-pending becomes true if enabled, valid or revoke-pending was already set, and it stays
   * set once raised. Rank-authorized alone does not raise it. commit writes synchronously, so
   * listeners notified afterwards read the new values.
   */
  static void requestDisable(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
    boolean revoke = preferences.getBoolean(ENABLED, false) || preferences.getBoolean(VALID, false)
        || preferences.getBoolean(REVOKE, false);
    preferences.edit().putBoolean(ENABLED, false).putBoolean(RANK, false).putBoolean(VALID, false)
        .putBoolean(REVOKE, revoke).commit();
    PersonalChangeSignal.notifyChanged(context);
  }

  /**
   * Throws IOException once the reset generation differs from the snapshot, which aborts the
   * locked operation before any file is touched.
   */
  private void allowed() throws IOException {
    if (!privacy.equals(PersonalReset.generation(context)))
      throw new IOException("cloud personal epoch changed");
  }

  /**
   * Returns null when the state file does not exist.
   */
  JSONObject read() throws Exception {
    return AppFiles.locked(directory, "state.lock", () -> {
      allowed();
      String text = AppFiles.readOptional(file, MAX);
      return text == null ? null : LosslessJson.object(text, MAX);
    });
  }

  void write(JSONObject value) throws Exception {
    AppFiles.locked(directory, "state.lock", () -> {
      allowed();
      LearningCapacityMetadata.archive(value, 1, 2);
      AppFiles.write(file, CloudLearningCanonical.encode(value), MAX);
      return null;
    });
  }

  BigInteger termGeneration(String namespace, String key) throws Exception {
    return termControl(namespace, key).generation;
  }

  TermControl termControl(String namespace, String key) throws Exception {
    JSONObject value = read();
    // With no state file, the term counts as generation zero and not deleted, and validation is
    // skipped.
    if (value == null) return new TermControl(BigInteger.ZERO, false);
    new CloudLearningState(value).validate(CloudLearningPolicy.get(context));
    return termControl(value, namespace, key);
  }

  /**
   * Checks the entry id in "fences" (fields generation and deleted) and then in "terms" (field
   * term_generation); the higher generation wins. On a tie the deleted marks are ORed; a strictly
   * higher candidate replaces the mark. Example: fence 5 deleted plus term 5 gives (5, true);
   * fence 5 deleted plus term 6 gives (6, false). If either section is missing, getJSONObject
   * throws.
   */
  static TermControl termControl(JSONObject value, String namespace, String key) throws Exception {
    String id = LearningModel.Entry.fresh(namespace, key).id();
    BigInteger generation = BigInteger.ZERO;
    boolean deleted = false;
    for (String section : new String[]{"fences", "terms"}) {
      JSONObject scope = value.getJSONObject(section);
      if (!scope.has(id)) continue;
      JSONObject item = scope.getJSONObject(id);
      BigInteger candidate = LosslessJson.unsigned(item.get(section.equals("fences") ? "generation" : "term_generation"));
      boolean candidateDeleted = section.equals("fences") && item.getBoolean("deleted");
      // Uses >= rather than >, so a fence at generation zero can still set deleted against the
      // starting zero.
      if (candidate.compareTo(generation) >= 0) {
        deleted = candidate.equals(generation) ? (deleted || candidateDeleted) : candidateDeleted;
        generation = candidate;
      }
    }
    return new TermControl(generation, deleted);
  }

  /**
   * Runs under the lock so concurrent callers cannot each create a different identifier. An
   * existing value is normalized through PersonalLexicon.uuid; otherwise an upper-case random UUID
   * is stored and returned.
   */
  String installation() throws Exception {
    return AppFiles.locked(directory, "state.lock", () -> {
      allowed();
      AtomicFile identity = new AtomicFile(new File(directory, "installation.txt"));
      String value = AppFiles.readOptional(identity, 128);
      if (value != null) return PersonalLexicon.uuid(value);
      value = UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
      AppFiles.write(identity, value, 128);
      return value;
    });
  }

  void invalidateRank() {
    context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).edit().putBoolean(VALID, false).commit();
    PersonalChangeSignal.notifyChanged(context);
  }

  /**
   * If cloud learning is disabled or the rank is not authorized, the valid flag is cleared and
   * nothing is written. If the state is not ready, it returns without changing any flag.
   */
  void publishRank(CloudLearningState state, String group, BigInteger epoch, String installation) throws Exception {
    if (!context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).getBoolean(ENABLED, false)
        || !context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).getBoolean(RANK, false)) {
      invalidateRank();
      return;
    }
    if (!state.value.optBoolean("ready")) return;
    // expiresAt is now in epoch seconds plus 604800, which is seven days.
    JSONObject bundle = new JSONObject().put("version", 2)
        .put("capacity_profile", LearningCapacityMetadata.encode(LearningCapacityProfiles.EXPANDED_10000))
        .put("group", PersonalLexicon.uuid(group))
        .put("membershipEpoch", epoch).put("privacy", privacy)
        .put("producer", PersonalLexicon.uuid(installation))
        .put("installation", state.value.getString("installation"))
        .put("expiresAt", System.currentTimeMillis() / 1000L + 604800)
        .put("modelVersion", state.value.get("modelVersion"))
        .put("terms", state.value.getJSONObject("terms"))
        .put("fences", state.value.getJSONObject("fences"))
        .put("represented", new JSONObject().put(PersonalLexicon.uuid(installation),
            state.value.getJSONObject("represented")));
    // The hash covers every field except checksum; compatibilityScope removes checksum before
    // rehashing to match.
    bundle.put("checksum", CloudLearningCanonical.hash(bundle));
    AppFiles.locked(directory, "state.lock", () -> {
      allowed();
      AppFiles.write(new AtomicFile(new File(directory, "rank-v1.json")),
          CloudLearningCanonical.encode(bundle), 8 * 1024 * 1024);
      return null;
    });
    // Reached only if the locked write did not throw, so the valid flag never outlives a failed
    // write.
    context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).edit().putBoolean(VALID, true).commit();
    PersonalChangeSignal.notifyChanged(context);
  }

  String compatibilityScope(JSONObject device) throws Exception {
    SharedPreferences consent = context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
    // All four consent flags plus "learning" must allow use, and no revocation may be pending.
    if (!consent.getBoolean(ENABLED, false) || !consent.getBoolean(RANK, false)
        || !consent.getBoolean(VALID, false) || consent.getBoolean(REVOKE, false)
        || !consent.getBoolean("learning", false)) return null;
    String text = AppFiles.locked(directory, "state.lock", () -> {
      allowed();
      return AppFiles.readOptional(new AtomicFile(new File(directory, "rank-v1.json")),
          8 * 1024 * 1024);
    });
    if (text == null) return null;
    JSONObject bundle = LosslessJson.object(text, 8 * 1024 * 1024);
    String checksum = bundle.getString("checksum");
    bundle.remove("checksum");
    if (!CloudLearningCanonical.hash(bundle).equals(checksum)) return null;
    JSONObject membership = device.getJSONObject("membership");
    JSONObject identity = device.getJSONObject("identity");
    String group = SyncCrypto.id(membership.getString("group"));
    BigInteger epoch = SyncCrypto.unsigned(membership, "epoch");
    BigInteger revision = SyncCrypto.unsigned(membership, "revision");
    // Bit 1 of the device's permissions must be set, and the bundle must match this privacy
    // generation, group and membership epoch.
    if ((SyncCrypto.find(membership, identity.getString("device")).getInt("permissions") & 1) == 0
        || !privacy.equals(bundle.getString("privacy")) || !group.equals(SyncCrypto.id(bundle.getString("group")))
        || !epoch.equals(SyncCrypto.unsigned(bundle, "membershipEpoch"))) return null;
    // longValueExact throws if expiresAt exceeds the long range. Example: published at T, read at
    // T+10, remaining is 604790.
    long remaining = LosslessJson.unsigned(bundle.get("expiresAt")).longValueExact()
        - System.currentTimeMillis() / 1000L;
    // Accepts 1 to 604800 seconds remaining, so both an expired bundle and one dated more than
    // seven days ahead are rejected.
    if (remaining <= 0L || remaining > 604800
        || SyncCrypto.unsigned(bundle, "modelVersion").signum() <= 0
        || !installation().equals(PersonalLexicon.uuid(bundle.optString("installation")))) return null;
    JSONObject state = read();
    if (state == null || !bundle.getString("installation").equals(state.getString("installation"))
        || !bundle.getString("producer").equals(state.getString("producer"))) return null;
    // Ties ownership to group, producer, device endpoint and privacy generation; the stored state
    // must carry the same hash.
    String owner = LearningDeltaIndex.hash(group + "/" + PersonalLexicon.uuid(bundle.getString("producer"))
        + "/" + device.getString("endpoint") + "/" + privacy);
    if (!owner.equals(state.getString("owner"))) return null;
    new CloudLearningState(state).validate(CloudLearningPolicy.get(context));
    // The scope hash changes whenever the epoch, the membership revision or the installation
    // changes.
    return LearningDeltaIndex.hash(owner + "/" + epoch + "/" + revision + "/"
        + bundle.getString("installation"));
  }

  /**
   * Reports consent flags and a summary of the state. acceptedComponents is the key count of
   * "accepted", and producerRevision appears only when a receipt object exists.
   */
  JSONObject status() throws Exception {
    JSONObject state = read();
    JSONObject value = new JSONObject()
        .put("enabled", context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).getBoolean(ENABLED, false))
        .put("rankAuthorized", context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).getBoolean(RANK, false))
        .put("rankValid", context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).getBoolean(VALID, false))
        .put("revokePending", context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).getBoolean(REVOKE, false));
    if (state != null) {
      value.put("modelVersion", state.opt("modelVersion")).put("ready", state.optBoolean("ready"))
          .put("shadowVerified", state.optBoolean("shadowVerified"))
          .put("acceptedComponents", state.optJSONObject("accepted") == null ? 0 : state.getJSONObject("accepted").length())
          .put("pending", state.has("pending")).put("baselineComplete", state.optBoolean("baselineComplete"));
      if (state.optJSONObject("receipt") != null)
        value.put("producerRevision", state.getJSONObject("receipt").opt("producer_revision"));
    }
    return value;
  }

  /**
   * Generation and deletion mark for a single term, as merged by termControl.
   */
  static final class TermControl {
    final BigInteger generation;
    final boolean deleted;
    TermControl(BigInteger generation, boolean deleted) {
      this.generation = generation;
      this.deleted = deleted;
    }
  }
}
