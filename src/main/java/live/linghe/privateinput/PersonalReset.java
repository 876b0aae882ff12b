/*
 * Erases the user's personal data and records each erase as a new generation. request first
 * commits a fresh random generation, the reason and a pending flag to the "privacy-reset"
 * preferences. It then pauses the archive manager, raises the sync-consent generation, turns off
 * learning and clipboard consent and writes the generation token to disk. After that it runs apply
 * itself, or hands off to a registered keyboard handler and waits for it. apply deletes data only
 * while pending is set and clears the flag as its last step. If a run is interrupted, a later
 * apply call repeats the whole erase.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.UUID;

final class PersonalReset {
    /**
     * The implementation must count down the latch when it finishes and may store a failure in
     * error[0], which request rethrows.
     */
    interface Handler { void reset(java.util.concurrent.CountDownLatch latch, Exception[] error); }
    /**
     * Volatile so that a handler set on another thread is seen by request; when it is null,
     * request runs apply on its own thread.
     */
    static volatile Handler liveKeyboard;
    /**
     * Returns "initial" until the first request commits a random generation.
     */
    static String generation(Context context) {
        return context.getSharedPreferences("privacy-reset", Context.MODE_PRIVATE)
                .getString("generation", "initial");
    }
    /**
     * Reads the token file in the given directory: "initial" when it is absent, "unavailable" when
     * reading fails, so callers can compare the result with generation(context).
     */
    static String fileGeneration(File files) {
        try {
            File token = new File(files, "privacy-reset-generation-v1.txt");
            return token.isFile()
                    ? new String(java.nio.file.Files.readAllBytes(token.toPath()),
                        java.nio.charset.StandardCharsets.UTF_8) : "initial";
        } catch (Exception unreadable) {
            return "unavailable";
        }
    }

    /**
     * expires is in epoch seconds and 0 means no deadline; with expires 1000, a clock at 1000 s or
     * later counts as expired.
     */
    static boolean expired(Context context) {
        long expires = context.getSharedPreferences("sync-consent",
                Context.MODE_PRIVATE).getLong("expires", 0L);
        return expires > 0L
            && System.currentTimeMillis() / 1000L >= expires;
    }

    /**
     * The pending flag is committed before anything else, so if a later step throws, apply still
     * finds work to do on a later call.
     */
    static void request(Context context, String reason) throws Exception {
        context.getSharedPreferences("privacy-reset", Context.MODE_PRIVATE).edit()
            .putString("generation", UUID.randomUUID().toString())
            .putString("reason", reason)
            .putBoolean("pending", true).commit();
        ActivityArchiveManager.get(context).pauseForDeparture();
        // Adds one to the consent generation (3 becomes 4) and resets expires to 0, so deadline
        // stops firing after this reset.
        context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE).edit()
            .putLong("generation", context.getSharedPreferences("sync-consent",
                    Context.MODE_PRIVATE).getLong("generation", 0L) + 1L)
            .putBoolean("learning", false).putBoolean("clipboard", false)
            .putLong("expires", 0L).commit();
        // Write the new generation token both to the files directory and to Shared.
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(
                new File(context.getFilesDir(),
                        "privacy-reset-generation-v1.txt"))) {
            output.write(generation(context).getBytes(
                    java.nio.charset.StandardCharsets.UTF_8));
            // Forces the token bytes to storage before the next step runs.
            output.getFD().sync();
        }
        File shared = new File(context.getFilesDir(), "Shared");
        shared.mkdirs();
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(
                new File(shared, "privacy-reset-generation-v1.txt"))) {
            output.write(generation(context).getBytes(
                    java.nio.charset.StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // Reads the volatile field once, so the null check and the call use the same handler.
        Handler keyboard = liveKeyboard;
        if (keyboard == null) { apply(context); return; }
        java.util.concurrent.CountDownLatch done =
                new java.util.concurrent.CountDownLatch(1);
        Exception[] failure = new Exception[1];
        keyboard.reset(done, failure);
        // After 10 seconds this throws even though the handler may still be running.
        if (!done.await(10L, java.util.concurrent.TimeUnit.SECONDS))
            throw new java.io.IOException("正在清除个人资料，请稍后重试");
        if (failure[0] != null) throw failure[0];
    }

    /**
     * Uses the same deadline test as expired and, when the deadline has passed, starts a reset
     * with the reason "inactive".
     */
    static void deadline(Context context) throws Exception {
        long expires = context.getSharedPreferences("sync-consent",
                Context.MODE_PRIVATE).getLong("expires", 0L);
        if (expires > 0L && System.currentTimeMillis() / 1000L >= expires)
            request(context, "inactive");
    }

    /**
     * Any exception thrown below leaves pending true, so the next call deletes everything again.
     */
    static void apply(Context context) throws Exception {
        if (!context.getSharedPreferences("privacy-reset", Context.MODE_PRIVATE)
                .getBoolean("pending", false)) return;
        // Every name is resolved in the files directory and removed together with its ".bak" and
        // ".new" variants.
        java.util.ArrayList<String> names = new java.util.ArrayList<>(
            java.util.Arrays.asList("Rime", "Shared", "ClipboardOnce",
            "nine-choice-memory-v1.json", "nine-choice-memory-v2.json",
            "nine-choice-memory-v3.json", "nine-choice-memory-v4.json",
            "learning-checkpoint-v1.json",
            "learning-import-pending-v1.json",
            "learning-import-prepared-v2",
            "learning-native-started-v2",
            "learning-checkpoint-revision-v2",
            "learning-maintenance-dirty-v1",
            "local-replica-id.txt", "delivery-backup"));
        ClipboardLiveStore.resetForDeparture(context);
        RecentLearningStore.clearForDeparture(context.getFilesDir());
        for (String name : names) for (String suffix : new String[]{"", ".bak", ".new"})
            remove(new File(context.getFilesDir(), name + suffix));
        // "Shared" is among the deleted names, so the directory is created again and the current
        // token is rewritten inside it.
        File shared = new File(context.getFilesDir(), "Shared");
        shared.mkdirs();
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(
                new File(shared, "privacy-reset-generation-v1.txt"))) {
            output.write(generation(context).getBytes(
                    java.nio.charset.StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        // The cache directory is removed with all its contents and then recreated empty.
        remove(context.getCacheDir());
        context.getCacheDir().mkdirs();
        SharedPreferences preferences =
                context.getSharedPreferences("keyboard", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // If the personal learning state cannot be cleared, this throws before the symbol keys are
        // removed and before pending is cleared.
        if (!AutoPhrase.clearPersonalState(preferences))
            throw new java.io.IOException("无法清除个人学习状态");
        // Removes every key that starts with "symbol-use-"; the removals take effect on the commit
        // below.
        for (String key : preferences.getAll().keySet())
            if (key.startsWith("symbol-use-")) editor.remove(key);
        editor.commit();
        context.getSharedPreferences("privacy-reset", Context.MODE_PRIVATE)
            .edit().putBoolean("pending", false).commit();
    }

    /**
     * Deletes recursively. A symbolic link is deleted itself and never followed, and a broken link
     * whose target is missing still counts as present. Any deletion that fails throws, which keeps
     * the reset pending.
     */
    private static void remove(File item) throws java.io.IOException {
        if (!item.exists() && !java.nio.file.Files.isSymbolicLink(item.toPath()))
            return;
        if (item.isDirectory()
                && !java.nio.file.Files.isSymbolicLink(item.toPath())) {
            File[] children = item.listFiles();
            if (children == null) throw new java.io.IOException("无法清除个人资料");
            for (File child : children) remove(child);
        }
        if (!item.delete()) throw new java.io.IOException("个人资料清理未完成，将在下次继续");
    }
}
