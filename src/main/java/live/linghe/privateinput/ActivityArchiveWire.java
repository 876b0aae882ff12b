/*
 * Builds a signed JSON envelope around a domain body. The body is made canonical and its size and
 * operation kind are checked. Fresh ids and the send time then go into the envelope. A binary
 * payload is built from the same fields plus a hash of the body and signed with the identity's
 * Ed25519 key.
 */
package live.linghe.privateinput;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.json.JSONObject;

final class ActivityArchiveWire {
    static JSONObject envelope(JSONObject identity, String transport, int kind,
        JSONObject domainBody, long sentMs) throws Exception {
        byte[] body = SyncCrypto.bytes(LosslessJson.canonical(domainBody));
        // The body may be at most 512 KiB and kind must be in 1..255, because kind is later
        // written with writeByte, which keeps only the low 8 bits.
        SyncCrypto.require(body.length <= 512 * 1024 && kind > 0 && kind <= 255);
        JSONObject envelope = new JSONObject()
            .put("version", 1).put("group", SyncCrypto.id(transport))
            .put("sender", SyncCrypto.id(identity.getString("device")))
            .put("nonce", SyncCrypto.id()).put("issuedAt", sentMs)
            .put("operation", kind).put("body", SyncCrypto.b64(body));
        // Signed payload: domain tag, version, ids, time, operation and body hash.
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(raw);
        output.write(SyncCrypto.bytes("PrivateInput/activity-request/v1\0"));
        output.writeByte(1);
        // The ids are read back from the envelope, so the signed bytes use exactly the values
        // stored in it, in the same order as the envelope fields.
        output.write(SyncCrypto.uuid(envelope.getString("group")));
        output.write(SyncCrypto.uuid(envelope.getString("sender")));
        output.write(SyncCrypto.uuid(envelope.getString("nonce")));
        output.writeLong(sentMs);
        output.writeByte(kind);
        // The body is part of the signature only through its hash, so any change to the canonical
        // body bytes changes the signed payload.
        output.write(SyncCrypto.sha(body));
        envelope.put("signature", SyncCrypto.b64(SyncCrypto.sign(
            raw.toByteArray(),
            SyncCrypto.privateKey("Ed25519", identity.getString("signing")))));
        return envelope;
    }

    private ActivityArchiveWire() {}
}
