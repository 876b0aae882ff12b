/*
 * The activity archive: with the user's consent (off by default) it keeps, for the source apps the
 * user chose, what was committed there through the keyboard, with its source context
 * (ActivitySourceContext), in one file under the files directory. Only editors that
 * ActivityArchiveRules.safeInput admits are recorded, never while a personal reset pauses the
 * archive, and never text that the clipboard bridge itself put on the clipboard. On the app's sync
 * passes, records not yet uploaded go to the paired group in signed envelopes. One instance serves
 * the process.
 */
package live.linghe.privateinput;

import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.InputType;
import android.util.AtomicFile;
import android.view.inputmethod.EditorInfo;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ActivityArchiveManager {
    /** What the keyboard knows of the editor that text was committed to. */
    interface InputProvider {
        String sourceApp();
        int inputType();
        int imeOptions();
        /** The keyboard layout in use: "pinyin", "nine" or "english". */
        String layout();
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

    /** The source apps whose text is archived. */
    Set<String> sources() { return Collections.unmodifiableSet(new HashSet<>(prefs.getStringSet("sources", Collections.emptySet()))); }

    void source(String app, boolean chosen) {
        Set<String> next = new HashSet<>(sources());
        if (chosen) next.add(app); else next.remove(app);
        prefs.edit().putStringSet("sources", next).commit();
    }

    void pauseForDeparture() { prefs.edit().putBoolean("paused", true).commit(); }

    /** Remembers the last texts the clipboard bridge set, so pasting them is not archived as typing. */
    synchronized void ownClipboard(ClipData copy, String event) {
        if (copy.getItemCount() == 0 || copy.getItemAt(0).getText() == null) return;
        ownClipboard.addLast(copy.getItemAt(0).getText().toString());
        while (ownClipboard.size() > 8) ownClipboard.removeFirst();
    }

    private AtomicFile file() { return new AtomicFile(new File(context.getFilesDir(), FILE)); }

    JSONArray entries() throws Exception {
        return AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> stored());
    }

    /** Returns whether text was recorded; component is what captured it ("keyboard" or "clipboard"). */
    boolean record(InputProvider provider, String text, String component) throws Exception {
        synchronized (this) {
            if (!enabled() || appInForeground() || text.isEmpty() || ownClipboard.contains(text)
                    || !sources().contains(provider.sourceApp())
                    || !ActivityArchiveRules.safeInput(provider.inputType(), provider.imeOptions(), true)
                    || ActivityArchiveRules.utf8Length(text) < 0) return false;
        }
        PackageInfo version = version();
        JSONObject source = new JSONObject(ActivitySourceContext.fields("android", provider.sourceApp(), label(provider.sourceApp()),
                version.versionName, String.valueOf(version.getLongVersionCode()), fieldType(provider.inputType()),
                returnKey(provider.imeOptions()), provider.layout(), component));
        return AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> {
            JSONArray entries = stored();
            entries.put(new JSONObject().put("app", provider.sourceApp()).put("text", text)
                    .put("at", System.currentTimeMillis()).put(ActivitySourceContext.KEY, source).put("uploaded", false));
            while (entries.length() > MAX_ENTRIES) entries.remove(0);
            save(entries);
            return true;
        });
    }

    private JSONArray stored() throws Exception {
        String stored = AppFiles.readOptional(file(), MAX);
        return stored == null ? new JSONArray() : LosslessJson.object(stored, MAX).getJSONArray("entries");
    }

    private void save(JSONArray entries) throws Exception {
        AppFiles.write(file(), new JSONObject().put("version", 1).put("entries", entries).toString(), MAX);
    }

    private String label(String app) {
        try {
            PackageManager packages = context.getPackageManager();
            return String.valueOf(packages.getApplicationLabel(packages.getApplicationInfo(app, 0)));
        } catch (Exception unknown) {
            return null;
        }
    }

    private PackageInfo version() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException impossible) {
            return new PackageInfo();
        }
    }

    private static String fieldType(int inputType) {
        switch (inputType & InputType.TYPE_MASK_CLASS) {
            case InputType.TYPE_CLASS_TEXT: return (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0 ? "text_multiline" : "text";
            case InputType.TYPE_CLASS_NUMBER: return "number";
            case InputType.TYPE_CLASS_PHONE: return "phone";
            case InputType.TYPE_CLASS_DATETIME: return "datetime";
            default: return null;
        }
    }

    private static String returnKey(int imeOptions) {
        switch (imeOptions & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO: return "go";
            case EditorInfo.IME_ACTION_SEARCH: return "search";
            case EditorInfo.IME_ACTION_SEND: return "send";
            case EditorInfo.IME_ACTION_NEXT: return "next";
            case EditorInfo.IME_ACTION_DONE: return "done";
            default: return "enter";
        }
    }

    /**
     * One upload on a sync pass: with consent and a paired group, the records not yet uploaded go to
     * the group (gzipped when the server takes it), and are marked uploaded once it accepts them.
     */
    void upload(SyncClient client) throws Exception {
        if (!enabled() || !client.connected()) return;
        JSONArray records = new JSONArray();
        Set<String> sent = new HashSet<>();
        AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> {
            JSONArray entries = stored();
            int size = 0;
            for (int index = 0; index < entries.length() && size < 256 * 1024; index++) {
                JSONObject entry = entries.getJSONObject(index);
                if (entry.optBoolean("uploaded", true)) continue;
                JSONObject record = new JSONObject().put("text", entry.getString("text")).put("at", entry.getLong("at"))
                        .put(ActivitySourceContext.KEY, entry.getJSONObject(ActivitySourceContext.KEY));
                records.put(record);
                sent.add(entry.getLong("at") + "\n" + entry.getString("text"));
                size += record.toString().length() * 3;
            }
            return null;
        });
        if (records.length() == 0) return;
        boolean gzip = client.activity(1, new JSONObject(), false).optBoolean("acceptGzip");
        if (!client.activity(2, new JSONObject().put("records", records), gzip).optBoolean("accepted")) return;
        AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> {
            JSONArray entries = stored();
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                if (sent.contains(entry.getLong("at") + "\n" + entry.getString("text"))) entry.put("uploaded", true);
            }
            save(entries);
            return null;
        });
    }

    void clear() throws Exception {
        AppFiles.locked(context.getFilesDir(), FILE + ".lock", () -> {
            for (String suffix : new String[]{"", ".bak", ".new"}) new File(context.getFilesDir(), FILE + suffix).delete();
            return null;
        });
    }
}
