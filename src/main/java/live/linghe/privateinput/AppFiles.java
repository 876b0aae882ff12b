/*
 * File helpers that read with a byte cap and strict UTF-8 decoding, refuse symbolic links, and
 * write through AtomicFile so a failed write is rolled back. locked runs work while holding a
 * named scoped lock from ScopedFileLocks.
 */
package live.linghe.privateinput;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class AppFiles {
    interface Work<T> { T run() throws Exception; }

    static <T> T locked(File file, String name, Work<T> work) throws Exception {
        return ScopedFileLocks.run(file, name, work::run);
    }

    static String read(File file, int maxBytes) throws IOException {
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("Invalid app file");
        }
        try (InputStream raw = new FileInputStream(file)) {
            return read(raw, maxBytes);
        }
    }

    /**
     * Returns null only when neither the base file nor its ".bak" sibling exists. When only the
     * backup remains, openRead uses it, so that case is read rather than treated as missing.
     */
    static String readOptional(AtomicFile file, int maxBytes) throws IOException {
        File backup = new File(file.getBaseFile() + ".bak");
        if (!file.getBaseFile().exists() && !backup.exists()) return null;
        if (Files.isSymbolicLink(file.getBaseFile().toPath())) {
            throw new IOException("Invalid app file");
        }
        try (InputStream raw = file.openRead()) {
            return read(raw, maxBytes);
        }
    }

    /**
     * The size check runs before each chunk is appended, so at most maxBytes are ever buffered. A
     * read of zero bytes is skipped. REPORT makes malformed UTF-8 throw a
     * CharacterCodingException, which is an IOException, instead of producing replacement
     * characters.
     */
    private static String read(InputStream stream, int maxBytes) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (;;) {
            int read = stream.read(buffer);
            if (read == -1) break;
            if (read == 0) continue;
            if (output.size() + read > maxBytes) {
                throw new IOException("\u8F93\u5165\u8BB0\u5FC6\u6587\u4EF6\u8FC7\u5927");
            }
            output.write(buffer, 0, read);
        }
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(output.toByteArray()))
            .toString();
    }

    /**
     * The size check runs before startWrite, so an oversized value never touches the file. Any
     * failure after startWrite calls failWrite and rethrows. If startWrite itself throws, output
     * is still null and there is nothing to roll back.
     */
    static void write(AtomicFile file, String value, int maxBytes) throws IOException {
        byte[] input = value.getBytes(StandardCharsets.UTF_8);
        if (input.length > maxBytes) {
            throw new IOException("\u8F93\u5165\u8BB0\u5FC6\u6587\u4EF6\u8FC7\u5927");
        }
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(input);
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
