/*
 * Reads and writes personal lexicon text as UTF-8 with a 512 KiB cap in both directions. Reading
 * rejects malformed byte sequences instead of replacing them, and a null stream fails with an
 * IOException.
 */
package live.linghe.privateinput;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

final class LexiconDocuments {
    static String read(InputStream input) throws IOException {
        if (input == null) throw new IOException("无法打开文件");
        ByteArrayOutputStream output=new ByteArrayOutputStream();
        byte[] buffer=new byte[8192];
        for (;;) {
            int count=input.read(buffer);
            if (count==-1) break;
            if (count==0) continue;
            // The size check runs before the bytes are buffered, so memory never holds more than
            // 524288 bytes; with 520000 bytes buffered, an 8192-byte read throws.
            if (output.size()+count>512*1024) throw new IOException("个人词库文件过大");
            output.write(buffer,0,count);
        }
        // REPORT makes bad UTF-8 throw a CharacterCodingException, which is an IOException,
        // instead of producing U+FFFD replacement characters.
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString();
    }

    static void write(OutputStream output, String text) throws IOException {
        if (output == null) throw new IOException("无法写入文件");
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The limit applies to the encoded bytes, so 200,000 three-byte Chinese characters
        // (600,000 bytes) are rejected even though the string has only 200,000 chars.
        if (bytes.length > 512 * 1024) throw new IOException("个人词库文件过大");
        output.write(bytes);
        output.flush();
    }
}
