/*
 * Checks under Robolectric that the running application is the app's own LingheApplication and
 * that the main screen, once built, shows each of its seven settings rows and uses the light rose
 * theme. The texts helper collects the text of every TextView in a view tree; the keyboard and
 * screen tests reuse it to find labels and read candidates.
 */
package live.linghe.privateinput;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Walks depth first, parent before children, so the list follows tree order; EditText is a
     * TextView too, so typed text is collected as well. It returns the same list it was given, so
     * callers can write texts(root, new ArrayList<>()).
     */
    static List<String> texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        return out;
    }

    @Test
    public void applicationStartsAndMainActivityShowsItsSettingsRows() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LingheApplication);
        // setup() runs create, start, resume and makes the window visible, so the layout exists
        // before its texts are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
        for (String row : new String[]{"输入设置", "外观", "词库与学习", "设备与同步", "隐私与归档", "试打", "帮助与关于"}) {
            assertTrue(row + " in " + shown, shown.contains(row));
        }
        // Preferences start empty in each Robolectric test, so this is the theme chosen when
        // nothing has been saved.
        assertEquals(R.style.AppTheme_light_rose, Ui.themeId(activity));
    }
}
