package live.linghe.privateinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import live.linghe.stubs.AndroidKeyStoreStandIn;
import live.linghe.stubs.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Device sync against the sync service stand-in in stubs/, at https://localhost. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String ENDPOINT = "https://localhost";
    private final Context app = RuntimeEnvironment.getApplication();
    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        AndroidKeyStoreStandIn.install();
        // The clipboard bridge is the process's one instance; each test has a fresh application.
        org.robolectric.util.ReflectionHelpers.setStaticField(AutoClipboardBridge.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(ActivityArchiveManager.class, "instance", null);
        server = new SyncServer(443, "target/sync-server.p12");
    }

    @After
    public void stopServer() { server.stop(); }

    /** Another device's sync store: its own files directory, as on another phone. */
    private SyncStore store(String device) { return new SyncStore(device(device), device); }

    /** Another device in this process: its own files and preferences. */
    private Context device(String name) {
        File files = new File(app.getFilesDir(), name);
        return new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public File getFilesDir() { return files; }
            @Override public android.content.SharedPreferences getSharedPreferences(String file, int mode) {
                return app.getSharedPreferences(name + "-" + file, mode);
            }
        };
    }

    /** This device creates a group and another device joins it: the other device's client. */
    private SyncClient joined(Context other) throws Exception {
        SyncClient owner = new SyncClient(app);
        owner.createGroup(ENDPOINT);
        SyncClient member = new SyncClient(other);
        member.join(owner.invite().getString("code"), ENDPOINT);
        owner.synchronize();
        member.synchronize();
        return member;
    }

    static void waitFor(Activity activity, String text) throws InterruptedException {
        BooleanSupplier done = () -> String.join("\n", shown(activity)).contains(text);
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue(text + " in " + shown(activity), done.getAsBoolean());
    }

    static List<String> shown(Activity activity) {
        return AppStartTest.texts(activity.getWindow().getDecorView(), new ArrayList<>());
    }

    /** The first view, depth first, that is wanted. */
    static View first(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        return null;
    }

    static EditText field(View view, String hint) {
        return (EditText) first(view, v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
    }

    interface Condition { boolean holds() throws Exception; }

    /** Lets the app's timers run, a second at a time, until the condition holds or a minute passes. */
    static void advanceUntil(Condition condition) throws Exception {
        for (int i = 0; i < 60 && !condition.holds(); i++) {
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            Thread.sleep(100);
        }
    }

    static void click(Activity activity, String label) {
        KeyboardServiceTest.find(activity.getWindow().getDecorView(), label).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceJoinsAGroupByCode() throws Exception {
        SyncClient owner = new SyncClient(app, store("owner"));
        owner.createGroup(ENDPOINT);
        String code = owner.invite().getString("code");
        DeviceSyncActivity activity = Robolectric.buildActivity(DeviceSyncActivity.class).setup().get();
        waitFor(activity, "尚未连接设备组");
        View root = activity.getWindow().getDecorView();
        field(root, "HTTPS 同步服务器").setText(ENDPOINT);
        field(root, "六位接入码").setText(code);
        click(activity, "加入设备组");
        waitFor(activity, "等待邀请设备完成连接");
        owner.synchronize();
        click(activity, "立即重试");
        waitFor(activity, "2 台设备");
        assertEquals(2, owner.members());
    }

    /** This app creates a group and opens an invitation; the dialog shows its code and QR. */
    private DeviceSyncActivity ownerInviting() throws Exception {
        DeviceSyncActivity activity = Robolectric.buildActivity(DeviceSyncActivity.class).setup().get();
        waitFor(activity, "尚未连接设备组");
        field(activity.getWindow().getDecorView(), "HTTPS 同步服务器").setText(ENDPOINT);
        click(activity, "创建独立设备组");
        waitFor(activity, "1 台设备");
        click(activity, "添加设备");
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void invitationQRCarriesAWorkingPairingLink() throws Exception {
        DeviceSyncActivity activity = ownerInviting();
        ImageView image = (ImageView) first(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                v -> v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                java.util.Map.of(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        SyncClient joiner = new SyncClient(app, store("joiner"));
        joiner.joinQR(link);
        click(activity, "立即同步");
        waitFor(activity, "2 台设备");
        joiner.synchronize();
        assertTrue(joiner.connected());
        assertEquals(2, joiner.members());
    }

    private static String code() {
        for (String text : AppStartTest.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (text.matches("[0-9]{6}")) return text;
        throw new AssertionError("no code shown");
    }

    @Test
    public void applicationPollApprovesJoinsAndReportsAnUnreachableServer() throws Exception {
        DeviceSyncActivity activity = ownerInviting();
        SyncClient joiner = new SyncClient(app, store("joiner"));
        joiner.join(code(), ENDPOINT);
        // While the invitation is open the application polls every 3 s and approves the claim.
        advanceUntil(() -> {
            joiner.synchronize();
            return joiner.connected();
        });
        assertTrue(joiner.connected());
        server.stop();
        String message = "暂时无法连接同步服务，将自动重试";
        advanceUntil(() -> String.join("\n", shown(activity)).contains(message));
        waitFor(activity, message);
    }

    @Test
    public void leavingClearsThisDeviceAndTheGroupDropsIt() throws Exception {
        DeviceSyncActivity activity = ownerInviting();
        SyncClient joiner = new SyncClient(app, store("joiner"));
        joiner.join(code(), ENDPOINT);
        click(activity, "立即同步");
        waitFor(activity, "2 台设备");
        joiner.synchronize();
        ShadowDialog.getLatestDialog().dismiss();
        click(activity, "退出设备组");
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(activity, "已离组，本机个人资料已清除");
        joiner.synchronize();
        assertEquals(1, joiner.members());
        assertFalse(new SyncClient(app).connected());
    }

    @Test
    public void recentLearningReachesTheOtherDevice() throws Exception {
        SyncClient owner = new SyncClient(app, store("owner"));
        owner.createGroup(ENDPOINT);
        SyncClient joiner = new SyncClient(app, store("joiner"));
        joiner.join(owner.invite().getString("code"), ENDPOINT);
        owner.synchronize();
        joiner.synchronize();
        // Only learning is shared, so every pass is a learning pass.
        owner.consent(true, false);
        // What the keyboard's learning checkpoint hands the recency store.
        LearningModel learned = new LearningModel();
        learned.record("ling he", "灵鹤", "灵鹤");
        new RecentLearningStore(app.getFilesDir()).mergeLegacy(learned.export());
        owner.synchronize();
        // The joining device does not share the owner's files.
        assertTrue(new File(app.getFilesDir(), "recent-learning-v2.json").delete());
        assertTrue(new File(app.getFilesDir(), "Shared/learning-v1.json").delete());
        joiner.synchronize();
        String ownerDevice = SyncCrypto.id(store("owner").load().getJSONObject("identity").getString("device"));
        assertTrue(store("joiner").load().getJSONObject("recencyExchangeV1").getJSONObject("known").has(ownerDevice));
        assertTrue(RecentLearningStore.legacyProjection(new RecentLearningStore(app.getFilesDir()).snapshot()).contains("灵鹤"));
    }

    @Test
    public void learningDeltaDiagnosticsPassOnTheRealStoreAndKeystore() throws Exception {
        org.json.JSONObject result = LearningDeltaDiagnostics.run(app, "0123456789abcdef");
        assertTrue(result.getInt("checks") > 0 && result.getBoolean("fixtureFilesRemoved"));
    }

    @Test
    public void cloudLearningDiagnosticsPassOverTheFixtureRecordedFromTheStandIn() throws Exception {
        assertTrue(CloudLearningDiagnostics.run(app, "0123456789abcdef").getInt("checks") > 0);
    }

    @Test
    public void liveClipboardTextReachesTheOpenKeyboardOnce() throws Exception {
        // This app's keyboard is the one in use, so it may write shared text to the clipboard.
        android.provider.Settings.Secure.putString(app.getContentResolver(),
                android.provider.Settings.Secure.DEFAULT_INPUT_METHOD, app.getPackageName() + "/.LingheInputService");
        Context other = device("other");
        SyncClient sender = joined(other);
        // The other device's user consents to clipboard sync; its next pass gets a live credential.
        ClipboardSyncConsent.set(other.getSharedPreferences("sync-consent", Context.MODE_PRIVATE), true);
        sender.synchronize();
        // The keyboard is open in another app: the clipboard bridge syncs while it is.
        LingheInputService keyboard = Robolectric.buildService(LingheInputService.class).create().get();
        android.view.inputmethod.EditorInfo field = new android.view.inputmethod.EditorInfo();
        field.inputType = android.text.InputType.TYPE_CLASS_TEXT;
        field.packageName = "com.example.notes";
        View rail = keyboard.onCreateInputView();
        keyboard.onStartInputView(field, false);
        android.content.ClipboardManager clipboard = app.getSystemService(android.content.ClipboardManager.class);
        // This device's live channel starts from what is already there, then takes what comes.
        long ready = System.currentTimeMillis();
        advanceUntil(() -> new ClipboardLiveStore(app).snapshot().optLong("lastSuccessAt") > ready);
        // The other phone publishes a sealed text on its live channel (its own bridge is not this
        // process's, so it posts the batch itself).
        org.json.JSONObject credential = new ClipboardLiveStore(other).snapshot().getJSONObject("credential");
        long now = System.currentTimeMillis() / 1000;
        ClipboardLiveClient.post(ENDPOINT, ClipboardLiveWire.request(credential, new org.json.JSONObject()
                .put("after", 0).put("limit", 16).put("publish", ClipboardLiveWire.seal("从另一台设备共享", credential, now)), now));
        advanceUntil(() -> hasClip(clipboard, "从另一台设备共享"));
        assertTrue(hasClip(clipboard, "从另一台设备共享"));
        assertFalse(ClipboardOnceReceipts.claim(app, 1, "从另一台设备共享", PersonalReset.generation(app)));
        // The next field offers it on the candidate rail.
        keyboard.onFinishInputView(false);
        keyboard.onStartInputView(field, false);
        ShadowLooper.idleMainLooper();
        assertTrue(String.join("|", AppStartTest.texts(rail, new ArrayList<>())).contains("从另一台设备共享"));
    }

    /** Commits 你好 (or what the keys give) through the keyboard in a field of the given app. */
    private void typeIn(String source, int inputType, String... keys) throws Exception {
        KeyboardServiceTest keyboard = new KeyboardServiceTest();
        keyboard.prefer26Keys();
        keyboard.open(inputType, "", source);
        keyboard.tap(keys.length > 0 ? keys : new String[]{"n", "i", "h", "a", "o", "你好"});
    }

    /** Lets the application's sync pass run, as it does while one of its screens is open. */
    private void syncPass(Condition until) throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        advanceUntil(until);
        screen.pause().stop().destroy();
    }

    @Test
    public void archivedTextOfTheChosenAppReachesTheGroupWithItsSourceContext() throws Exception {
        new SyncClient(app).createGroup(ENDPOINT);
        ActivityArchiveManager archive = ActivityArchiveManager.get(app);
        archive.setEnabled(true);
        archive.source("com.example.notes", true);
        typeIn("com.example.notes", android.text.InputType.TYPE_CLASS_TEXT);
        typeIn("com.example.chat", android.text.InputType.TYPE_CLASS_TEXT);
        typeIn("com.example.notes", android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // What the keyboard's clipboard candidate pastes is captured by the clipboard.
        android.provider.Settings.Secure.putString(app.getContentResolver(), "default_input_method", app.getPackageName() + "/.LingheInputService");
        app.getSystemService(android.content.ClipboardManager.class).setPrimaryClip(android.content.ClipData.newPlainText("", "灵鹤 12"));
        typeIn("com.example.notes", android.text.InputType.TYPE_CLASS_TEXT, "剪贴板 · 灵鹤 12");
        syncPass(() -> archive.entries().getJSONObject(0).getBoolean("uploaded"));
        assertEquals(1, server.activityUploads().size());
        org.json.JSONArray records = server.activityUploads().get(0).getJSONArray("records");
        assertEquals(2, records.length());
        assertEquals("clipboard", records.getJSONObject(1).getJSONObject(ActivitySourceContext.KEY).getString("capture_component"));
        assertEquals("你好", records.getJSONObject(0).getString("text"));
        org.json.JSONObject source = records.getJSONObject(0).getJSONObject(ActivitySourceContext.KEY);
        assertEquals("com.example.notes", source.getString("source_app_id"));
        assertEquals("keyboard", source.getString("capture_component"));
        assertEquals("pinyin", source.getString("layout"));
        assertEquals("text", source.getString("field_type"));
    }

    @Test
    public void withoutConsentNothingIsKeptOrSent() throws Exception {
        new SyncClient(app).createGroup(ENDPOINT);
        ActivityArchiveManager.get(app).source("com.example.notes", true);
        typeIn("com.example.notes", android.text.InputType.TYPE_CLASS_TEXT);
        syncPass(() -> false);
        assertEquals(0, ActivityArchiveManager.get(app).entries().length());
        assertTrue(server.activityUploads().isEmpty());
    }

    @Test
    public void aLargeArchiveUploadArrivesGzippedAndWhole() throws Exception {
        SyncClient client = new SyncClient(app);
        client.createGroup(ENDPOINT);
        ActivityArchiveManager archive = ActivityArchiveManager.get(app);
        archive.setEnabled(true);
        archive.source("com.example.notes", true);
        ActivityArchiveManager.InputProvider notes = new ActivityArchiveManager.InputProvider() {
            @Override public String sourceApp() { return "com.example.notes"; }
            @Override public int inputType() { return android.text.InputType.TYPE_CLASS_TEXT; }
            @Override public int imeOptions() { return 0; }
            @Override public String layout() { return "nine"; }
        };
        String long_ = String.join("", java.util.Collections.nCopies(800, "灵鹤"));
        for (int i = 0; i < 3; i++) assertTrue(archive.record(notes, i + long_, "keyboard"));
        archive.upload(client);
        org.json.JSONObject upload = server.activityUploads().get(0);
        assertTrue(upload.getBoolean("gzip"));
        assertEquals(3, upload.getJSONArray("records").length());
        assertEquals("2" + long_, upload.getJSONArray("records").getJSONObject(2).getString("text"));
    }

    /** What a device's keyboard checkpoint hands its learning model: text chosen count times for its reading. */
    private static void learn(Context device, String text, String reading, int count) throws Exception {
        new LearningCoordinator(device.getFilesDir(), new File(device.getFilesDir(), "Shared")).checkpoint(new LearningCoordinator.Engine() {
            @Override public int exportTo(File file) throws Exception {
                java.nio.file.Files.write(file.toPath(), (text + "\t" + reading + "\t" + count + "\n").getBytes("UTF-8"));
                return 1;
            }
            @Override public int importFrom(File file) { return 0; }
            @Override public int reset(LearningModel.Entry entry) { return 0; }
        }, new File(device.getFilesDir(), "learning-cache"), false);
    }

    private List<String> candidatesFor(String... keys) throws Exception {
        KeyboardServiceTest keyboard = new KeyboardServiceTest();
        keyboard.prefer26Keys();
        keyboard.open(android.text.InputType.TYPE_CLASS_TEXT, "", "com.example.notes");
        keyboard.tap(keys);
        return keyboard.candidates();
    }

    @Test
    public void cloudRankingOfAnotherDeviceLeadsOnThisKeyboardUntilSwitchedOff() throws Exception {
        Context other = device("other");
        SyncClient publisher = joined(other);
        new SyncClient(app).consent(true, false);
        publisher.consent(true, false);
        assertFalse("氏".equals(candidatesFor("s", "h", "i").get(0)));
        // The other phone chose 氏 for "shi" again and again.
        learn(other, "氏", "shi", 9);
        DeviceSyncActivity activity = Robolectric.buildActivity(DeviceSyncActivity.class).setup().get();
        waitFor(activity, "2 台设备");
        android.content.SharedPreferences consent = app.getSharedPreferences("sync-consent", Context.MODE_PRIVATE);
        click(activity, "云端词频优化");
        advanceUntil(() -> consent.getBoolean("cloud-learning-rank-authorized", false));
        publisher.configureCloudLearning(true, true);
        new SyncClient(app).synchronize();
        assertTrue(consent.getBoolean("cloud-learning-rank-valid", false));
        assertEquals("氏", candidatesFor("s", "h", "i").get(0));
        click(activity, "云端词频优化");
        advanceUntil(() -> !consent.getBoolean("cloud-learning-enabled", true) && !consent.getBoolean("cloud-learning-revoke-pending", true));
        assertFalse("氏".equals(candidatesFor("s", "h", "i").get(0)));
    }

    private static boolean hasClip(android.content.ClipboardManager clipboard, String text) {
        return clipboard.hasPrimaryClip() && text.contentEquals(clipboard.getPrimaryClip().getItemAt(0).getText());
    }
}
