package live.linghe.privateinput;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

final class RecentLearningWire {
    static byte[] uuid(String value) throws IOException {
        UUID parsed; try { parsed = UUID.fromString(value); } catch (IllegalArgumentException invalid) {
            throw new IOException("Invalid UUID");
        }
        RecentLearning.require(parsed.toString().equalsIgnoreCase(value), "Noncanonical UUID");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        stream.writeLong(parsed.getMostSignificantBits());
        stream.writeLong(parsed.getLeastSignificantBits());
        return output.toByteArray();
    }

    static void number(DataOutputStream stream, BigInteger value) throws IOException {
        RecentLearning.require(value.signum() >= 0 && value.compareTo(RecentLearning.MAX_VERSION) <= 0,
                "Unsigned integer overflow");
        stream.writeLong(value.longValue());
    }

    static byte[] request(String group, String sender, String nonce, BigInteger issuedAt,
            int operation, byte[] body) throws Exception {
        RecentLearning.require(operation >= 1 && operation <= 3 && body.length <= 3_145_728,
                "Invalid recency request");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        stream.write("PrivateInput/recency-request/v1\u0000".getBytes(StandardCharsets.UTF_8));
        stream.writeByte(1); stream.write(uuid(group)); stream.write(uuid(sender)); stream.write(uuid(nonce));
        number(stream, issuedAt); stream.writeByte(operation);
        stream.write(MessageDigest.getInstance("SHA-256").digest(body));
        return output.toByteArray();
    }

    static byte[] header(String group, String sender, String event, BigInteger epoch,
            BigInteger issuedAt, BigInteger expiresAt) throws Exception {
        RecentLearning.require(epoch.signum() > 0 && expiresAt.compareTo(issuedAt) > 0 &&
                expiresAt.subtract(issuedAt).compareTo(BigInteger.valueOf(604_800)) <= 0,
                "Invalid recent envelope lifetime");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        stream.write("PrivateInput/recent-learning-envelope/v1\u0000".getBytes(StandardCharsets.UTF_8));
        stream.writeByte(1); stream.write(uuid(group)); stream.write(uuid(sender)); stream.write(uuid(event));
        number(stream, epoch); number(stream, issuedAt); number(stream, expiresAt);
        return output.toByteArray();
    }

    static byte[] salt(String group, BigInteger epoch) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(output);
        stream.write(uuid(group)); number(stream, epoch); return output.toByteArray();
    }

    static byte[] info(String sender, byte[] senderPublic) throws Exception {
        RecentLearning.require(senderPublic.length == 32, "Invalid recent public key");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        output.write("PrivateInput/recent-learning-key/v1\u0000"
                .getBytes(StandardCharsets.UTF_8));
        output.write(uuid(sender)); output.write(senderPublic);
        return output.toByteArray();
    }
}
