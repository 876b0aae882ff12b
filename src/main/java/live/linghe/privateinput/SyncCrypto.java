package live.linghe.privateinput;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;

final class SyncCrypto {
  private static final Provider PROVIDER = new BouncyCastleProvider();
  static final Charset UTF8 = StandardCharsets.UTF_8;

  static byte[] bytes(String value) { return value.getBytes(UTF8); }
  static String utf8(byte[] data) throws java.nio.charset.CharacterCodingException {
    return UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(data)).toString();
  }
  static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }
  static byte[] data(JSONObject object, String key) throws Exception { return Base64.getDecoder().decode(object.getString(key)); }
  static byte[] concat(byte[]... parts) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (byte[] part : parts) out.write(part);
    return out.toByteArray();
  }
  static String id() { return UUID.randomUUID().toString().toUpperCase(Locale.ROOT); }
  static String id(String value) { return UUID.fromString(value).toString().toUpperCase(Locale.ROOT); }
  static byte[] uuid(String value) throws IOException {
    UUID id = UUID.fromString(value);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(out);
    stream.writeLong(id.getMostSignificantBits());
    stream.writeLong(id.getLeastSignificantBits());
    return out.toByteArray();
  }
  static BigInteger unsigned(JSONObject object, String key) throws Exception { return LosslessJson.unsigned(object.get(key)); }
  static void number(DataOutputStream out, JSONObject object, String key) throws Exception {
    out.writeLong(unsigned(object, key).longValue());
  }
  static byte[] sha(byte[] data) throws Exception { return MessageDigest.getInstance("SHA-256").digest(data); }
  static void require(boolean condition) throws IOException {
    if (!condition) throw new IOException("同步资料校验失败");
  }
  static byte[] random(int length) { byte[] data = new byte[length]; new SecureRandom().nextBytes(data); return data; }

  static java.security.KeyPair generate(String algorithm) throws Exception {
    return KeyPairGenerator.getInstance(algorithm, PROVIDER).generateKeyPair();
  }

  // The raw 32-byte key is the tail of the X.509 encoding.
  static byte[] raw(java.security.PublicKey key) {
    byte[] encoded = key.getEncoded();
    return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
  }

  static java.security.PublicKey publicKey(String algorithm, byte[] raw) throws Exception {
    require(raw.length == 32);
    // DER SubjectPublicKeyInfo header for Ed25519 or X25519
    byte[] prefix = hex(algorithm.equals("Ed25519") ? "302a300506032b6570032100" : "302a300506032b656e032100");
    return KeyFactory.getInstance(algorithm, PROVIDER)
        .generatePublic(new X509EncodedKeySpec(concat(prefix, raw)));
  }

  static java.security.PrivateKey privateKey(String algorithm, String base64) throws Exception {
    return KeyFactory.getInstance(algorithm, PROVIDER)
        .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
  }

  static byte[] hex(String value) {
    byte[] data = new byte[value.length() / 2];
    for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
    return data;
  }

  static byte[] sign(byte[] message, java.security.PrivateKey key) throws Exception {
    Signature signature = Signature.getInstance("Ed25519", PROVIDER);
    signature.initSign(key);
    signature.update(message);
    return signature.sign();
  }

  static void verify(byte[] message, byte[] value, byte[] raw) throws Exception {
    require(value.length == 64);
    Signature signature = Signature.getInstance("Ed25519", PROVIDER);
    signature.initVerify(publicKey("Ed25519", raw));
    signature.update(message);
    require(signature.verify(value));
  }

  static byte[] shared(java.security.PrivateKey privateKey, byte[] peer) throws Exception {
    KeyAgreement agreement = KeyAgreement.getInstance("X25519", PROVIDER);
    agreement.init(privateKey);
    agreement.doPhase(publicKey("X25519", peer), true);
    byte[] value = agreement.generateSecret();
    require(!Arrays.equals(value, new byte[32]));
    return value;
  }

  // HKDF-SHA256 producing a single 32-byte output block.
  static byte[] hkdf(byte[] keyMaterial, byte[] salt, byte[] info) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(salt, "HmacSHA256"));
    byte[] prk = mac.doFinal(keyMaterial);
    mac.init(new SecretKeySpec(prk, "HmacSHA256"));
    return mac.doFinal(concat(info, new byte[] { 1 }));
  }

  static byte[] chacha(boolean encrypt, byte[] key, byte[] nonce, byte[] aad, byte[] input) throws Exception {
    Cipher cipher;
    try {
      cipher = Cipher.getInstance("ChaCha20-Poly1305", PROVIDER);
    } catch (GeneralSecurityException exception) {
      cipher = Cipher.getInstance("ChaCha20/Poly1305/NoPadding", PROVIDER);
    }
    cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
        new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
    cipher.updateAAD(aad);
    return cipher.doFinal(input);
  }

  static JSONObject member(JSONObject identity) throws Exception {
    return new JSONObject().put("device", identity.getString("device"))
        .put("signingPublic", identity.getString("signingPublic"))
        .put("exchangePublic", identity.getString("exchangePublic"))
        .put("permissions", 3);
  }

  static JSONObject identity() throws Exception {
    java.security.KeyPair signing = generate("Ed25519");
    java.security.KeyPair exchange = generate("X25519");
    java.security.KeyPair owner = generate("Ed25519");
    return new JSONObject().put("device", id())
        .put("signing", b64(signing.getPrivate().getEncoded()))
        .put("signingPublic", b64(raw(signing.getPublic())))
        .put("exchange", b64(exchange.getPrivate().getEncoded()))
        .put("exchangePublic", b64(raw(exchange.getPublic())))
        .put("ownerID", id())
        .put("owner", b64(owner.getPrivate().getEncoded()))
        .put("ownerPublic", b64(raw(owner.getPublic())));
  }

  static byte[] canonicalPair(JSONObject request) throws Exception {
    JSONObject device = request.getJSONObject("member");
    require(request.getInt("version") == 1 && device.getInt("permissions") == 3
        && data(device, "signingPublic").length == 32 && data(device, "exchangePublic").length == 32
        && data(request, "challenge").length == 32);
    time(request, 600);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(out);
    stream.write(bytes("PrivateInput/pair-request/v1\u0000"));
    stream.writeByte(1);
    stream.write(uuid(request.getString("session")));
    stream.write(uuid(device.getString("device")));
    stream.write(data(device, "signingPublic"));
    stream.write(data(device, "exchangePublic"));
    stream.write(data(request, "challenge"));
    number(stream, request, "issuedAt");
    number(stream, request, "expiresAt");
    return out.toByteArray();
  }

  static JSONObject pair(JSONObject identity, long now) throws Exception {
    JSONObject payload = new JSONObject().put("version", 1).put("session", id())
        .put("member", member(identity)).put("challenge", b64(random(32)))
        .put("issuedAt", now).put("expiresAt", now + 600);
    payload.put("signature", b64(sign(canonicalPair(payload), privateKey("Ed25519", identity.getString("signing")))));
    return payload;
  }

  static void time(JSONObject object, long maxLifetime) throws Exception {
    BigInteger issued = unsigned(object, "issuedAt");
    BigInteger expires = unsigned(object, "expiresAt");
    require(expires.compareTo(issued) > 0 && expires.subtract(issued).compareTo(BigInteger.valueOf(maxLifetime)) <= 0);
  }

  // Not yet expired, and issued no more than 300 seconds in the future.
  static void live(JSONObject object, long now) throws Exception {
    require(unsigned(object, "expiresAt").compareTo(BigInteger.valueOf(now)) > 0
        && unsigned(object, "issuedAt").compareTo(BigInteger.valueOf(now + 300)) <= 0);
  }

  static byte[] membership(JSONObject membership) throws Exception {
    JSONArray members = membership.getJSONArray("members");
    require((membership.getInt("version") == 1 || membership.getInt("version") == 2)
        && unsigned(membership, "revision").signum() > 0
        && unsigned(membership, "revision").equals(unsigned(membership, "epoch"))
        && data(membership, "ownerPublic").length == 32 && members.length() > 0 && members.length() <= 64);
    ArrayList<JSONObject> ordered = new ArrayList<>();
    Set<String> identifiers = new HashSet<>();
    Set<String> signingKeys = new HashSet<>();
    Set<String> exchangeKeys = new HashSet<>();
    for (int index = 0; index < members.length(); index++) {
      JSONObject device = members.getJSONObject(index);
      require(identifiers.add(id(device.getString("device")))
          && signingKeys.add(device.getString("signingPublic"))
          && exchangeKeys.add(device.getString("exchangePublic"))
          && data(device, "signingPublic").length == 32
          && data(device, "exchangePublic").length == 32
          && device.getInt("permissions") > 0 && device.getInt("permissions") <= 3);
      ordered.add(device);
    }
    ordered.sort((first, second) -> first.optString("device").toUpperCase(Locale.ROOT)
        .compareTo(second.optString("device").toUpperCase(Locale.ROOT)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(out);
    stream.write(bytes("PrivateInput/membership/v1\u0000"));
    stream.writeByte(membership.getInt("version"));
    stream.write(uuid(membership.getString("group")));
    stream.write(uuid(membership.getString("ownerID")));
    stream.write(data(membership, "ownerPublic"));
    number(stream, membership, "revision");
    number(stream, membership, "epoch");
    stream.writeByte(members.length());
    for (JSONObject device : ordered) {
      stream.write(uuid(device.getString("device")));
      stream.write(data(device, "signingPublic"));
      stream.write(data(device, "exchangePublic"));
      stream.writeByte(device.getInt("permissions"));
    }
    if (membership.getInt("version") == 2) {
      stream.write(uuid(membership.getString("issuer")));
      require(data(membership, "parent").length == 32);
      stream.write(data(membership, "parent"));
    } else require(!membership.has("issuer") && !membership.has("parent") && !membership.has("history"));
    return out.toByteArray();
  }

  static JSONObject find(JSONObject membership, String device) throws Exception {
    JSONArray members = membership.getJSONArray("members");
    for (int index = 0; index < members.length(); index++)
      if (id(members.getJSONObject(index).getString("device")).equals(id(device)))
        return members.getJSONObject(index);
    throw new IOException("当前设备不在设备组内");
  }

  static byte[] authorizationPublic(JSONObject membership) throws Exception {
    if (membership.getInt("version") == 1) return data(membership, "ownerPublic");
    JSONArray history = membership.getJSONArray("history");
    require(history.length() > 0 && history.length() <= 1024);
    JSONObject issuer = find(history.getJSONObject(history.length() - 1), membership.getString("issuer"));
    require(issuer.getInt("permissions") == 3);
    return data(issuer, "signingPublic");
  }

  static java.security.PrivateKey authorizationKey(JSONObject membership, JSONObject identity) throws Exception {
    if (membership.getInt("version") == 1) {
      require(id(membership.getString("ownerID")).equals(id(identity.getString("ownerID"))));
      return privateKey("Ed25519", identity.getString("owner"));
    }
    require(id(membership.getString("issuer")).equals(id(identity.getString("device")))
        && Arrays.equals(authorizationPublic(membership), data(identity, "signingPublic")));
    return privateKey("Ed25519", identity.getString("signing"));
  }

  static JSONObject successor(JSONObject current, JSONArray newMembers, JSONObject signer) throws Exception {
    require(find(current, signer.getString("device")).getInt("permissions") == 3);
    JSONObject closed = new JSONObject(current.toString());
    closed.remove("history");
    JSONArray history = current.has("history") ? new JSONArray(current.getJSONArray("history").toString()) : new JSONArray();
    history.put(closed);
    require(history.length() <= 1024);
    BigInteger nextRevision = unsigned(current, "revision").add(BigInteger.ONE);
    require(nextRevision.compareTo(LosslessJson.UINT64_MAX) <= 0);
    JSONObject successor = new JSONObject(current.toString()).put("version", 2)
        .put("revision", nextRevision).put("epoch", nextRevision)
        .put("members", newMembers).put("issuer", signer.getString("device"))
        .put("parent", b64(sha(membership(current)))).put("history", history);
    successor.put("signature", b64(sign(membership(successor), privateKey("Ed25519", signer.getString("signing")))));
    verifyMembership(successor, anchor(current), current);
    return successor;
  }

  static void verifyMembership(JSONObject membership, JSONObject accepted, JSONObject minimum) throws Exception {
    JSONArray history = membership.optJSONArray("history");
    if (history == null) history = new JSONArray();
    require(history.length() <= 1024 && (membership.getInt("version") == 2) == (history.length() > 0));
    JSONObject previous = null;
    byte[] previousBytes = null;
    byte[] minimumHash = null;
    // Walk the history chain, ending with the membership itself.
    for (int index = 0; index <= history.length(); index++) {
      JSONObject current = index == history.length() ? membership : history.getJSONObject(index);
      if (index < history.length()) require(!current.has("history"));
      require(id(current.getString("group")).equals(id(accepted.getString("group")))
          && id(current.getString("ownerID")).equals(id(accepted.getString("ownerID")))
          && current.getString("ownerPublic").equals(accepted.getString("ownerPublic")));
      byte[] message = membership(current);
      byte[] publicKey;
      if (previous == null) {
        require(current.getInt("version") == 1);
        publicKey = data(accepted, "ownerPublic");
      } else {
        require(current.getInt("version") == 2
            && unsigned(current, "revision").equals(unsigned(previous, "revision").add(BigInteger.ONE))
            && Arrays.equals(data(current, "parent"), sha(previousBytes)));
        JSONObject issuer = find(previous, current.getString("issuer"));
        require(issuer.getInt("permissions") == 3);
        publicKey = data(issuer, "signingPublic");
      }
      verify(message, data(current, "signature"), publicKey);
      if (minimum != null && unsigned(current, "revision").equals(unsigned(minimum, "revision")))
        minimumHash = sha(message);
      previous = current;
      previousBytes = message;
    }
    if (minimum != null) {
      int comparison = unsigned(membership, "revision").compareTo(unsigned(minimum, "revision"));
      require(comparison >= 0);
      if (membership.getInt("version") == 2) {
        require(Arrays.equals(minimumHash, sha(membership(minimum))));
      } else {
        if (comparison != 0) return;
        require(Arrays.equals(membership(membership), membership(minimum)));
      }
    }
  }

  static JSONObject anchor(JSONObject membership) throws Exception {
    return new JSONObject().put("group", membership.getString("group"))
        .put("ownerID", membership.getString("ownerID"))
        .put("ownerPublic", membership.getString("ownerPublic"));
  }

  static byte[] wrappedHeader(JSONObject wrapped) throws Exception {
    JSONObject membership = wrapped.getJSONObject("membership");
    JSONObject member = find(membership, wrapped.getString("recipient"));
    int purpose = wrapped.getInt("purpose");
    byte[] context = data(wrapped, "context");
    require(wrapped.getInt("version") == 1 && (purpose == 1 || purpose == 2) && context.length == 32
        && data(wrapped, "ephemeralPublic").length == 32
        && purpose == 2 == Arrays.equals(context, new byte[32]));
    time(wrapped, purpose == 1 ? 600 : 2592000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(out);
    stream.write(bytes("PrivateInput/wrapped-group-key/v1\u0000"));
    stream.writeByte(1);
    stream.writeByte(purpose);
    stream.write(uuid(wrapped.getString("recipient")));
    stream.write(data(member, "exchangePublic"));
    stream.write(data(wrapped, "ephemeralPublic"));
    stream.write(context);
    stream.write(sha(membership(membership)));
    number(stream, wrapped, "issuedAt");
    number(stream, wrapped, "expiresAt");
    return out.toByteArray();
  }

  static byte[] openKey(JSONObject wrapped, JSONObject identity, JSONObject accepted,
      JSONObject minimum, byte[] context, long now) throws Exception {
    live(wrapped, now);
    require(id(wrapped.getString("recipient")).equals(id(identity.getString("device")))
        && Arrays.equals(data(wrapped, "context"), context));
    JSONObject membership = wrapped.getJSONObject("membership");
    verifyMembership(membership, accepted, minimum);
    JSONObject member = find(membership, identity.getString("device"));
    require(member.getString("signingPublic").equals(identity.getString("signingPublic"))
        && member.getString("exchangePublic").equals(identity.getString("exchangePublic")));
    byte[] header = wrappedHeader(wrapped);
    byte[] sealed = data(wrapped, "sealedKey");
    // 12-byte nonce, 32-byte key, 16-byte tag
    require(sealed.length == 60);
    verify(concat(header, sealed), data(wrapped, "signature"), authorizationPublic(membership));
    byte[] shared = shared(privateKey("X25519", identity.getString("exchange")), data(wrapped, "ephemeralPublic"));
    byte[] transportKey = hkdf(shared, sha(header), bytes("PrivateInput/wrapping-key/v1\u0000"));
    byte[] key = chacha(false, transportKey, Arrays.copyOf(sealed, 12), header,
        Arrays.copyOfRange(sealed, 12, sealed.length));
    require(key.length == 32);
    return key;
  }

  static byte[] eventHeader(JSONObject event) throws Exception {
    int domain = event.getInt("domain");
    require(event.getInt("version") == 1 && (domain == 1 || domain == 2)
        && unsigned(event, "sequence").signum() > 0 && unsigned(event, "epoch").signum() > 0);
    time(event, domain == 1 ? 604800 : 600);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(out);
    stream.write(bytes("PrivateInput/event/v1\u0000"));
    stream.writeByte(1);
    for (String key : new String[] { "group", "sender", "event" }) stream.write(uuid(event.getString(key)));
    number(stream, event, "epoch");
    number(stream, event, "sequence");
    stream.writeByte(domain);
    number(stream, event, "issuedAt");
    number(stream, event, "expiresAt");
    return out.toByteArray();
  }

  static byte[] eventKey(JSONObject event, JSONObject membership, byte[] groupKey) throws Exception {
    JSONObject member = find(membership, event.getString("sender"));
    require((member.getInt("permissions") & event.getInt("domain")) != 0
        && id(event.getString("group")).equals(id(membership.getString("group")))
        && unsigned(event, "epoch").equals(unsigned(membership, "epoch")));
    byte[] info = concat(bytes("PrivateInput/sender-domain-key/v1\u0000"), uuid(event.getString("sender")),
        data(member, "signingPublic"), new byte[] { (byte) event.getInt("domain") });
    byte[] salt = concat(uuid(event.getString("group")), be(unsigned(event, "epoch")));
    return hkdf(groupKey, salt, info);
  }

  static byte[] be(BigInteger value) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    new DataOutputStream(output).writeLong(value.longValue());
    return output.toByteArray();
  }

  static byte[] nonce(JSONObject event) throws Exception {
    return concat(new byte[4], be(unsigned(event, "sequence")));
  }

  static JSONObject seal(byte[] plaintext, int domain, JSONObject session, long now) throws Exception {
    return seal(plaintext, domain, session, now, id());
  }

  static JSONObject seal(byte[] plaintext, int domain, JSONObject session, long now, String eventID) throws Exception {
    return seal(plaintext, domain, session, now, eventID, now + (domain == 1 ? 604800 : 600));
  }

  static JSONObject seal(byte[] plaintext, int domain, JSONObject session, long now,
      String eventID, long expiresAt) throws Exception {
    JSONObject identity = session.getJSONObject("identity");
    JSONObject membership = session.getJSONObject("membership");
    JSONObject event = new JSONObject().put("version", 1).put("group", membership.getString("group"))
        .put("sender", identity.getString("device")).put("event", id(eventID))
        .put("epoch", membership.get("epoch")).put("sequence", session.get("sequence"))
        .put("domain", domain).put("issuedAt", now).put("expiresAt", expiresAt);
    byte[] header = eventHeader(event);
    byte[] transportKey = eventKey(event, membership, data(session, "groupKey"));
    byte[] ciphertext = chacha(true, transportKey, nonce(event), header, plaintext);
    event.put("ciphertext", b64(ciphertext));
    byte[] value = sign(concat(header, ciphertext), privateKey("Ed25519", identity.getString("signing")));
    event.put("signature", b64(value));
    return event;
  }

  static byte[] open(JSONObject event, JSONObject membership, byte[] groupKey, long now) throws Exception {
    live(event, now);
    byte[] header = eventHeader(event);
    byte[] ciphertext = data(event, "ciphertext");
    require(ciphertext.length >= 16
        && ciphertext.length <= (event.getInt("domain") == 1 ? 2097152 : 65536) + 16);
    JSONObject member = find(membership, event.getString("sender"));
    verify(concat(header, ciphertext), data(event, "signature"), data(member, "signingPublic"));
    return chacha(false, eventKey(event, membership, groupKey), nonce(event), header, ciphertext);
  }

  static JSONObject request(JSONObject identity, String group, int operation, byte[] body,
      boolean asOwner, long now) throws Exception {
    require(body.length <= 65536);
    String sender = identity.getString(asOwner ? "ownerID" : "device");
    JSONObject request = new JSONObject().put("version", 1).put("group", group)
        .put("sender", sender).put("nonce", id()).put("issuedAt", now)
        .put("operation", operation).put("body", b64(body));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(out);
    stream.write(bytes("PrivateInput/relay-request/v1\u0000"));
    stream.writeByte(1);
    stream.write(uuid(group));
    stream.write(uuid(sender));
    stream.write(uuid(request.getString("nonce")));
    number(stream, request, "issuedAt");
    stream.writeByte(operation);
    stream.write(sha(body));
    byte[] signature = sign(out.toByteArray(), privateKey("Ed25519",
        identity.getString(asOwner ? "owner" : "signing")));
    request.put("signature", b64(signature));
    return request;
  }

  static JSONObject newMembership(JSONObject owner) throws Exception {
    JSONObject result = new JSONObject().put("version", 1).put("group", id())
        .put("ownerID", owner.getString("ownerID")).put("ownerPublic", owner.getString("ownerPublic"))
        .put("revision", 1).put("epoch", 1).put("members", new JSONArray().put(member(owner)));
    byte[] signature = sign(membership(result), privateKey("Ed25519", owner.getString("owner")));
    result.put("signature", b64(signature));
    return result;
  }

  static JSONObject wrap(JSONObject membership, String recipient, byte[] groupKey, byte[] context,
      JSONObject authorizer, long now, long expiresAt) throws Exception {
    java.security.KeyPair transport = generate("X25519");
    JSONObject wrapped = new JSONObject().put("version", 1)
        .put("purpose", Arrays.equals(context, new byte[32]) ? 2 : 1)
        .put("recipient", recipient).put("ephemeralPublic", b64(raw(transport.getPublic())))
        .put("context", b64(context)).put("membership", membership).put("issuedAt", now).put("expiresAt", expiresAt);
    byte[] header = wrappedHeader(wrapped);
    byte[] shared = shared(transport.getPrivate(), data(find(membership, recipient), "exchangePublic"));
    byte[] transportKey = hkdf(shared, sha(header), bytes("PrivateInput/wrapping-key/v1\u0000"));
    byte[] nonce = random(12);
    byte[] sealed = concat(nonce, chacha(true, transportKey, nonce, header, groupKey));
    wrapped.put("sealedKey", b64(sealed))
        .put("signature", b64(sign(concat(header, sealed), authorizationKey(membership, authorizer))));
    return wrapped;
  }

  // The QR envelope key is derived from a fixed label, so any reader can open it.
  static String encodeQR(JSONObject payload) throws Exception {
    byte[] key = sha(bytes("LingheInput/qr-envelope/v2/public-reader-key"));
    byte[] nonce = random(12);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", PROVIDER);
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
    cipher.updateAAD(bytes("LingheInput/qr-envelope/v2"));
    byte[] sealed = cipher.doFinal(bytes(payload.toString()));
    return "v2:" + b64(concat(nonce, sealed));
  }

  // A literal '+' is Base64 data here, not an encoded space.
  static JSONObject decodeQRQuery(String value) throws Exception {
    return decodeQR(java.net.URLDecoder.decode(value.replace("+", "%2B"), "UTF-8"));
  }

  static JSONObject decodeQR(String value) throws Exception {
    if (!value.startsWith("v2:")) return LosslessJson.object(utf8(Base64.getDecoder().decode(value)), 8192);
    byte[] payload = Base64.getDecoder().decode(value.substring(3));
    require(payload.length >= 28 && payload.length <= 8192);
    byte[] key = sha(bytes("LingheInput/qr-envelope/v2/public-reader-key"));
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", PROVIDER);
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(payload, 12)));
    cipher.updateAAD(bytes("LingheInput/qr-envelope/v2"));
    return LosslessJson.object(utf8(cipher.doFinal(Arrays.copyOfRange(payload, 12, payload.length))), 8192);
  }

}
