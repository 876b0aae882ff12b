/*
 * Stand-in for the sync service that SyncClient talks to: a small HTTPS relay on this machine,
 * written from the requests SyncClient makes. It keeps everything in memory: groups and their
 * signed memberships, the wrapped group-key packages for each device, invitation tickets with
 * their six-digit codes, pairing claims and admissions, device status, and the encrypted events
 * that it hands on to every other member until each has acknowledged them, and the activity-archive
 * uploads of members (gzipped or plain). It never sees a key or
 * a plaintext; the clients verify memberships, packages and events themselves.
 *
 * Start it with:  java -cp <test class path> live.linghe.stubs.SyncServer [port] [keystore]
 * (the README gives the Maven line). The build makes target/sync-server.p12, a self-signed
 * certificate for localhost, which the tests trust; the app's endpoint is then https://localhost.
 */
package live.linghe.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves every request through exchange. It gunzips the body when Content-Encoding says gzip,
 * routes it while holding the instance lock, turns a Failure into its status and code, and turns
 * any other exception into 400 bad_request. route handles a few fixed paths and otherwise
 * /v1/groups/{group}/{action}, with ids upper-cased so lookups ignore case. A membership change
 * must carry the next revision. It replaces every wrapped package, marks dropped devices as
 * removed, stores an admission when a session comes with it, and clears events, acknowledgements
 * and recency envelopes. For members, rpc refreshes lastSeen before the operation. Operation 6 is
 * answered before the membership check, and 12 tells a removed device it departed. An event counts
 * as acknowledged by its sender, and poll drops it once expired. Invitation codes are distinct
 * six-digit numbers whose expiry is capped at five minutes.
 */
public final class SyncServer {
    public static final String PASSWORD = "linghe-sync";

