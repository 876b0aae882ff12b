/*
 * The live clipboard channel's wire format. A device's identity key signs a short-lived delegate
 * certificate; the delegate key then signs each sealed text and each request, so the long-term key
 * never travels with clipboard traffic. A text is sealed with ChaCha20-Poly1305 under the sender's
 * clipboard key (the per-device keys of the credential), with the event header as associated data.
 * Items of kind "legacy" are regular sync events of domain 2 and are opened with the same keys.
 */
package live.linghe.privateinput;

import org.json.JSONObject;

final class ClipboardLiveWire {
    private static byte[] certificateBytes(JSONObject certificate) throws Exception {
        SyncCrypto.require(certificate.getInt("version") == 1);
        return SyncCrypto.concat(SyncCrypto.bytes("PrivateInput/clipboard-live-delegate/v1\0"),
                new byte[]{1}, SyncCrypto.uuid(certificate.getString("group")),
                SyncCrypto.uuid(certificate.getString("parent")),
                SyncCrypto.be(SyncCrypto.unsigned(certificate, "epoch")),
                SyncCrypto.uuid(certificate.getString("generation")),
                SyncCrypto.be(SyncCrypto.unsigned(certificate, "issuedAt")),
                SyncCrypto.be(SyncCrypto.unsigned(certificate, "expiresAt")),
                SyncCrypto.data(certificate, "public"));
    }

    static JSONObject delegate(JSONObject membership, JSONObject identity, long issued, long expires)
            throws Exception {
        java.security.KeyPair key = SyncCrypto.generate("Ed25519");
        JSONObject certificate = new JSONObject().put("version", 1)
                .put("group", membership.get("group")).put("parent", identity.get("device"))
                .put("epoch", membership.get("epoch")).put("generation", SyncCrypto.id())
                .put("issuedAt", issued).put("expiresAt", expires)
                .put("public", SyncCrypto.b64(SyncCrypto.raw(key.getPublic())));
        return new JSONObject().put("certificate", certificate)
                .put("signature", SyncCrypto.b64(SyncCrypto.sign(certificateBytes(certificate),
                        SyncCrypto.privateKey("Ed25519", identity.getString("signing")))))
                .put("private", SyncCrypto.b64(key.getPrivate().getEncoded()));
    }

    static byte[] eventHeader(JSONObject wire) throws Exception {
        SyncCrypto.require(wire.getInt("version") == 1);
        SyncCrypto.time(wire, 600);
        byte[] nonce = SyncCrypto.data(wire, "nonce");
        SyncCrypto.require(nonce.length == 12);
        return SyncCrypto.concat(SyncCrypto.bytes("PrivateInput/clipboard-live-event/v1\0"),
                new byte[]{1}, SyncCrypto.uuid(wire.getString("group")),
                SyncCrypto.uuid(wire.getString("sender")), SyncCrypto.uuid(wire.getString("event")),
                SyncCrypto.be(SyncCrypto.unsigned(wire, "epoch")),
                SyncCrypto.be(SyncCrypto.unsigned(wire, "issuedAt")),
                SyncCrypto.be(SyncCrypto.unsigned(wire, "expiresAt")), nonce);
    }

    private static byte[] key(JSONObject credential, String sender) throws Exception {
        JSONObject member = SyncCrypto.find(credential.getJSONObject("membership"), sender);
        SyncCrypto.require((member.getInt("permissions") & 2) != 0);
        return SyncCrypto.data(credential.getJSONObject("keys"), SyncCrypto.id(sender));
    }

