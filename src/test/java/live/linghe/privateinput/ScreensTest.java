/*
 * Drives the app's settings screens under Robolectric, finding rows and dialog items by their
 * visible text and clicking them, then checks the saved preferences, the learned data or the lists
 * shown. Screens that load data off the main thread are awaited with waitFor, which alternates
 * idling the main looper with short real sleeps. Tests cover the theme mode setting, adding to the
 * personal lexicon with reading checks, listing and forgetting learned vocabulary, and the
 * activity archive's consent, sources, records and clearing.
 */
package live.linghe.privateinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Polls up to 200 times with 20 ms sleeps, about four seconds, because background threads run
     * in real time while their results posted to the main thread run only when the looper is
     * idled; still false at the end fails the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static View find(View view, String label) {
        return KeyboardServiceTest.find(view, label);
    }

    private static List<String> shown(Activity activity) {
        return AppStartTest.texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /**
     * A label is often not clickable itself, so the walk climbs to the nearest ancestor with a
     * click listener; if none has one it fails once it leaves the view tree.
     */
    private static void clickRow(View root, String label) {
        View view = find(root, label);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsSaveAndApplyTheThemeMode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 外观 opens the appearance screen, whose 明暗模式 row opens a choice dialog; picking 深色 must
        // save "dark" and make Ui.dark true.
        clickRow(activity.getWindow().getDecorView(), "外观");
        clickRow(activity.getWindow().getDecorView(), "明暗模式");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), "深色").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("dark", app.getSharedPreferences("keyboard", Context.MODE_PRIVATE).getString("appearance-mode", ""));
        assertTrue(Ui.dark(app));
    }

    @Test
    public void personalLexiconAddsAPhraseAndRefusesAnInvalidReading() throws Exception {
        PersonalLexiconActivity activity = Robolectric.buildActivity(PersonalLexiconActivity.class).setup().get();
        // 新增 is awaited until enabled, since the list is still loading before then.
        waitFor(() -> find(activity.getWindow().getDecorView(), "新增") != null && find(activity.getWindow().getDecorView(), "新增").isEnabled());
        find(activity.getWindow().getDecorView(), "新增").performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View body = dialog.getWindow().getDecorView();
        List<EditText> fields = new ArrayList<>();
        collect(body, fields);
        // The first field takes the text and the second the reading; "lingx he" must be refused
        // with an error on the reading field, and the dialog stays open for the valid reading,
        // after which the list must show the phrase.
        fields.get(0).setText("灵鹤");
        fields.get(1).setText("lingx he");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("an invalid reading is refused", fields.get(1).getError() != null);
        fields.get(1).setText("ling he");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(activity).contains("灵鹤"));
    }

    /**
     * Collects in depth-first order, which is the order the dialog's fields are read in above.
     */
    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    @Test
    public void learnedVocabularyListsWhatTheKeyboardLearnedAndForgetsIt() throws Exception {
        // The engine learns 灵鹤 and a checkpoint runs through an adapter whose export writes
        // learning.txt into the cache directory and renames it to the requested file, returning
        // the row count or -1 when the rename fails; import and reset do nothing and return 0. The
        // phrase thus reaches the coordinator's model, which the vocabulary screen lists.
        LearningCoordinator coordinator = new LearningCoordinator(app.getFilesDir(), new File(app.getFilesDir(), "Shared"));
        NativeEnginePaths paths = LingheInputService.enginePaths(app);
        NativeCore.create(paths.shared, paths.user);
        NativeCore.learnPhrase("ling he", "灵鹤");
        File cache = new File(app.getCacheDir(), "learning");
        cache.mkdirs();
        coordinator.checkpoint(new LearningCoordinator.Engine() {
            @Override public int exportTo(File file) throws Exception {
                int rows = NativeCore.exportLearning(cache.getPath());
                return new File(cache, "learning.txt").renameTo(file) ? rows : -1;
            }
            @Override public int importFrom(File file) { return 0; }
            @Override public int reset(LearningModel.Entry entry) { return 0; }
        }, cache, false);
        LearnedVocabularyActivity activity = Robolectric.buildActivity(LearnedVocabularyActivity.class).setup().get();
        waitFor(() -> shown(activity).contains("灵鹤"));
        clickRow(activity.getWindow().getDecorView(), "灵鹤");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The third item of the row's dialog forgets the phrase; it must leave the list, and any
        // entry the coordinator still holds for it must be marked deleted.
        org.robolectric.Shadows.shadowOf(dialog).clickOnItem(2);
        waitFor(() -> !shown(activity).contains("灵鹤"));
        for (LearningModel.Entry entry : coordinator.entries()) if (entry.text.equals("灵鹤")) assertTrue(entry.deleted);
    }

    @Test
    public void activityArchiveTakesConsentAndSourcesShowsWhatWasKeptAndClears() throws Exception {
        // The manager is a process-wide singleton; this test's application gets its own.
        org.robolectric.util.ReflectionHelpers.setStaticField(ActivityArchiveManager.class, "instance", null);
        // A launcher entry labelled Notes is registered for com.example.notes so the archive
        // screen can offer it as a source.
        ActivityArchiveManager archive = ActivityArchiveManager.get(app);
        android.content.pm.ResolveInfo notes = new android.content.pm.ResolveInfo();
        notes.activityInfo = new android.content.pm.ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Main";
        notes.nonLocalizedLabel = "Notes";
        org.robolectric.Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new android.content.Intent(android.content.Intent.ACTION_MAIN).addCategory(android.content.Intent.CATEGORY_LAUNCHER), notes);
        org.robolectric.android.controller.ActivityController<ActivityArchiveActivity> screen = Robolectric.buildActivity(ActivityArchiveActivity.class).setup();
        ActivityArchiveActivity activity = screen.get();
        // Turning on 活动归档 and then selecting Notes must enable the archive with that package as a
        // source; the screen is then destroyed.
        find(activity.getWindow().getDecorView(), "活动归档").performClick();
        find(activity.getWindow().getDecorView(), "Notes").performClick();
        assertTrue(archive.enabled() && archive.sources().contains("com.example.notes"));
        screen.pause().stop().destroy();
        // Stands in for a plain text field in the notes app with the pinyin layout; recording
        // there must succeed because the archive is on and the app is a source.
        ActivityArchiveManager.InputProvider typed = new ActivityArchiveManager.InputProvider() {
            @Override public String sourceApp() { return "com.example.notes"; }
            @Override public int inputType() { return android.text.InputType.TYPE_CLASS_TEXT; }
            @Override public int imeOptions() { return 0; }
            @Override public String layout() { return "pinyin"; }
        };
        assertTrue(archive.record(typed, "你好", "keyboard"));
        ActivityArchiveActivity shown = Robolectric.buildActivity(ActivityArchiveActivity.class).setup().get();
        // A new screen must list the record as package and text on two lines; 清除归档 asks for
        // confirmation, and its positive button must empty both the list and the archive.
        waitFor(() -> shown(shown).contains("com.example.notes\n你好"));
        find(shown.getWindow().getDecorView(), "清除归档").performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !shown(shown).contains("com.example.notes\n你好"));
        assertEquals(0, archive.entries().length());
    }
}
