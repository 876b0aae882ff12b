/*
 * Shared styling helpers for the app's screens and dialogs: they read the appearance mode and
 * accent stored in the "keyboard" preferences, decide light or dark from that mode plus the system
 * night flag through InputTheme, and turn the result into a theme style id, colors and rounded
 * backgrounds. Each color helper recomputes dark from current preferences and configuration, so
 * results follow setting changes without any cached state.
 */
package live.linghe.privateinput;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

final class Ui {
    /**
     * Sizes in dp; callers convert them with dp, as settingsButton does for BUTTON_HEIGHT.
     */
    static final int PAGE_INSET = 20;
    static final int ROW_INSET = 16;
    static final int ROW_HEIGHT = 56;
    static final int BUTTON_HEIGHT = 48;
    static final int KEY_RADIUS = 7;

    static String mode(Context context) {
        return context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).getString("appearance-mode", "system");
    }
    static String accentName(Context context) {
        return context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).getString("appearance-accent", "rose");
    }
    static boolean dark(Context context) {
        // The mask isolates the night bits of uiMode; InputTheme.dark combines this flag with the
        // stored mode, which defaults to system.
        boolean system = (context.getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES;
        return InputTheme.dark(mode(context), system);
    }
    static int themeId(Context context) {
        String family = dark(context) ? "dark" : "light";
        // The stored name goes through InputTheme.index and is read back from ACCENTS, so the
        // style name is built from an ACCENTS entry.
        String accent = InputTheme.ACCENTS[InputTheme.index(InputTheme.ACCENTS, accentName(context))];
        // For example dark with rose looks up "AppTheme_dark_rose"; getIdentifier returns 0 when
        // no such style exists, which both callers check.
        return context.getResources().getIdentifier("AppTheme_" + family + "_" + accent, "style", context.getPackageName());
    }
    static void prepareTheme(Context context) {
        int id = themeId(context);
        // setTheme replaces the theme, so it belongs before views are created; a 0 id leaves the
        // current theme.
        if (id != 0) context.setTheme(id);
    }
    static void refreshTheme(Context context) {
        int id = themeId(context);
        // applyStyle with force true overlays the style onto the live theme, overriding attributes
        // already set.
        if (id != 0) context.getTheme().applyStyle(id, true);
    }

    static int dp(Context context, float value) {
        // For example 48 dp at density 2.75 gives 132 pixels.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static int text(Context context) { return InputTheme.text(dark(context)); }
    static int muted(Context context) { return InputTheme.secondary(dark(context)); }
    static int page(Context context) { return InputTheme.background(dark(context)); }
    static int surface(Context context) { return InputTheme.key(dark(context)); }
    static int accent(Context context) { return InputTheme.accent(accentName(context), dark(context)); }
    static int rail(Context context) { return InputTheme.rail(dark(context)); }

    static Button settingsButton(Context context) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setTextSize(14);
        button.setTextColor(accent(context));
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // Both the TextView and View minimum widths are cleared so short labels are not widened.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(dp(context, BUTTON_HEIGHT));
        button.setMinimumHeight(dp(context, BUTTON_HEIGHT));
        button.setPadding(dp(context, 16), 0, dp(context, 16), 0);
        button.setGravity(Gravity.CENTER);
        button.setIncludeFontPadding(false);
        pressable(button, rail(context), 10);
        return button;
    }

    static void primary(Button button) {
        Context context = button.getContext();
        int[][] states = {new int[]{android.R.attr.state_pressed}, new int[0]};
        // The pressed color is listed first because the empty state matches everything; unpressed
        // text is near black on dark and white on light.
        button.setTextColor(new ColorStateList(states, new int[]{text(context), dark(context) ? 0xFF202024 : 0xFFFFFFFF}));
        pressable(button, accent(context), 10);
    }

    static void textButton(Button button) {
        button.setTextColor(accent(button.getContext()));
        pressable(button, Color.TRANSPARENT, 10);
    }

    static int divider(Context context) {
        return dark(context) ? 0xFF3C3C42 : 0xFFDEDEE3;
    }

    static GradientDrawable shape(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radius));
        return drawable;
    }

    static void dialog(AlertDialog dialog) {
        // The window is styled after show; a null window is skipped.
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(shape(dialog.getContext(), surface(dialog.getContext()), 16));
            // Clipping to the outline keeps content inside the rounded corners.
            dialog.getWindow().getDecorView().setClipToOutline(true);
        }
    }

    static void panel(View view) {
        view.setBackground(shape(view.getContext(), surface(view.getContext()), 14));
    }

    static void pressable(View view, int idle, int radius) {
        Context context = view.getContext();
        StateListDrawable state = new StateListDrawable();
        // Pressed must precede the empty catch-all state, since the first matching state wins.
        state.addState(new int[]{android.R.attr.state_pressed}, shape(context, InputTheme.selection(accentName(context), dark(context)), radius));
        state.addState(new int[0], shape(context, idle, radius));
        view.setBackground(state);
        // Clearing elevation and the state animator removes the default raised shadow and press
        // animation.
        view.setElevation(0);
        view.setStateListAnimator(null);
    }
}
