/*
 * Counts the bytes, time and outcome of sync requests per lane: the last path segment of a
 * request, with the rpc operation number when the body names one.
 */
package live.linghe.privateinput;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class SyncTransferMetrics {
    static final class Lane {
        long requests, failures, uploaded, downloaded, millis;
    }

    static final Map<String, Lane> lanes = new HashMap<>();

    static String lane(String path, JSONObject body) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        return body.has("operation") ? name + ":" + body.opt("operation") : name;
    }

    static synchronized void record(String lane, long uploaded, long downloaded, long millis,
                                    boolean success) {
        Lane entry = lanes.computeIfAbsent(lane, key -> new Lane());
        entry.requests++;
        if (!success) entry.failures++;
        entry.uploaded += uploaded;
        entry.downloaded += downloaded;
        entry.millis += millis;
    }

    private SyncTransferMetrics() { }
}