    static JSONObject seal(String text, JSONObject credential, long now) throws Exception {
        JSONObject delegate = credential.getJSONObject("delegate");
        JSONObject certificate = delegate.getJSONObject("certificate");
        String sender = certificate.getString("parent");
        JSONObject wire = new JSONObject().put("version", 1)
                .put("group", certificate.get("group")).put("sender", sender)
                .put("event", SyncCrypto.id()).put("epoch", certificate.get("epoch"))
                .put("issuedAt", now).put("expiresAt", Math.min(now + 600, certificate.getLong("expiresAt")))
                .put("nonce", SyncCrypto.b64(SyncCrypto.random(12)));
        byte[] header = eventHeader(wire);
        byte[] ciphertext = SyncCrypto.chacha(true, key(credential, sender),
                SyncCrypto.data(wire, "nonce"), header, SyncCrypto.bytes(text));
        return wire.put("ciphertext", SyncCrypto.b64(ciphertext))
                .put("certificate", certificate).put("certificateSignature", delegate.get("signature"))
                .put("signature", SyncCrypto.b64(SyncCrypto.sign(SyncCrypto.concat(header, ciphertext),
                        SyncCrypto.privateKey("Ed25519", delegate.getString("private")))));
    }

    static String open(String kind, JSONObject wire, JSONObject credential, long now) throws Exception {
        JSONObject membership = credential.getJSONObject("membership");
        SyncCrypto.require(SyncCrypto.id(wire.getString("group")).equals(SyncCrypto.id(membership.getString("group")))
                && SyncCrypto.unsigned(wire, "epoch").equals(SyncCrypto.unsigned(membership, "epoch")));
        SyncCrypto.live(wire, now);
        String sender = wire.getString("sender");
        byte[] key = key(credential, sender);
        byte[] ciphertext = SyncCrypto.data(wire, "ciphertext");
        SyncCrypto.require(ciphertext.length >= 16 && ciphertext.length <= 65536 + 16);
        if (kind.equals("legacy")) {
            SyncCrypto.require(wire.getInt("domain") == 2);
            byte[] header = SyncCrypto.eventHeader(wire);
            SyncCrypto.verify(SyncCrypto.concat(header, ciphertext), SyncCrypto.data(wire, "signature"),
                    SyncCrypto.data(SyncCrypto.find(membership, sender), "signingPublic"));
            return SyncCrypto.utf8(SyncCrypto.chacha(false, key, SyncCrypto.nonce(wire), header, ciphertext));
        }
        JSONObject certificate = wire.getJSONObject("certificate");
        SyncCrypto.verify(certificateBytes(certificate), SyncCrypto.data(wire, "certificateSignature"),
                SyncCrypto.data(SyncCrypto.find(membership, sender), "signingPublic"));
        SyncCrypto.require(SyncCrypto.id(certificate.getString("parent")).equals(SyncCrypto.id(sender))
                && SyncCrypto.id(certificate.getString("group")).equals(SyncCrypto.id(wire.getString("group")))
                && SyncCrypto.unsigned(certificate, "epoch").equals(SyncCrypto.unsigned(wire, "epoch"))
                && SyncCrypto.unsigned(certificate, "expiresAt").compareTo(SyncCrypto.unsigned(wire, "expiresAt")) >= 0);
        byte[] header = eventHeader(wire);
        SyncCrypto.verify(SyncCrypto.concat(header, ciphertext), SyncCrypto.data(wire, "signature"),
                SyncCrypto.data(certificate, "public"));
        return SyncCrypto.utf8(SyncCrypto.chacha(false, key, SyncCrypto.data(wire, "nonce"), header, ciphertext));
    }

    /** Wraps a batch payload with the delegate certificate and the delegate's signature. */
    static JSONObject request(JSONObject credential, JSONObject payload, long now) throws Exception {
        JSONObject delegate = credential.getJSONObject("delegate");
        JSONObject body = new JSONObject().put("version", 1)
                .put("certificate", delegate.get("certificate"))
                .put("certificateSignature", delegate.get("signature"))
                .put("issuedAt", now).put("nonce", SyncCrypto.id()).put("payload", payload);
        byte[] signed = SyncCrypto.concat(SyncCrypto.bytes("PrivateInput/clipboard-live-request/v1\0"),
                SyncCrypto.bytes(LosslessJson.canonical(body)));
        return body.put("signature", SyncCrypto.b64(SyncCrypto.sign(signed,
                SyncCrypto.privateKey("Ed25519", delegate.getString("private")))));
    }

    private ClipboardLiveWire() { }
}
