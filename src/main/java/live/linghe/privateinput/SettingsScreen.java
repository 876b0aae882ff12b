/*
 * Builds the shared frame of each settings page: a vertical root holding a 56dp Toolbar that
 * becomes the activity's action bar, and a padded content column that is either wrapped in a
 * ScrollView or added directly. The caller fills the returned column. interceptBack returns an
 * opaque token, null below API 33, which is later passed to releaseBack to unregister.
 */
package live.linghe.privateinput;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toolbar;
import android.window.OnBackInvokedCallback;

/**
 * 设置页使用系统 Toolbar 作为标题栏，颜色跟随 Ui 的深浅主题；Android 13+ 通过
 * OnBackInvokedCallback 拦截返回。
 */
final class SettingsScreen {
    /**
     * Returns null on releases before API 33, where no callback is registered; releaseBack ignores
     * null.
     */
    static Object interceptBack(Activity activity, Runnable callback) {
        if (Build.VERSION.SDK_INT < 33) return null;
        return Api33.register(activity, callback);
    }

    static void releaseBack(Activity activity, Object callback) {
        if (callback != null && Build.VERSION.SDK_INT >= 33) Api33.unregister(activity, callback);
    }

    /**
     * Holds every reference to OnBackInvokedCallback and its dispatcher, and is reached only after
     * the SDK_INT check.
     */
    private static final class Api33 {
        static Object register(Activity activity, Runnable callback) {
            // The Runnable is wrapped in a new OnBackInvokedCallback, and that wrapper is returned
            // because unregistering needs the same instance.
            OnBackInvokedCallback system = callback::run;
            activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, system
            );
            return system;
        }

        static void unregister(Activity activity, Object callback) {
            activity.getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) callback
            );
        }
    }

    /**
     * Defaults to a scrollable page.
     */
    static LinearLayout content(Activity activity, String title, boolean withUpButton) {
        return content(activity, title, withUpButton, true);
    }

    static LinearLayout content(
            Activity activity, String title, boolean withUpButton, boolean scrollable
    ) {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Ui.page(activity));

        Toolbar toolbar = new Toolbar(activity);
        toolbar.setTitleTextColor(Ui.text(activity));
        toolbar.setSubtitleTextColor(Ui.muted(activity));
        toolbar.setBackgroundColor(Ui.page(activity));
        toolbar.setTitle(title);
        toolbar.setContentInsetStartWithNavigation(Ui.dp(activity, 16));
        toolbar.setElevation(0f);
        root.addView(
                toolbar, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(activity, 56)
                )
        );
        // The Toolbar becomes the action bar; title, up button and its content description are
        // then set through getActionBar when one is present.
        activity.setActionBar(toolbar);
        if (activity.getActionBar() != null) {
            activity.getActionBar().setTitle(title);
            activity.getActionBar().setDisplayHomeAsUpEnabled(withUpButton);
            activity.getActionBar().setHomeActionContentDescription("返回");
        }

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(
                Ui.dp(activity, 20), Ui.dp(activity, 8), Ui.dp(activity, 20), Ui.dp(activity, 24)
        );
        // In both branches the content takes the remaining height through a zero height and weight
        // 1; fillViewport lets short content still stretch to that height inside the ScrollView.
        if (scrollable) {
            ScrollView scroll = new ScrollView(activity);
            scroll.setFillViewport(true);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.addView(
                    container,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    )
            );
            root.addView(
                    scroll,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                    )
            );
        } else {
            root.addView(
                    container,
                    new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
                    )
            );
        }
        activity.setContentView(root);
        // Pads the root by the system window insets so the toolbar and content stay clear of the
        // status and navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(
                    insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom()
            );
            return insets;
        });
        activity.getWindow().setStatusBarColor(Ui.page(activity));
        activity.getWindow().setNavigationBarColor(Ui.page(activity));
        // The ternary binds looser than |, so a dark theme clears the flags and a light theme sets
        // both the light status bar and light navigation bar flags, giving dark icons on the light
        // page colour.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                Ui.dark(activity) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
        return container;
    }

    private SettingsScreen() {
    }
}
