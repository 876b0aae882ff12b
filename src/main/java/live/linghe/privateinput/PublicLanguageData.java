/*
 * Reads two memory-mapped, little-endian index files whose rows are sorted by a 64-bit key, and
 * answers lookups by binary search. map checks the 8-byte magic, the row size and that the
 * declared row count fits in the file before either reader uses the buffer. Continuations takes up
 * to three ideographs before the cursor and looks up each of their suffixes. It scores the stored
 * continuations, mixes in fixed fallback words chosen by the final punctuation, and ranks the
 * result; affinity reuses that ranking to rate a candidate and the text after it. Nine encodes
 * keypad digit strings as keys, lists longer strings that share a prefix, and looks up exact
 * frequencies.
 */
package live.linghe.privateinput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class PublicLanguageData {
    // Header: 8-byte magic, row count at 8, row size at 12, rows from 16.
    private static ByteBuffer map(File file, String expectedMagic, int entrySize, int maxRows) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            long total = in.getChannel().size();
            // Files under 16 bytes or over 8 MiB (8<<20) are rejected, so every later int offset
            // into the buffer stays in range. The mapping stays valid after try-with-resources
            // closes the stream.
            if(total < 16 || total > 8 << 20) throw new IOException("index size");
            // Little-endian order governs every later getInt, getShort and getLong on this buffer,
            // for header and rows alike.
            ByteBuffer index = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, total).order(ByteOrder.LITTLE_ENDIAN);
            byte[] magic = new byte[8];
            index.get(magic);
            // The row count must lie in 0..maxRows and fit in the bytes present, computed in long
            // so it cannot overflow; e.g. 1000 rows of 20 bytes need at least 20016 bytes.
            if(!new String(magic, StandardCharsets.US_ASCII).equals(expectedMagic)
               || index.getInt(12) != entrySize || index.getInt(8) < 0 || index.getInt(8) > maxRows
               || 16L + (long)index.getInt(8) * entrySize > total) throw new IOException("index header");
            return index;
        }
    }

    static final class Suggestion {
        final String text;
        final double score;
        Suggestion(String text, double score){this.text=text; this.score=score;}
    }


    /**
     * Each 20-byte row holds an 8-byte key, a 4-byte offset into the string area, a 2-byte byte
     * length, two unread bytes and a 4-byte frequency. The UTF-8 string area starts right after
     * the last row.
     */
    static final class Continuations {
        private final ByteBuffer index;
        private final int count;
        private final int stringOffset;

        Continuations(File path) throws IOException {
            index = map(path, "PINEXT01", 20, 300000);count=index.getInt(8);stringOffset=16+count*20;
        }

        /**
         * Packs one to three code points from U+4E00..U+9FFF below a length stored at bit 48, 16
         * bits each, so keys sort by length first; two characters c1,c2 give 2<<48|c1<<16|c2. Any
         * other length or character gives -1, and valid keys are positive.
         */
        private long key(String word) {
            int[] cps=word.codePoints().toArray();
            if(cps.length<1||cps.length>3)return -1;
            long value=(long)cps.length<<48;
            for(int cp:cps){
                if(cp<'一'||cp>'鿿')return -1;
                value=((value&0x0000_FFFF_FFFF_FFFFL)<<16)|(value&0xFFFF_0000_0000_0000L)|cp;
            }
            return value;
        }

        List<Suggestion> suggestions(String before,int limit){
            if(before.isEmpty()||before.endsWith("\n")||limit<=0)return Collections.emptyList();
            // Trailing punctuation, spaces and quote marks are stripped, so the word before a
            // final comma is still looked up.
            int cut=before.length();while(cut>0&&"，,。.!！？?；;：:、 ”\"’'".indexOf(before.charAt(cut-1))>=0)cut--;String trimmed=before.substring(0,cut);
            // Walks back code point by code point to the start of the last run of letters.
            int begin=trimmed.length();while(begin>0&&Character.isLetter(trimmed.codePointBefore(begin)))begin-=Character.charCount(trimmed.codePointBefore(begin));
            String partial=trimmed.substring(begin);
            if(partial.codePointCount(0,partial.length())>3)partial=partial.substring(partial.offsetByCodePoints(0,partial.codePointCount(0,partial.length())-3));
            // Returns empty when the tail is not 1 to 3 ideographs, including when only
            // punctuation was typed, so no fallbacks apply then either.
            if(key(partial)<0)return Collections.emptyList();
            Map<String,Double> scores=new HashMap<String,Double>();
            // Tries every suffix, longest first. Every accepted character is a single char, so
            // start equals the suffix length in characters and longer context scores higher; e.g.
            // three characters with frequency 100 give 3*0.7+ln(101)*0.08 ≈ 2.47.
            for(int start=partial.length();start>=1;start--){
                String part=partial.substring(partial.length()-start);long want=key(part);if(want<0)continue;
                // Finds the first row whose key is not below want; the loop below then reads every
                // row with an equal key.
                int low=0,high=count;while(low<high){int mid=(low+high)/2;if(index.getLong(16+mid*20)<want)low=mid+1;else high=mid;}
                for(int i=low;i<count&&index.getLong(16+i*20)==want;i++){
                    long offset=Integer.toUnsignedLong(index.getInt(16+i*20+8));int n=Short.toUnsignedInt(index.getShort(16+i*20+12));long frequency=Integer.toUnsignedLong(index.getInt(16+i*20+16));
                    // Rows with an empty or over-12-byte string, or one running past the buffer,
                    // are skipped. duplicate() keeps the shared buffer's position untouched.
                    if(n<=0||n>12||stringOffset+offset+n>index.limit())continue;byte[] bytes=new byte[n];ByteBuffer value=index.duplicate();((Buffer)value).position((int)(stringOffset+offset));value.get(bytes);
                    try{String continuation=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
                        // Malformed UTF-8 or any non-letter drops the row. merge keeps the highest
                        // score when several suffixes yield the same text.
                        if(continuation.codePoints().allMatch(Character::isLetter))scores.merge(continuation,start*0.7+Math.log1p(frequency)*0.08,Math::max);
                    }catch(CharacterCodingException ignored){}
                }
            }
            // The fallback list depends on the last raw character of before, not on the trimmed
            // text.
            char end=before.charAt(before.length()-1);String[] fallbacks;double baseFallback=0;
            // After a clause mark, the last 64 code points are searched for three connective words
            // in fixed order, and the first found picks the list.
            if("，,；;：:".indexOf(end)>=0){String tail=before.substring(before.offsetByCodePoints(0,Math.max(0,before.codePointCount(0,before.length())-64)));fallbacks=tail.contains("如果")?new String[]{"就","可以","那么"}:tail.contains("因为")?new String[]{"所以","我们","就"}:tail.contains("虽然")?new String[]{"但是","不过","还是"}:new String[]{"然后","我们","可以","不过"};baseFallback=3.0;}
            else if("。.!！？?".indexOf(end)>=0){fallbacks=new String[]{"另外","我们","我","然后"};baseFallback=2.2;}
            else fallbacks=new String[0];
            // Each later fallback scores 0.2 less, e.g. 3.0, 2.8, 2.6, 2.4, and a higher corpus
            // score for the same text is kept.
            for(int i=0;i<fallbacks.length;i++)scores.merge(fallbacks[i],baseFallback-i*0.2,Math::max);
            List<Suggestion> result=new ArrayList<Suggestion>();for(Map.Entry<String,Double>entry:scores.entrySet())result.add(new Suggestion(entry.getKey(),entry.getValue()));
            // Score descending, with ties by text, so equal scores come out in the same order on
            // every call.
            result.sort((first,second)->{int compare=Double.compare(second.score,first.score);return compare==0?first.text.compareTo(second.text):compare;});
            // At most 24 entries, whatever limit asks, copied into a list independent of result.
            return new ArrayList<Suggestion>(result.subList(0,Math.min(result.size(),Math.min(limit,24))));
        }

        /**
         * The best suggestion that current starts with adds score*0.4, capped at 2; e.g. score 2.5
         * adds 1.0. Each suggestion for before+current that after starts with then adds score*0.2,
         * capped at 1 apiece.
         */
        double affinity(String before,String current,String after){
            double result=0;for(Suggestion suggestion:suggestions(before,24))if(current.startsWith(suggestion.text))result=Math.max(result,Math.min(2,suggestion.score*0.4));
            if(!after.isEmpty())for(Suggestion suggestion:suggestions(before+current,24))if(after.startsWith(suggestion.text))result+=Math.min(1,suggestion.score*0.2);
            return result;
        }
    }

    /**
     * Rows are 12 bytes, an 8-byte key then a 4-byte unsigned frequency, and the file must be
     * exactly header plus rows.
     */
    static final class Nine {
        private final ByteBuffer index;
        private final int count;
        Nine(File path) throws IOException {
            index = map(path, "PI9LEX01", 12, 300000);count = index.getInt(8);if(index.limit()!=count*12+16)throw new IOException("index length");
        }

        /**
         * Each digit 2..9 becomes 3 bits, first digit highest, with the length at bit 54; "234"
         * gives 3<<54|10. Keys of equal length thus order like their digit strings. Input is not
         * checked here.
         */
        private long key(String digits){long value=0;for(char digit:digits.toCharArray())value=(value<<3)|(digit-'2');return ((long)digits.length()<<54)|value;}

        private int lowerBound(long wanted){
            int low=0,high=count;
            while(low<high){
                int mid=(low+high)/2;
                if(index.getLong(16+mid*12)<wanted)low=mid+1;else high=mid;
            }
            return low;
        }

        /**
         * For each longer length, up to 18 and at most min(4, remaining) extra digits, the keys
         * from digits+"2…2" to digits+"9…9" bound exactly the strings with that prefix; e.g. "234"
         * with remaining 2 scans lengths 4 and 5. The typed length itself is excluded.
         */
        List<Completion> completions(String digits,int limit,int remaining){
            if(!digits.matches("[2-9]{3,12}")||limit<=0||remaining<=0)return Collections.emptyList();
            List<Completion> result=new ArrayList<Completion>();
            for(int length=digits.length()+1;length<=Math.min(18,digits.length()+Math.min(4,remaining));length++){
                String low=digits+String.join("",Collections.nCopies(length-digits.length(),"2"));
                String high=digits+String.join("",Collections.nCopies(length-digits.length(),"9"));
                for(int i=lowerBound(key(low));i<count&&index.getLong(16+i*12)<=key(high);i++){
                    long encoded=index.getLong(16+i*12);
                    StringBuilder input=new StringBuilder();
                    // Rebuilds the digit string from the low 3*length bits, highest group first.
                    for(int shift=length-1;shift>=0;shift--)input.append((char)('2'+((encoded>>>(shift*3))&7)));
                    result.add(new Completion(input.toString(),Integer.toUnsignedLong(index.getInt(16+i*12+8))));
                }
            }
            // Frequency descending, then shorter input, then lexical order.
            result.sort((a,b)->{
                int compare=Long.compare(b.frequency,a.frequency);
                if(compare!=0)return compare;
                int length=Integer.compare(a.input.length(),b.input.length());
                return length==0?a.input.compareTo(b.input):length;
            });
            return new ArrayList<Completion>(result.subList(0,Math.min(result.size(),Math.min(limit,16))));
        }

        long frequency(String digits){
            // Encodes exactly as key does, and returns 0 for input outside 1 to 18 digits 2..9 or
            // for a key not in the index.
            if(!digits.matches("[2-9]{1,18}"))return 0;
            long encoded=0;
            for(char digit:digits.toCharArray())encoded=(encoded<<3)|(digit-'2');
            encoded|=(long)digits.length()<<54;
            int low=0,high=count;
            while(low<high){
                int middle=(low+high)/2;
                if(index.getLong(16+middle*12)<encoded)low=middle+1;else high=middle;
            }
            return low<count&&index.getLong(16+low*12)==encoded?Integer.toUnsignedLong(index.getInt(16+low*12+8)):0;
        }

        static final class Completion{
            final String input;
            final long frequency;
            Completion(String input,long frequency){this.input=input;this.frequency=frequency;}
        }
    }

}
