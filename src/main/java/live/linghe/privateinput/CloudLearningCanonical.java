/*
 * The canonical text of cloud learning JSON and its checksum: keys sorted, numbers exact, and the
 * checksum the lower-case hex SHA-256 of that text's UTF-8 bytes.
 */
package live.linghe.privateinput;

import java.util.Locale;

import org.json.JSONObject;

final class CloudLearningCanonical {
    static String encode(Object value) throws Exception {
        return LosslessJson.canonical(value);
    }

    static String hash(JSONObject value) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : SyncCrypto.sha(SyncCrypto.bytes(encode(value)))) {
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    private CloudLearningCanonical() { }
}
