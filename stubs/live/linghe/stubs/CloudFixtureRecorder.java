/*
 * Part of the sync service stand-in (stubs/): records the cloud learning fixture that
 * CloudLearningDiagnostics checks (src/main/assets/cloud-component-fixture-v1.json) from the
 * stand-in's real replies: one producer publishes its first records, the model is pulled, one row
 * changes and is published again, the model is pulled again, and the component is recovered.
 * Run with the README's Maven line and the asset's path as the argument.
 */
package live.linghe.stubs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

import live.linghe.privateinput.CloudLearningServerMath;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CloudFixtureRecorder {
    static final String PRODUCER = "5D0A1C2E-7B41-4F3A-9C6E-2B8D4F1A6E30";
    static final String GROUP = "8E2B7C14-3A5F-4D9E-B1C7-6F0A2D8E4B91";
    static final String INSTALLATION = "C3F19A7D-2E84-4B6C-8D05-7A1E9F3B2C64";
    static final String DEVICE = "A7E4D2B9-1C63-4F8A-B5E0-9D2C7F41A863";

    private static JSONObject row(String reading, String text, long count) throws Exception {
        return new JSONObject().put("reading", reading).put("text", text).put("generation", 0).put("deleted", false)
                .put("counts", new JSONObject().put(PRODUCER, count)).put("pinned", false)
                .put("pinVersion", new JSONObject().put("sequence", 0).put("device", ""));
    }

    private static JSONObject publication(String mode, JSONArray records) throws Exception {
        return new JSONObject().put("generation", 1).put("consent_version", 1).put("installation_id", INSTALLATION)
                .put("producer_id", PRODUCER).put("publication_id", UUID.randomUUID().toString().toUpperCase())
                .put("history_mode", mode).put("records", records);
    }

    /** The reply as the server sends it. */
    private static JSONObject reply(CloudLearningService service, int operation, JSONObject body) throws Exception {
        return new JSONObject().put("version", 1).put("operation", operation).put("result", service.call(DEVICE, operation, body));
    }

    public static void main(String[] arguments) throws Exception {
        CloudLearningService service = new CloudLearningService();
        service.call(DEVICE, 2, new JSONObject().put("expected_version", 0).put("enabled", true));
        service.call(DEVICE, 3, new JSONObject().put("expected_version", 0).put("enabled", true).put("installation_id", INSTALLATION));
        JSONArray initial = new JSONArray().put(row("hao", "好", 300)).put(row("ni hao", "你好", 40)).put(row("taobao", "淘宝", 12));
        JSONArray merged = new JSONArray().put(row("hao", "好", 301)).put(row("ni hao", "你好", 40)).put(row("taobao", "淘宝", 12));
        JSONObject fixture = new JSONObject().put("producer", PRODUCER).put("group", GROUP).put("installation", INSTALLATION)
                .put("device", DEVICE).put("records_initial", initial).put("merged_records", merged);
        fixture.put("receipt_initial", reply(service, 6, publication("historical_undated", initial)));
        fixture.put("pull_initial", reply(service, 5, new JSONObject().put("generation", 1).put("from_version", 0).put("limit", 8)));
        fixture.put("receipt_incremental", reply(service, 6, publication("incremental", new JSONArray().put(merged.get(0)))));
        fixture.put("pull_incremental", reply(service, 5, new JSONObject().put("generation", 1).put("from_version", 1).put("limit", 8)));
        fixture.put("bootstrap", reply(service, 7, new JSONObject().put("generation", 1).put("consent_version", 1)
                .put("installation_id", INSTALLATION).put("producer_id", PRODUCER)));
        Files.write(Paths.get(arguments[0]), (CloudLearningServerMath.canonical(fixture) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private CloudFixtureRecorder() { }
}
