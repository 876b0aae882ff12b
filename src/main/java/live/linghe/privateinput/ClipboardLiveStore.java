/*
 * The live clipboard channel's local state in one file: the credential issued by
 * ClipboardLiveAuthority, the outbox of sealed texts, the inbox of received ones, the list of texts
 * already accepted by the server (compatibility), per-event receipts and the server cursor. change
 * reads, edits and writes the state under one lock, so passes never interleave; snapshot returns a
 * copy. A credential is authorized only while its delegate certificate lives and the consent and
 * privacy generations it was issued under are still the current ones.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AtomicFile;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClipboardLiveStore {
    interface Change { Object run(JSONObject state) throws Exception; }

    private static final String NAME = "clipboard-live-v1.json";
    private static final int MAX = 2 * 1024 * 1024;
    private final Context context;
    private final File directory;

    ClipboardLiveStore(Context context) {
        this.context = context.getApplicationContext();
        this.directory = this.context.getFilesDir();
    }

    private static JSONObject empty(JSONObject state) throws Exception {
        return state.put("outbox", new JSONArray()).put("inbox", new JSONArray())
                .put("compatibility", new JSONArray()).put("receipts", new JSONObject())
                .put("cursor", 0).put("initialized", false);
    }

    private JSONObject read() throws Exception {
        String text = AppFiles.readOptional(new AtomicFile(new File(directory, NAME)), MAX);
        return text == null ? empty(new JSONObject().put("version", 1).put("available", false)
                .put("unsupported", false)) : LosslessJson.object(text, MAX);
    }

    Object change(Change change) throws Exception {
        return AppFiles.locked(directory, NAME + ".lock", () -> {
            JSONObject state = read();
            Object result = change.run(state);
            AppFiles.write(new AtomicFile(new File(directory, NAME)), LosslessJson.canonical(state), MAX);
            return result;
        });
    }

    JSONObject snapshot() throws Exception {
        return AppFiles.locked(directory, NAME + ".lock", this::read);
    }

    boolean available() throws Exception {
        JSONObject state = snapshot();
        return state.optBoolean("available") && !state.optBoolean("unsupported")
                && authorized(state.optJSONObject("credential"));
    }

    /** The unexpired received texts, while the credential is still authorized. */
    JSONArray inbox() throws Exception {
        JSONObject state = snapshot();
        JSONArray visible = new JSONArray();
        if (!authorized(state.optJSONObject("credential"))) return visible;
        ClipboardLiveStore.retireExpired(state, System.currentTimeMillis() / 1000);
        return state.getJSONArray("inbox");
    }

    boolean authorized(JSONObject credential) throws Exception {
        if (credential == null || !credential.has("delegate") || !credential.has("keys")) return false;
        SharedPreferences consent = context.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
        return credential.getJSONObject("delegate").getJSONObject("certificate").getLong("expiresAt")
                > System.currentTimeMillis() / 1000
                && credential.getLong("consent") == consent.getLong("generation", 0)
                && credential.getLong("automatic") == consent.getLong("automatic-clipboard-generation", 0)
                && credential.getString("privacy").equals(PersonalReset.generation(context));
    }

    /** A new credential starts a fresh channel: nothing of an older one is kept. */
    void provision(JSONObject credential) throws Exception {
        change(state -> {
            if (!sameCredential(credential, state.optJSONObject("credential"))) empty(state);
            return state.put("credential", credential).put("available", true).put("unsupported", false);
        });
    }

    void clearCredential() throws Exception {
        change(state -> {
            state.remove("credential");
            return empty(state).put("available", false);
        });
    }

    static boolean sameCredential(JSONObject first, JSONObject second) throws Exception {
        return first != null && second != null
                && SyncCrypto.id(first.getString("grant")).equals(SyncCrypto.id(second.getString("grant")));
    }

    /** Drops outbox, inbox and compatibility entries whose expiry is at or before now. */
    static void retireExpired(JSONObject state, long now) throws Exception {
        for (String list : new String[]{"outbox", "inbox", "compatibility"}) {
            JSONArray entries = state.getJSONArray(list);
            for (int index = entries.length() - 1; index >= 0; index--) {
                JSONObject entry = entries.getJSONObject(index);
                JSONObject timed = entry.has("wire") ? entry.getJSONObject("wire") : entry;
                if (timed.getLong("expiresAt") <= now) entries.remove(index);
            }
        }
    }

    static void resetForDeparture(Context context) throws Exception {
        File directory = context.getFilesDir();
        AppFiles.locked(directory, NAME + ".lock", () -> {
            for (String suffix : new String[]{"", ".bak", ".new"}) new File(directory, NAME + suffix).delete();
            return null;
        });
    }
}
