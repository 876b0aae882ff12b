package live.linghe.privateinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import live.linghe.stubs.AndroidKeyStoreStandIn;
import live.linghe.stubs.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        server = new SyncServer(443, "target/sync-server.p12");
    }

    @After
    public void stopServer() { server.stop(); }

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

    static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = field(((ViewGroup) view).getChildAt(i), hint);
                if (found != null) return found;
            }
        return null;
    }

    static void click(Activity activity, String label) {
        KeyboardServiceTest.find(activity.getWindow().getDecorView(), label).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceJoinsAGroupByCode() throws Exception {
        SyncClient owner = new SyncClient(app, new SyncStore(app, "owner"));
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
}
