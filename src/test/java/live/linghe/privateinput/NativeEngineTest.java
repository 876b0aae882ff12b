/*
 * Exercises the native engine through NativeCore's static calls without any keyboard UI: each test
 * opens a session over the app's engine paths, feeds keys one character at a time and reads
 * snapshot rows. Row 0 of a snapshot holds the composition state, with the typed input at index 2
 * and, after a partial choice, the chosen text and the rest at 3 and 4; each later row is a
 * candidate whose column 0 is the id passed to choose and column 1 its text. Calls such as
 * learnPhrase, pin and forgetPhrase take no session and act on learned data the sessions share.
 */
package live.linghe.privateinput;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeEngineTest {
    private long session;

    /**
     * A new session is created before every test; 0 from create is taken as failure.
     */
    @Before
    public void start() throws Exception {
        NativeEnginePaths paths = LingheInputService.enginePaths(RuntimeEnvironment.getApplication());
        session = NativeCore.create(paths.shared, paths.user);
        assertNotEquals(0L, session);
    }

    private void type(String keys) {
        for (char key : keys.toCharArray()) NativeCore.key(session, key);
    }

    /**
     * Skips the state row and returns the candidate's rank counted from 1, so 1 means first; -1
     * when absent.
     */
    private int position(String text) {
        String[][] rows = NativeCore.snapshot(session);
        for (int i = 1; i < rows.length; i++) if (rows[i][1].equals(text)) return i;
        return -1;
    }

    @Test
    public void pinyinGivesChineseCandidatesAndChoosingCommitsAndIsLearned() {
        // The pinyin tests pass true for the second flag; the nine-key test passes false.
        NativeCore.mode(session, true, true);
        type("nihao");
        String[][] rows = NativeCore.snapshot(session);
        assertEquals("nihao", rows[0][2]);
        int at = position("你好");
        assertTrue(Arrays.deepToString(rows), at > 0);
        // The id is parsed from its string column; choosing a candidate that covers all input
        // commits it, which draft returns, and leaves nothing pending.
        NativeCore.choose(session, Long.parseLong(rows[at][0]));
        assertEquals("你好", NativeCore.draft(session)[0]);
        assertFalse(NativeCore.hasPending(session));

        // 妳好 is chosen twice against 你好 once, so it must move to rank 1 and be what acceptFirst
        // commits; draft collects each commit before the next round.
        for (int time = 0; time < 2; time++) {
            type("nihao");
            NativeCore.choose(session, Long.parseLong(NativeCore.snapshot(session)[position("妳好")][0]));
            NativeCore.draft(session);
        }
        type("nihao");
        assertEquals("the phrase chosen most leads", 1, position("妳好"));
        assertTrue(NativeCore.acceptFirst(session));
        assertEquals("妳好", NativeCore.draft(session)[0]);
    }

    @Test
    public void partialChoiceKeepsTheRestOfTheInput() {
        NativeCore.mode(session, true, true);
        type("nihaoma");
        // Choosing 你好 for nihaoma covers only part of the input, so row 0 keeps it as chosen text
        // and ma as the rest; acceptFirst then commits text starting with 你好.
        NativeCore.choose(session, Long.parseLong(NativeCore.snapshot(session)[position("你好")][0]));
        String[][] rows = NativeCore.snapshot(session);
        assertEquals("你好", rows[0][3]);
        assertEquals("ma", rows[0][4]);
        assertTrue(NativeCore.acceptFirst(session));
        assertTrue(NativeCore.draft(session)[0].startsWith("你好"));
    }

    @Test
    public void nineKeyDigitsGiveCandidatesAndRememberedPaths() {
        NativeCore.mode(session, true, false);
        // 64426 are the nine-key digits of ni hao; the remembered path becomes the preferred text
        // and reading, ninePathPriorities returns one value per given text in order, and
        // commitPreferredNine commits and clears the input.
        type("64426");
        assertTrue(Arrays.deepToString(NativeCore.snapshot(session)), position("你好") > 0);
        assertTrue(NativeCore.rememberNinePath(session, "64426", "ni hao", "你好"));
        assertEquals("你好", NativeCore.preferredNineText(session));
        assertEquals("ni hao", NativeCore.preferredNineReading(session));
        assertArrayEquals(new int[]{0, 2}, NativeCore.ninePathPriorities(session, new String[]{"你好", "拟好"}));
        assertEquals("你好", NativeCore.commitPreferredNine(session, "ni hao", "你好", "64426", ""));
        assertFalse(NativeCore.hasPending(session));
    }

    @Test
    public void lexiconLearnForgetPinAndResetFrequency() {
        NativeCore.mode(session, true, true);
        // Learning returns the row count 1 and puts the phrase first; resetFrequency returns 1 for
        // a known phrase and 0 for an unknown one; after pin the status is 2, and after forget it
        // is 0.
        assertEquals(1, NativeCore.learnPhrase("ling he", "灵鹤"));
        type("linghe");
        assertEquals(1, position("灵鹤"));
        NativeCore.clear(session);

        assertEquals(1, NativeCore.resetFrequency("ling he", "灵鹤", 0));
        assertEquals(0, NativeCore.resetFrequency("ling he", "未学", 0));
        assertTrue(NativeCore.pin("ling he", "灵鹤", true));
        assertEquals(2, NativeCore.autoPhraseStatus("ling he"));

        // Forgetting the stock phrase 你好 removes it from the candidates; clear empties the session
        // before the next input.
        assertEquals(1, NativeCore.forgetPhrase("ni hao", "你好"));
        type("nihao");
        assertEquals(-1, position("你好"));
        NativeCore.clear(session);
        assertEquals(1, NativeCore.forgetPhrase("ling he", "灵鹤"));
        assertEquals(0, NativeCore.autoPhraseStatus("ling he"));
    }

    @Test
    public void learningExportAndImportRoundTrip() throws Exception {
        NativeCore.learnPhrase("ling he", "灵鹤");
        NativeCore.learnPhrase("ling he", "灵鹤");
        File out = Files.createTempDirectory("export").toFile();
        assertEquals(1, NativeCore.exportLearning(out.getPath()));
        String exported = new String(Files.readAllBytes(new File(out, "learning.txt").toPath()), "UTF-8");
        assertEquals("灵鹤\tling he\t2\n", exported);
        assertEquals(1, RimeCheckpoint.parseExport(exported).size());

        NativeCore.forgetPhrase("ling he", "灵鹤");
        assertEquals(1, NativeCore.importLearning(out.getPath()));
        File again = Files.createTempDirectory("again").toFile();
        NativeCore.exportLearning(again.getPath());
        assertArrayEquals(Files.readAllBytes(new File(out, "learning.txt").toPath()),
                Files.readAllBytes(new File(again, "learning.txt").toPath()));

        Files.write(new File(out, "learning.txt").toPath(), "# header\n灵鹤\tling he\t-1\n".getBytes("UTF-8"));
        assertEquals(1, NativeCore.importLearning(out.getPath()));
        assertEquals(0, NativeCore.autoPhraseStatus("ling he"));
        assertEquals(-1, NativeCore.importLearning(new File(out, "missing").getPath()));
    }
}
