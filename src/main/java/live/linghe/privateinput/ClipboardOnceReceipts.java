/*
 * Lets a shared clipboard text be taken once per kind and privacy generation: the first claim
 * creates a receipt file named by the digest of the three, later claims find it. Receipts live
 * under files/ClipboardOnce, which a personal reset deletes.
 */
package live.linghe.privateinput;

import android.content.Context;

import java.io.File;
import java.io.IOException;

final class ClipboardOnceReceipts {
    static synchronized boolean claim(Context context, int kind, String text, String generation)
            throws Exception {
        File directory = new File(context.getFilesDir(), "ClipboardOnce");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("ClipboardOnce");
        String digest = CloudLearningCanonical.hash(new org.json.JSONObject().put("kind", kind)
                .put("text", text).put("generation", generation));
        return new File(directory, digest).createNewFile();
    }

    private ClipboardOnceReceipts() { }
}
