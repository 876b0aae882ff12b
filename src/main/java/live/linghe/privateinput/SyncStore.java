/*
 * Keeps SyncClient's state object in one file, Sync/state-v1.enc under the files directory, sealed
 * with AES-GCM under a key that the Android keystore holds under the store's alias. A missing file
 * loads as a fresh state with an empty outbox, inbox and replay ledger. resetForDeparture deletes
 * both the file and the key, so nothing of the old group can be read afterwards.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds one JSON state object encrypted on disk and returns it on demand. load, save and
 * resetForDeparture each hold this object's monitor and the state.lock file lock from
 * AppFiles.locked for their whole body, so a read never sees a half-written file. The keystore key
 * is created lazily on the first call to key(). The stored file is a small JSON wrapper whose
 * base64 iv and data fields carry the GCM nonce and ciphertext.
 */
final class SyncStore {
    /**
     * Size cap of 8 MiB, used for the file read, the decrypted JSON parse and the write.
     */
    private static final int MAX = 8 * 1024 * 1024;
    private final File directory;
    private final String alias;

    SyncStore(Context context) { this(context, "linghe-sync-state"); }

    SyncStore(Context context, String alias) {
        this.directory = new File(context.getApplicationContext().getFilesDir(), "Sync");
        this.alias = alias;
    }

    private AtomicFile file() { return new AtomicFile(new File(directory, "state-v1.enc")); }

    /**
     * Returns the existing key under the alias, or generates a 256-bit AES key limited to GCM
     * without padding. If the file survives but the key is gone, a new key is made and the later
     * doFinal throws on the tag check.
     */
    private SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (keys.containsAlias(alias)) return (SecretKey) keys.getKey(alias, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    synchronized JSONObject load() throws Exception {
        return AppFiles.locked(directory, "state.lock", () -> {
            String text = AppFiles.readOptional(file(), MAX);
            if (text == null) {
                return new JSONObject().put("version", 1).put("sequence", 0)
                        .put("outbox", new JSONArray()).put("inbox", new JSONArray())
                        .put("ledger", new JSONObject());
            }
            JSONObject sealed = new JSONObject(text);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, SyncCrypto.data(sealed, "iv")));
            // The alias is bound as associated data on both save and load, so a file sealed under
            // one alias fails authentication under another.
            cipher.updateAAD(SyncCrypto.bytes(alias));
            return LosslessJson.object(SyncCrypto.utf8(cipher.doFinal(SyncCrypto.data(sealed, "data"))), MAX);
        });
    }

    synchronized void save(JSONObject state) throws Exception {
        AppFiles.locked(directory, "state.lock", () -> {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher chooses a fresh one, which getIV reads back for
            // storage.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            cipher.updateAAD(SyncCrypto.bytes(alias));
            // Encrypts the canonical JSON text rather than toString, keeping the saved form
            // lossless for LosslessJson to parse back.
            byte[] data = cipher.doFinal(SyncCrypto.bytes(LosslessJson.canonical(state)));
            AppFiles.write(file(), new JSONObject().put("iv", SyncCrypto.b64(cipher.getIV()))
                    .put("data", SyncCrypto.b64(data)).toString(), MAX);
            return null;
        });
    }

    synchronized void resetForDeparture() throws Exception {
        AppFiles.locked(directory, "state.lock", () -> {
            file().delete();
            KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
            keys.load(null);
            if (keys.containsAlias(alias)) keys.deleteEntry(alias);
            return null;
        });
    }
}
