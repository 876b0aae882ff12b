/*
 * Drives the real input service under Robolectric against an EditText, tapping keys and candidates
 * by their visible labels and checking the text that reaches the editor and the order of
 * candidates on the rail. open builds a fresh service and editor, hands the editor's input
 * connection to the service and starts input; every tap is followed by settle, which drains the
 * service's executors and the main looper and lays the keyboard out again. Keyboard options live
 * in the "keyboard" shared preferences, set either before open or between taps. hide dismisses the
 * keyboard and advances the clock, so a learning checkpoint can be checked through a separate
 * LearningCoordinator over the same files.
 */
package live.linghe.privateinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyboardServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private LingheInputService service;
    private EditText editor;
    private View keyboard;

    /**
     * Runs before every test so the 26-key layout is the default; nine-key tests set "nine" to
     * true again before open. commit() writes synchronously, so the value is in place when the
     * service is created.
     */
    @Before
    public void prefer26Keys() {
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putBoolean("nine", false).commit();
    }

    private void open() throws Exception { open(InputType.TYPE_CLASS_TEXT, ""); }

    private void open(int inputType, String text) throws Exception { open(inputType, text, "com.example.notes"); }

    /**
     * Each call replaces the service, editor and keyboard, so a test may call it twice to start
     * over with another input type. The caret is put at the end of the text so the service sees
     * the whole text as lying before the cursor.
     */
    void open(int inputType, String text, String source) throws Exception {
        service = Robolectric.buildService(LingheInputService.class, new Intent()).create().get();
        editor = new EditText(app);
        editor.setInputType(inputType);
        editor.setText(text);
        editor.setSelection(text.length());
        EditorInfo info = new EditorInfo();
        info.inputType = inputType;
        info.packageName = source;
        // doStartInput is called by reflection with the editor's own input connection, so commits
        // from the service land in this EditText; false is the restarting flag, marking a first
        // start.
        ReflectionHelpers.callInstanceMethod(service, "doStartInput",
                ReflectionHelpers.ClassParameter.from(android.view.inputmethod.InputConnection.class, editor.onCreateInputConnection(info)),
                ReflectionHelpers.ClassParameter.from(EditorInfo.class, info),
                ReflectionHelpers.ClassParameter.from(boolean.class, false));
        // The input view is created before onStartInputView, the order Android uses when it shows
        // a keyboard.
        keyboard = service.onCreateInputView();
        service.onStartInputView(info, false);
        settle();
    }

    /** Hides the keyboard for the given seconds, as the maintenance timer sees them. */
    private void hide(long seconds) throws Exception {
        // onFinishInputView(true) ends the visible session as a dismissal would; idling the main
        // looper for the given seconds then runs any delayed task due within that span.
        service.onFinishInputView(true);
        ShadowLooper.idleMainLooper(seconds, java.util.concurrent.TimeUnit.SECONDS);
        // Waiting on an empty task queued on the learning executor gives work that the timer
        // started there time to finish before learned() reads the files.
        service.executors.learning.submit(() -> { }).get();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A match needs both the text and its spaced reading, e.g. 你好 with "ni hao"; the entries come
     * from a new LearningCoordinator over the files directory and its Shared subdirectory, not
     * from the service.
     */
    private boolean learned(String text, String reading) throws Exception {
        for (LearningModel.Entry entry : new LearningCoordinator(app.getFilesDir(), new java.io.File(app.getFilesDir(), "Shared")).entries())
            if (entry.text.equals(text) && entry.reading.equals(reading)) return true;
        return false;
    }

    private void settle() throws Exception {
        // Three rounds are used because work finished on one executor can post to the main thread,
        // which can queue further work; the fixed count expects such chains to end within three
        // rounds.
        for (int round = 0; round < 3; round++) {
            // An empty task returns from get() only once the executor reaches it, so each wait
            // lets that executor catch up with earlier submissions.
            service.executors.nativeWorker.submit(() -> { }).get();
            service.executors.optional.submit(() -> { }).get();
            ShadowLooper.idleMainLooper();
            // The host reports the editor's selection, as Android does.
            service.onUpdateSelection(-1, -1, editor.getSelectionStart(), editor.getSelectionEnd(), -1, -1);
            // Exact 1080 pixel width and unbounded height let the keyboard choose its own height;
            // the layout call gives views real bounds for the touch and visibility checks.
            keyboard.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            keyboard.layout(0, 0, 1080, keyboard.getMeasuredHeight());
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Returns the first TextView in depth-first order whose whole text equals the label, or null;
     * because keys and candidates are both TextViews, a label present in both yields whichever
     * comes first in the tree.
     */
    static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /**
     * Finds the first view that is an instance of kind, through SyncTest.first.
     */
    static View find(View view, Class<?> kind) { return SyncTest.first(view, kind::isInstance); }

    /**
     * A view counts as showing only if it and every ancestor View are VISIBLE; the walk stops at
     * the first parent that is not a View, such as the view root.
     */
    private static boolean showing(View view) {
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null)
            if (view.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /**
     * Each label is looked up after the previous tap has settled, since candidates change after
     * every key; a missing label fails with the full list of keyboard texts. performClick fires
     * the click listener without any touch events.
     */
    void tap(String... labels) throws Exception {
        for (String label : labels) {
            View key = find(keyboard, label);
            assertTrue(label + " in " + AppStartTest.texts(keyboard, new ArrayList<>()), key != null);
            key.performClick();
            settle();
        }
    }

    private String text() { return editor.getText().toString(); }

    @Test
    public void pinyinGivesCandidatesAndChoosingCommitsChinese() throws Exception {
        open();
        tap("n", "i", "h", "a", "o");
        // The composition line shows the typed letters split into syllables with a space.
        assertEquals("ni hao", ((TextView) find(keyboard, "ni hao")).getText().toString());
        tap("你好");
        assertEquals("你好", text());
        tap("n", "i", "h", "a", "o");
        List<String> shown = AppStartTest.texts(keyboard, new ArrayList<>());
        // After 你好 has been chosen once it must rank ahead of its homophone 妳好.
        assertTrue(shown.toString(), shown.indexOf("你好") >= 0 && shown.indexOf("你好") < shown.indexOf("妳好"));

        // Ten hidden seconds fall inside the 15 second cooldown, so nothing is written yet; five
        // more reach it and the choice must appear in the learning model.
        hide(10);
        assertTrue("no checkpoint within the 15 s cooldown", !learned("你好", "ni hao"));
        hide(5);
        assertTrue("the choice reaches the learning model", learned("你好", "ni hao"));
    }

    @Test
    public void aWordPinnedInTheLearnedVocabularyLeadsItsReading() throws Exception {
        open();
        // Types shi three times, choosing 是 twice and 时 once, so without a pin 是 would be expected
        // first.
        tap("s", "h", "i", "是", "s", "h", "i", "是", "s", "h", "i", "时");
        hide(15);
        // The pin goes through a separate LearningCoordinator; the next start of input and another
        // 15 hidden seconds pass before shi is typed, and 时 must then lead 是 though 是 was chosen
        // more often.
        new LearningCoordinator(app.getFilesDir(), new java.io.File(app.getFilesDir(), "Shared")).manage("shi", "时", true);
        service.onStartInputView(new EditorInfo(), false);
        hide(15);
        service.onStartInputView(new EditorInfo(), false);
        tap("s", "h", "i");
        List<String> shown = AppStartTest.texts(keyboard, new ArrayList<>());
        assertTrue(shown.toString(), shown.indexOf("时") >= 0 && shown.indexOf("时") < shown.indexOf("是"));
    }

    /** The candidates on the rail, in order. */
    List<String> candidates() {
        List<String> shown = AppStartTest.texts(keyboard, new ArrayList<>());
        return shown.subList(1, shown.indexOf("⌄"));
    }

    /**
     * Replacing the editor text sets the single character before the cursor as context; settle
     * lets the service see the new selection before the keys are tapped.
     */
    private void retype(String text, String... labels) throws Exception {
        editor.setText(text);
        editor.setSelection(text.length());
        settle();
        tap(labels);
    }

    @Test
    public void aCandidateChosenTwiceInAContextLeadsThereAndOneDeletedAtOnceSinks() throws Exception {
        open();
        for (int time = 0; time < 3; time++) retype("甲", "s", "h", "i", "时");
        for (int time = 0; time < 2; time++) retype("乙", "s", "h", "i", "事");
        retype("乙", "s", "h", "i");
        assertEquals("事", candidates().get(0));
        tap("事", "⌫", "s", "h", "i");
        assertTrue(candidates().toString(), !candidates().subList(0, 8).contains("事"));
    }

    @Test
    public void aCommonExpressionOutranksARareHomophone() throws Exception {
        open();
        tap("z", "h", "o", "n", "g", "f", "u");
        assertTrue(candidates().toString(), candidates().indexOf("重复") < candidates().indexOf("重负"));
    }

    @Test
    public void nineKeyDigitsOfAPathChosenBeforeOfferThatPathFirst() throws Exception {
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putBoolean("nine", true).commit();
        open();
        tap("WXYZ", "GHI");
        assertTrue(candidates().indexOf("西") > 0);
        tap("西", "WXYZ", "GHI");
        assertEquals("西", candidates().get(0));
        // A spelling repair (ti for 74) chosen is remembered once as the path of its digits.
        tap("西", "PQRS", "GHI", "提", "PQRS", "GHI");
        assertEquals("提", candidates().get(0));
        String paths = new String(java.nio.file.Files.readAllBytes(new java.io.File(app.getFilesDir(), "Rime/nine-paths.tsv").toPath()), "UTF-8");
        assertTrue(paths, paths.contains("94\t") && paths.contains("74\tti\t提\t1"));
    }

    @Test
    public void theExpandedPanelOpensAndChoosingInItCommitsAndClosesIt() throws Exception {
        open();
        tap("s", "h", "i", "⌄");
        View panel = find(keyboard, CandidateViews.Expanded.class);
        assertTrue(panel != null && !showing(find(keyboard, "q")));
        find(panel, "事").performClick();
        settle();
        assertEquals("事", text());
        assertTrue(find(keyboard, CandidateViews.Expanded.class) == null && showing(find(keyboard, "q")));
    }

    @Test
    public void partialChoicesThatCompleteTheInputAreLearnedAsOnePhrase() throws Exception {
        open();
        tap("l", "i", "n", "g", "h", "e", "灵", "鹤");
        assertEquals("灵鹤", text());
        assertEquals("已记住「灵鹤」", ((TextView) ((ViewGroup) keyboard).getChildAt(0)).getText().toString());
        tap("l", "i", "n", "g", "h", "e");
        assertEquals("灵鹤", candidates().get(0));
    }

    @Test
    public void aPinyinTypoIsOfferedItsRepair() throws Exception {
        open();
        // zhognguo swaps the n and g of zhong, yet 中国 must be offered and commit.
        tap("z", "h", "o", "g", "n", "g", "u", "o", "中国");
        assertEquals("中国", text());
    }

    @Test
    public void nineKeyRepeatedKeysOfferRepeatedHeads() throws Exception {
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putBoolean("nine", true).commit();
        open();
        // Two presses of GHI (44) must offer the doubled 哈哈.
        tap("GHI", "GHI", "哈哈");
        assertEquals("哈哈", text());
    }

    @Test
    public void afterACommitTheContinuationIsPredictedUnlessSwitchedOffOrDeleting() throws Exception {
        open();
        tap("n", "i", "h", "a", "o", "你好");
        String next = candidates().get(0);
        tap(next);
        assertEquals("你好" + next, text());
        tap("n", "⌫");
        assertTrue(candidates().toString(), candidates().isEmpty());
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putBoolean("context", false).commit();
        tap("s", "h", "i", "是");
        assertTrue(candidates().toString(), candidates().isEmpty());
    }

    @Test
    public void englishCompletionTakesTheWordBeforeTheCursorAndSkipsPasswords() throws Exception {
        open(InputType.TYPE_CLASS_TEXT, "wor");
        tap("word");
        assertEquals("word ", text());
        open(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "wor");
        assertTrue(find(keyboard, "word") == null);
    }

    @Test
    public void keyPressesGiveTheHapticFeedbackOfTheSetting() throws Exception {
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putString("feedback", "off").commit();
        open();
        View key = find(keyboard, "a");
        key.performClick();
        assertEquals(-1, org.robolectric.Shadows.shadowOf(key).lastHapticFeedbackPerformed());
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putString("feedback", "strong").commit();
        key.performClick();
        assertEquals(android.view.HapticFeedbackConstants.VIRTUAL_KEY, org.robolectric.Shadows.shadowOf(key).lastHapticFeedbackPerformed());
    }

    @Test
    public void nineKeyRailOffersTheCommonSymbolsAndTheSyllablesOfTheDigits() throws Exception {
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putBoolean("nine", true)
                .putString("rail0", "《").putString("rail1", "》").putString("rail2", "@").putString("rail3", "#").commit();
        open();
        assertTrue(find(keyboard, "《") != null && find(keyboard, "》") != null && find(keyboard, "#") != null);
        tap("@");
        assertEquals("@", text());
        tap("PQRS", "GHI");
        assertTrue(find(keyboard, "qi") != null && find(keyboard, "ri") != null);
        // The rail narrows the engine's rows and the keyboard's spelling repairs alike.
        tap("qi");
        List<String> shown = candidates();
        assertTrue(shown.toString(), shown.contains("其") && !shown.contains("日") && !shown.contains("提") && !shown.contains("是"));
    }

    @Test
    public void personalResetClearsWhatTheKeyboardLearnedAndTypingGoesOn() throws Exception {
        open();
        NativeCore.learnPhrase("ling he", "灵鹤");
        assertEquals(1, NativeCore.autoPhraseStatus("ling he"));
        PersonalReset.request(app, "test");
        settle();
        assertEquals(0, NativeCore.autoPhraseStatus("ling he"));
        tap("n", "i", "h", "a", "o", "你好");
        assertEquals("你好", text());
    }

    @Test
    public void personalPhrasesFromTheLexiconAreOfferedFirst() throws Exception {
        open();
        new PersonalLexicon(new java.io.File(app.getFilesDir(), "Shared")).upsert(new PersonalLexicon.Entry(
                java.util.UUID.randomUUID().toString(), "phrase", "灵鹤输入法", "lh"), null);
        PersonalChangeSignal.notifyChanged(app);
        settle();
        tap("l", "h", "灵鹤输入法");
        assertEquals("灵鹤输入法", text());
    }

    @Test
    public void nineKeyDigitsGiveChinese() throws Exception {
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putBoolean("nine", true).commit();
        open();
        tap("MNO", "GHI", "GHI", "ABC", "MNO", "你好");
        assertEquals("你好", text());
        // Digits whose own candidates are rare are completed to a common word that they begin.
        tap("ABC", "DEF", "PQRS", "测试");
        assertEquals("你好测试", text());
    }

    @Test
    public void englishKeysCommitLettersAndSuggestWords() throws Exception {
        open();
        tap("中", "h", "e", "l");
        assertEquals("hel", text());
        tap("hello");
        assertEquals("hello ", text());
    }

    @Test
    public void deleteEditsTheCompositionThenTheTextAndResetCancelsIt() throws Exception {
        open();
        tap("n", "i", "⌫");
        assertTrue(find(keyboard, "n") != null && "n".equals(((TextView) ((ViewGroup) keyboard).getChildAt(0)).getText().toString()));
        tap("⌫", "中", "a", "b", "⌫");
        assertEquals("a", text());
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putBoolean("nine", true).commit();
        tap("英");
        tap("MNO", "GHI", "重输");
        assertEquals("", ((TextView) ((ViewGroup) keyboard).getChildAt(0)).getText().toString());
        assertEquals("a", text());
    }

    @Test
    public void holdingSpaceAndSlidingMovesTheCursor() throws Exception {
        open();
        tap("中", "a", "b", "c");
        View space = find(keyboard, "English");
        long down = SystemClock.uptimeMillis();
        space.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 10, 0));
        ShadowLooper.idleMainLooper(400, java.util.concurrent.TimeUnit.MILLISECONDS);
        space.dispatchTouchEvent(MotionEvent.obtain(down, down + 500, MotionEvent.ACTION_MOVE, 100 - 2 * 9 * app.getResources().getDisplayMetrics().density - 1, 10, 0));
        space.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 60, 10, 0));
        settle();
        assertEquals(1, editor.getSelectionStart());
        assertEquals("abc", text());
    }

    @Test
    public void symbolsCommitAndPairAroundTheCursor() throws Exception {
        open();
        tap("符号", "（");
        assertEquals("（）", text());
        assertEquals(1, editor.getSelectionStart());
        tap("，");
        assertEquals("（，）", text());
    }

    @Test
    public void clipboardCandidatePastesTheCopiedText() throws Exception {
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "灵鹤 12"));
        Settings.Secure.putString(app.getContentResolver(), "default_input_method", app.getPackageName() + "/.LingheInputService");
        open();
        tap("剪贴板 · 灵鹤 12");
        assertEquals("灵鹤 12", text());
    }

    @Test
    public void keyboardTakesTheThemeModeAndAccentFromSettings() throws Exception {
        app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit()
                .putString("appearance-mode", "dark").putString("appearance-accent", "amber").commit();
        open();
        assertEquals(InputTheme.background(true), ((android.graphics.drawable.ColorDrawable) keyboard.getBackground()).getColor());
        assertEquals(InputTheme.accent("amber", true), ((TextView) find(keyboard, "⏎")).getCurrentTextColor());
    }
}
