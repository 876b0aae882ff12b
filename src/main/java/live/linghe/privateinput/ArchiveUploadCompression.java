/*
 * Prepares an upload body and gzips it only when the receiver accepts gzip, the body is at least
 * 4096 bytes and compression pays off. Bodies over 1 MiB throw an IOException.
 */
package live.linghe.privateinput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

final class ArchiveUploadCompression {
    static final class Body {
        final byte[] bytes;
        final boolean gzip;

        Body(byte[] value, boolean zipped) {
            bytes = value;
            gzip = zipped;
        }
    }

    static Body prepare(byte[] body, boolean acceptGzip) throws IOException {
        if (body.length > 1024 * 1024) {
            throw new IOException("归档请求超限");
        }
        if (!acceptGzip || body.length < 4096) return new Body(body, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the gzip stream writes its trailer, so the compressed bytes are complete only
        // after this block ends.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(body);
        }
        byte[] compressed = out.toByteArray();
        // Only use the compressed form when it saves more than 32 bytes.
        if (compressed.length + 32 < body.length) return new Body(compressed, true);
        return new Body(body, false);
    }

    private ArchiveUploadCompression() {}
}
