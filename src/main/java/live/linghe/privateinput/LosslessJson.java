/*
 * Parses JSON text strictly into org.json objects while keeping numbers exact, and writes values
 * back in a canonical form. object() caps the input size, then read() walks the tokens recursively
 * with a depth limit and a node budget sized from that cap. It rejects duplicate keys, unpaired
 * surrogates and non-standard number literals, and keeps integers as BigInteger and other numbers
 * as BigDecimal. canonical() sorts keys under the same depth cap, and unsigned() turns a parsed
 * number into an exact integer within the 64-bit unsigned range.
 */
package live.linghe.privateinput;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LosslessJson {
    /**
     * Equals 2^64 − 1, the upper bound that unsigned() accepts.
     */
    static final BigInteger UINT64_MAX = new BigInteger("18446744073709551615");
    private final int maximumNodes; private int nodeCount;

    /**
     * The node budget is a quarter of the byte limit, clamped to 80,000..1,000,000; a limit of
     * 1,048,576 gives 262,144 nodes and 100,000 gives 80,000. nodeCount belongs to the instance,
     * so object() makes a fresh parser on every call.
     */
    private LosslessJson(int utf8Bytes) { maximumNodes=Math.max(80_000,Math.min(1_000_000,utf8Bytes/4)); }

    static String canonical(Object value) throws Exception {
        StringBuilder output=new StringBuilder();
        writeCanonical(value,output,0);
        return output.toString();
    }

    private static void writeCanonical(Object value, StringBuilder output, int depth) throws Exception {
        // The root is depth 0, so at most 25 nesting levels are written.
        require(depth<=24);
        if (value==null || value==JSONObject.NULL) output.append("null");
        else if (value instanceof JSONObject) {
            JSONObject object=(JSONObject)value; ArrayList<String> keys=new ArrayList<>(); Iterator<String> iterator=object.keys();
            while (iterator.hasNext()) keys.add(iterator.next()); Collections.sort(keys);
            output.append('{'); boolean addComma=false;
            for (String key:keys) { if (addComma) output.append(','); output.append(JSONObject.quote(key)).append(':'); writeCanonical(object.get(key),output,depth+1); addComma=true; }
            output.append('}');
        } else if (value instanceof JSONArray) {
            JSONArray array=(JSONArray)value; output.append('['); for (int index=0; index<array.length(); index++) { if (index>0) output.append(','); writeCanonical(array.get(index),output,depth+1); } output.append(']');
        } else if (value instanceof String) { String text=(String)value; unicode(text); output.append(JSONObject.quote(text)); }
        else if (value instanceof Number) output.append(JSONObject.numberToString((Number)value));
        else if (value instanceof Boolean) output.append(value.toString());
        else throw new IOException("Invalid JSON value");
    }

    private static void require(boolean condition) throws IOException { if (!condition) throw new IOException("JSON格式不正确"); }

    static JSONObject object(String text, int utf8ByteLimit) throws IOException {
        // The limit counts UTF-8 bytes, not chars, matching the limit used for the node budget.
        require(text!=null && text.getBytes(StandardCharsets.UTF_8).length<=utf8ByteLimit);
        try (JsonReader reader=new JsonReader(new StringReader(text))) {
            reader.setLenient(false); Object root=new LosslessJson(utf8ByteLimit).read(reader,0);
            // The root must be an object with nothing after it, so a top-level array or scalar is
            // rejected.
            require(root instanceof JSONObject && reader.peek()== JsonToken.END_DOCUMENT); return (JSONObject)root;
        } catch (IOException error) { throw error; } catch (Exception error) { throw new IOException("JSON格式不正确"); }
    }

    private Object read(JsonReader reader, int depth) throws Exception {
        // && short-circuits, so nodeCount is not incremented when the depth check fails; the call
        // throws either way.
        require(depth<=24 && ++nodeCount<=maximumNodes);
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                reader.beginObject(); JSONObject object=new JSONObject(); Set<String> names=new HashSet<>();
                // The name set rejects repeated keys that JSONObject.put would otherwise overwrite
                // silently.
                while (reader.hasNext()) { String key=reader.nextName(); unicode(key); require(names.add(key)); object.put(key,read(reader,depth+1)); }
                reader.endObject(); return object;
            case BEGIN_ARRAY:
                reader.beginArray(); JSONArray array=new JSONArray();
                while (reader.hasNext()) array.put(read(reader,depth+1)); reader.endArray(); return array;
            case STRING: { String text=reader.nextString(); unicode(text); return text; }
            case NUMBER: {
                // JsonReader returns the number's literal text; the regex is the strict JSON
                // number grammar with a 128-char cap, so forms such as "01", "+1" or ".5" fail.
                String literal=reader.nextString(); require(literal.length()<=128 && literal.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?"));
                // "42" becomes BigInteger and "1.5e3" becomes BigDecimal, so neither loses
                // precision the way double would.
                return literal.indexOf('.')<0 && literal.indexOf('e')<0 && literal.indexOf('E')<0 ? new BigInteger(literal) : new BigDecimal(literal);
            }
            case BOOLEAN: return reader.nextBoolean();
            case NULL: reader.nextNull(); return JSONObject.NULL;
            default: throw new IOException("JSON格式不正确");
        }
    }

    static BigInteger unsigned(Object value) throws IOException {
        require(value instanceof Number);
        try {
            BigDecimal decimal = value instanceof BigDecimal ? (BigDecimal)value : new BigDecimal(value.toString());
            require(decimal.signum()>=0); if (decimal.signum()==0) return BigInteger.ZERO;
            // After trailing zeros are stripped, scale ≤ 0 means no fraction: "1.50" becomes 1.5
            // with scale 1 and is rejected, while "1.0E+3" becomes scale −3 and is accepted.
            // precision − scale is the digit count, held to 20 (UINT64_MAX has 20 digits), so
            // 1e1000000 is rejected before it is expanded.
            BigDecimal reduced=decimal.stripTrailingZeros(); require(reduced.scale()<=0 && (long)reduced.precision()-reduced.scale()<=20);
            BigInteger result=reduced.toBigIntegerExact(); require(result.compareTo(UINT64_MAX)<=0); return result;
        } catch (ArithmeticException | NumberFormatException error) { throw new IOException("整数超出支持范围"); }
    }

    static void unicode(String text) throws IOException {
        for (int index=0; index<text.length(); index++) {
            char value=text.charAt(index);
            // A high surrogate must be followed by a low one, and ++index then skips past that
            // pair.
            if (Character.isHighSurrogate(value)) { boolean paired=index+1<text.length() && Character.isLowSurrogate(text.charAt(++index)); require(paired); }
            else require(!Character.isLowSurrogate(value));
        }
    }

}