    /** An HTTP failure with the short error code that SyncClient reads. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String code) { super(code); this.status = status; }
    }

    static final class Ticket {
        String id, sponsor, code, secretHash;
        JSONObject invitation, claim;
        long expiresAt;
    }

    static final class Device {
        String kind = "";
        int idleDays = 30;
        long lastSeen;
        boolean left;
    }

    static final class Group {
        JSONObject membership;
        final Map<String, JSONObject> packages = new HashMap<>();
        final Map<String, JSONObject> admissions = new HashMap<>();
        final Map<String, Device> devices = new HashMap<>();
        final Map<String, JSONObject> events = new LinkedHashMap<>();
        final Map<String, Set<String>> acknowledged = new HashMap<>();
        final Set<String> removed = new HashSet<>();
        /** Live clipboard items in cursor order (the cursor is the position plus one). */
        final List<JSONObject> live = new ArrayList<>();
        /** Each member's latest recency envelope of learning data, by sender. */
        final Map<String, JSONObject> recency = new HashMap<>();
        /** Activity-archive uploads: sender, whether the body came gzipped, and its records. */
        final List<JSONObject> activity = new ArrayList<>();
        final CloudLearningService cloud = new CloudLearningService();
    }

    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Set<String> revokedDelegates = new HashSet<>();
    private final HttpsServer server;
    /** Whether the request being routed came with Content-Encoding gzip. */
    private boolean zipped;

    public SyncServer(int port, String keystore) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { keys.load(input, PASSWORD.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() { server.stop(0); }

    /** The activity-archive uploads that all groups received, in order. */
    public synchronized List<JSONObject> activityUploads() {
        List<JSONObject> all = new ArrayList<>();
        for (Group group : groups.values()) all.addAll(group.activity);
        return all;
    }

    public static void main(String[] arguments) throws Exception {
        new SyncServer(arguments.length > 0 ? Integer.parseInt(arguments[0]) : 443,
                arguments.length > 1 ? arguments[1] : "target/sync-server.p12");
        System.out.println("sync server stand-in listening on https://localhost");
    }

    private void exchange(HttpExchange http) {
        int status = 200;
        String reply;
        boolean gzip = "gzip".equalsIgnoreCase(http.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStream input = gzip ? new GZIPInputStream(http.getRequestBody()) : http.getRequestBody()) {
            JSONObject body = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                zipped = gzip;
                reply = route(http.getRequestURI().getPath(), body).toString();
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = "{\"error\":\"" + failure.getMessage() + "\"}";
        } catch (Exception error) {
            status = 400;
            reply = "{\"error\":\"bad_request\"}";
        }
        try (OutputStream output = http.getResponseBody()) {
            byte[] data = reply.getBytes(StandardCharsets.UTF_8);
            http.getResponseHeaders().set("Content-Type", "application/json");
            http.sendResponseHeaders(status, data.length);
            output.write(data);
        } catch (Exception ignored) {
            // The client went away.
        }
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    private static String id(String value) { return value.toUpperCase(Locale.ROOT); }

    /** The signed request's body: base64 of canonical JSON, empty for none. */
    private static JSONObject body(JSONObject request) throws Exception {
        byte[] raw = Base64.getDecoder().decode(request.getString("body"));
        return raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
    }

    private static JSONObject accepted() throws Exception { return new JSONObject().put("accepted", true); }

    private JSONObject route(String path, JSONObject body) throws Exception {
        String[] parts = path.split("/");
        if (path.equals("/v1/pairing/claim")) return claim(body);
        if (path.equals("/v1/groups")) return register(body);
        if (path.equals("/clipboard-live/v1/batch")) return live(body);
        if (path.equals("/v1/learning/rpc")) return learning(body);
        if (path.equals("/clipboard-live/v1/revoke")) {
            revokedDelegates.add(id(body.getString("generation")));
            return new JSONObject().put("version", 1).put("revoked", true).put("generation", body.getString("generation"));
        }
        if (parts.length != 5 || !parts[1].equals("v1") || !parts[2].equals("groups")) throw new Failure(404, "not_found");
        Group group = groups.get(id(parts[3]));
        if (group == null) throw new Failure(404, "unknown_group");
        switch (parts[4]) {
            case "rpc": return rpc(group, body);
            case "admission": return change(group, body, body.getString("session"),
                    body.getJSONObject("challenge").getJSONObject("template"));
            case "change": return change(group, body, null, null);
            case "events": return event(group, body);
            case "recency": return recency(group, body);
            case "activity": return activity(group, parts[3], body);
            default: throw new Failure(404, "not_found");
        }
    }

    /** A cloud learning request from a member of its group, answered with the operation's result. */
    private JSONObject learning(JSONObject request) throws Exception {
        Group group = groups.get(id(request.getString("group")));
        String sender = id(request.getString("sender"));
        if (group == null || !members(group).contains(sender)) throw new Failure(403, "not_member");
        int operation = request.getInt("operation");
        return new JSONObject().put("version", 1).put("operation", operation)
                .put("result", group.cloud.call(sender, operation, body(request)));
    }

    /**
     * An activity-archive envelope from a member of the group: operation 1 answers that gzipped
     * bodies are taken, operation 2 keeps the records.
     */
    private JSONObject activity(Group group, String path, JSONObject envelope) throws Exception {
        String sender = id(envelope.getString("sender"));
        if (!id(envelope.getString("group")).equals(id(path)) || !members(group).contains(sender)) throw new Failure(403, "not_member");
        switch (envelope.getInt("operation")) {
            case 1: return accepted().put("acceptGzip", true);
            case 2:
                group.activity.add(new JSONObject().put("sender", sender).put("gzip", zipped)
                        .put("records", body(envelope).getJSONArray("records")));
                return accepted();
            default: throw new Failure(404, "not_found");
        }
    }

    private JSONObject register(JSONObject membership) throws Exception {
        String group = id(membership.getString("group"));
        if (groups.containsKey(group)) throw new Failure(409, "exists");
        Group created = new Group();
        created.membership = membership;
        groups.put(group, created);
        return accepted();
    }

    /** A code, or a ticket with the secret whose hash the sponsor gave, claims one invitation. */
    private JSONObject claim(JSONObject body) throws Exception {
        Ticket ticket = null;
        for (Ticket candidate : tickets.values()) {
            boolean match = body.has("code") ? candidate.code.equals(body.getString("code"))
                    : candidate.secretHash.equals(Base64.getEncoder().encodeToString(MessageDigest
                    .getInstance("SHA-256").digest(Base64.getDecoder().decode(body.getString("secret")))))
                    && id(body.getString("ticket")).equals(id(candidate.id));
            if (match && candidate.expiresAt > now()) ticket = candidate;
        }
        if (ticket == null) throw new Failure(404, "expired");
        JSONObject request = body.getJSONObject("request");
        if (ticket.claim != null && !ticket.claim.getJSONObject("request").getString("session")
                .equals(request.getString("session"))) throw new Failure(410, "claimed");
        ticket.claim = new JSONObject().put("request", request).put("sponsor", ticket.sponsor)
                .put("expiresAt", request.getLong("expiresAt"));
        return new JSONObject().put("invitation", ticket.invitation);
    }

    private JSONObject change(Group group, JSONObject body, String session, JSONObject template) throws Exception {
        JSONObject membership = body.getJSONObject("membership");
        if (membership.getLong("revision") != group.membership.getLong("revision") + 1) throw new Failure(409, "conflict");
        Set<String> remaining = new HashSet<>();
        JSONArray members = membership.getJSONArray("members");
        for (int index = 0; index < members.length(); index++) remaining.add(id(members.getJSONObject(index).getString("device")));
        for (String device : members(group)) if (!remaining.contains(device)) group.removed.add(device);
        group.membership = membership;
        group.packages.clear();
        JSONArray packages = body.getJSONArray("packages");
        for (int index = 0; index < packages.length(); index++) {
            JSONObject wrapped = packages.getJSONObject(index);
            group.packages.put(id(wrapped.getString("recipient")), wrapped);
        }
        if (session != null) {
            // The challenge template carries the membership with its signature blanked.
            group.admissions.put(id(session), new JSONObject(template.toString())
                    .put("membership", new JSONObject(membership.toString()).put("signature", "")));
            for (Iterator<Ticket> open = tickets.values().iterator(); open.hasNext(); ) {
                Ticket ticket = open.next();
                if (ticket.claim != null && id(ticket.claim.getJSONObject("request")
                        .getString("session")).equals(id(session))) open.remove();
            }
        }
        // Events sealed under the old epoch can no longer be opened by anyone.
        group.events.clear();
        group.acknowledged.clear();
        group.recency.clear();
        return accepted();
    }

    private static Set<String> members(Group group) throws Exception {
        Set<String> devices = new HashSet<>();
        JSONArray members = group.membership.getJSONArray("members");
        for (int index = 0; index < members.length(); index++) devices.add(id(members.getJSONObject(index).getString("device")));
        return devices;
    }

    private JSONObject event(Group group, JSONObject wire) throws Exception {
        String sender = id(wire.getString("sender"));
        if (!members(group).contains(sender)) throw new Failure(403, "not_member");
        if (wire.getLong("epoch") != group.membership.getLong("epoch")) throw new Failure(409, "stale_epoch");
        String event = id(wire.getString("event"));
        group.events.putIfAbsent(event, wire);
        group.acknowledged.computeIfAbsent(event, key -> new HashSet<>()).add(sender);
        return accepted().put("event", wire.getString("event"));
    }

    private JSONObject rpc(Group group, JSONObject request) throws Exception {
        String sender = id(request.getString("sender"));
        JSONObject body = body(request);
        int operation = request.getInt("operation");
        if (operation == 6) {
            // The joining device is not a member until its admission is stored.
            JSONObject template = group.admissions.get(id(body.getString("session")));
            if (template == null) throw new Failure(404, "pending");
            return new JSONObject().put("challenge", new JSONObject().put("template", template));
        }
        if (!members(group).contains(sender)) {
            if (operation == 12 && group.removed.contains(sender)) {
                return new JSONObject().put("departed", true).put("reason", "removed");
            }
            throw new Failure(403, "not_member");
        }
        Device self = group.devices.computeIfAbsent(sender, key -> new Device());
        self.lastSeen = now();
        switch (operation) {
            case 1: return new JSONObject().put("membership", group.membership);
            case 2: return new JSONObject().put("events", poll(group, sender, body.getInt("limit"), body.getInt("domains")));
            case 3: {
                JSONArray events = body.getJSONArray("events");
                for (int index = 0; index < events.length(); index++) {
                    Set<String> seen = group.acknowledged.get(id(events.getString(index)));
                    if (seen != null) seen.add(sender);
                }
                return accepted();
            }
            case 4: {
                JSONObject wrapped = group.packages.get(sender);
                if (wrapped == null) throw new Failure(404, "no_package");
                return new JSONObject().put("package", new JSONObject(wrapped.toString()).put("membership", group.membership));
            }
            case 8: {
                Ticket ticket = new Ticket();
                ticket.sponsor = sender;
                ticket.secretHash = body.getString("secretHash");
                ticket.id = body.getString("ticket");
                ticket.invitation = body.getJSONObject("invitation");
                ticket.expiresAt = Math.min(body.getLong("expiresAt"), now() + 300);
                do { ticket.code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000)); }
                while (tickets.containsKey(ticket.code));
                tickets.put(ticket.code, ticket);
                return new JSONObject().put("ticket", body.getString("ticket")).put("code", ticket.code)
                        .put("expiresAt", ticket.expiresAt);
            }
            case 9: {
                JSONArray claims = new JSONArray();
                for (Ticket ticket : tickets.values()) {
                    if (ticket.claim != null && ticket.sponsor.equals(sender)) claims.put(ticket.claim);
                }
                return new JSONObject().put("claims", claims);
            }
            case 10:
                String closed = id(body.getString("ticket"));
                tickets.values().removeIf(ticket -> ticket.sponsor.equals(sender) && id(ticket.id).equals(closed));
                return accepted();
            case 11: self.kind = body.getString("kind"); return accepted();
            case 12: return new JSONObject().put("devices", status(group, sender));
            case 13: self.idleDays = body.getInt("idleDays"); return accepted();
            case 14: self.left = true; return accepted();
            default: throw new Failure(400, "unknown_operation");
        }
    }

    /**
     * Live clipboard batch: stores the published sealed text, then returns up to the limit of the
     * other members' unexpired texts of the current epoch after the caller's cursor. A revoked
     * delegate certificate is refused.
     */
    private JSONObject live(JSONObject request) throws Exception {
        JSONObject certificate = request.getJSONObject("certificate");
        Group group = groups.get(id(certificate.getString("group")));
        String sender = id(certificate.getString("parent"));
        if (group == null || !members(group).contains(sender)
                || revokedDelegates.contains(id(certificate.getString("generation")))) throw new Failure(403, "not_member");
        JSONObject payload = request.getJSONObject("payload");
        Object accepted = JSONObject.NULL;
        if (!payload.isNull("publish")) {
            JSONObject wire = payload.getJSONObject("publish");
            group.live.add(new JSONObject().put("sender", sender).put("wire", wire));
            accepted = wire.getString("event");
        }
        long after = payload.getLong("after"), next = after;
        JSONArray items = new JSONArray();
        for (int cursor = (int) after + 1; cursor <= group.live.size() && items.length() < payload.getInt("limit"); cursor++) {
            JSONObject item = group.live.get(cursor - 1);
            JSONObject wire = item.getJSONObject("wire");
            if (!item.getString("sender").equals(sender) && wire.getLong("expiresAt") > now()
                    && wire.getLong("epoch") == group.membership.getLong("epoch")) {
                items.put(new JSONObject().put("cursor", cursor).put("kind", "live").put("wire",
                        Base64.getEncoder().encodeToString(wire.toString().getBytes(StandardCharsets.UTF_8))));
            }
            next = cursor;
        }
        return new JSONObject().put("version", 1).put("head", group.live.size()).put("next", next)
                .put("items", items).put("accepted", accepted);
    }

    /**
     * Recency exchange: 1 plans (the sender's own published envelope), 2 replaces the sender's
     * envelope when it names the one published, 3 pages through the other senders' envelopes in
     * rising order of sender id.
     */
    private JSONObject recency(Group group, JSONObject request) throws Exception {
        String sender = id(request.getString("sender"));
        if (!members(group).contains(sender)) throw new Failure(403, "not_member");
        JSONObject body = body(request);
        long epoch = group.membership.getLong("epoch"), revision = group.membership.getLong("revision");
        JSONObject reply = new JSONObject().put("version", 1).put("group", request.getString("group"))
                .put("sender", request.getString("sender")).put("nonce", request.getString("nonce"))
                .put("epoch", epoch).put("membershipRevision", revision).put("serverTime", now())
                .put("referenceDay", now() / 86400).put("missing", new JSONArray())
                .put("ready", body.getLong("epoch") == epoch && body.getLong("membershipRevision") == revision);
        group.recency.values().removeIf(envelope -> envelope.optLong("expiresAt") <= now());
        JSONObject own = group.recency.get(sender);
        String published = own == null ? "" : own.getString("event");
        switch (request.getInt("operation")) {
            case 1: return reply.put("conditionalSnapshots", false).put("publishedEvent", published)
                    .put("envelope", own == null ? JSONObject.NULL : own);
            case 2: {
                JSONObject envelope = body.getJSONObject("envelope");
                boolean accepted = published.equalsIgnoreCase(body.getString("expectedEvent"))
                        && id(envelope.getString("sender")).equals(sender);
                if (accepted) group.recency.put(sender, envelope);
                String current = accepted ? envelope.getString("event") : published;
                return reply.put("accepted", accepted).put("event", envelope.getString("event")).put("publishedEvent", current);
            }
            case 3: {
                String after = id(body.getString("after")), next = null;
                for (String other : group.recency.keySet()) {
                    if (!other.equals(sender) && other.compareTo(after) > 0 && (next == null || other.compareTo(next) < 0)) next = other;
                }
                return reply.put("next", next == null ? "" : next)
                        .put("envelope", next == null ? JSONObject.NULL : group.recency.get(next));
            }
            default: throw new Failure(400, "unknown_operation");
        }
    }

    private static JSONArray poll(Group group, String device, int limit, int domains) throws Exception {
        JSONArray events = new JSONArray();
        for (Iterator<Map.Entry<String, JSONObject>> entries = group.events.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<String, JSONObject> entry = entries.next();
            JSONObject wire = entry.getValue();
            if (wire.getLong("expiresAt") <= now()) { entries.remove(); continue; }
            if (events.length() < limit && (wire.getInt("domain") & domains) != 0
                    && !group.acknowledged.get(entry.getKey()).contains(device)) events.put(wire);
        }
        return events;
    }

    private static JSONArray status(Group group, String self) throws Exception {
        JSONArray devices = new JSONArray();
        List<String> ordered = new ArrayList<>(members(group));
        ordered.sort(null);
        for (String device : ordered) {
            Device known = group.devices.computeIfAbsent(device, key -> new Device());
            devices.put(new JSONObject().put("device", device).put("kind", known.kind)
                    .put("idleDays", known.idleDays).put("lastSeen", known.lastSeen)
                    .put("isSelf", device.equals(self))
                    .put("inactive", known.left || known.lastSeen > 0 && known.lastSeen + known.idleDays * 86400L < now()));
        }
        return devices;
    }
}
