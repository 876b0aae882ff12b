/*
 * The activity archive: with the user's consent (off by default) it keeps, per source app, what was
 * committed there through the keyboard, in one file under the files directory. Only editors that
 * ActivityArchiveRules.safeInput admits are recorded, never while a personal reset pauses the
 * archive, and never text that the clipboard bridge itself put on the clipboard. One instance
 * serves the process.
 */
package live.linghe.privateinput;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;
import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActivityArchiveManager {
    /** What the keyboard knows of the editor that text was committed to. */
    interface InputProvider {
        String sourceApp();
        int inputType();
        int imeOptions();
    }

    private static final String FILE = "activity-archive-v1.json";
    private static final int MAX = 4 * 1024 * 1024;
    private static final int MAX_ENTRIES = 2000;
    private static ActivityArchiveManager instance;
    private final Context context;
    private final SharedPreferences prefs;
    private final ArrayDeque<String> ownClipboard = new ArrayDeque<>();
    private int foreground;

    static synchronized ActivityArchiveManager get(Context context) {
        if (instance == null) instance = new ActivityArchiveManager(context.getApplicationContext());
        return instance;
    }

    private ActivityArchiveManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("activity-archive", Context.MODE_PRIVATE);
    }

    boolean enabled() { return prefs.getBoolean("enabled", false) && !prefs.getBoolean("paused", false); }

    /** Consent given again after a personal reset lifts the pause. */
    void setEnabled(boolean value) {
        prefs.edit().putBoolean("enabled", value).putBoolean("paused", false).commit();
    }

    synchronized void foreground(boolean value) { foreground = Math.max(0, foreground + (value ? 1 : -1)); }

    /** The app's own screens are in front: nothing typed there is recorded. */
    synchronized boolean appInForeground() { return foreground > 0; }

    void pauseForDeparture() { prefs.edit().putBoolean("paused", true).commit(); }

    /** Remembers the last texts the clipboard bridge set, so pasting them is not archived as typing. */
    synchronized void ownClipboard(ClipData copy, String event) {
        if (copy.getItemCount() == 0 || copy.getItemAt(0).getText() == null) return;
        ownClipboard.addLast(copy.getItemAt(0).getText().toString());
        while (ownClipboard.size() > 8) ownClipboard.removeFirst();
    }

    private AtomicFile file() { return new AtomicFile(new File(context.getFilesDir(), FILE)); }

    JSONArray entries() throws Exception {
        return AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> {
            String text = AppFiles.readOptional(file(), MAX);
            return text == null ? new JSONArray() : LosslessJson.object(text, MAX).getJSONArray("entries");
        });
    }

    /** Returns whether text was recorded. */
    boolean record(InputProvider provider, String text) throws Exception {
        synchronized (this) {
            if (!enabled() || appInForeground() || text.isEmpty() || ownClipboard.contains(text)
                    || !ActivityArchiveRules.safeInput(provider.inputType(), provider.imeOptions(), true)
                    || ActivityArchiveRules.utf8Length(text) < 0) return false;
        }
        return AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> {
            String stored = AppFiles.readOptional(file(), MAX);
            JSONArray entries = stored == null ? new JSONArray() : LosslessJson.object(stored, MAX).getJSONArray("entries");
            entries.put(new JSONObject().put("app", provider.sourceApp()).put("text", text)
                    .put("at", System.currentTimeMillis()));
            while (entries.length() > MAX_ENTRIES) entries.remove(0);
            AppFiles.write(file(), new JSONObject().put("version", 1).put("entries", entries).toString(), MAX);
            return true;
        });
    }

    void clear() throws Exception {
        AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> {
            for (String suffix : new String[]{"", ".bak", ".new"}) new File(context.getFilesDir(), FILE + suffix).delete();
            return null;
        });
    }
}
