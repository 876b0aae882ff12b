/*
 * Builds the three QWERTY letter rows into a parent LinearLayout with every letter key at weight
 * 1. The middle row gets a 0.5 spacer on each side, and the bottom row gets caller-supplied
 * buttons of weight 1.5 at both ends. Letter buttons come from the factory, upper-cased when
 * uppercase is set.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.function.Function;
import java.util.function.Supplier;

final class EnglishKeyboardRows {
    private static final String[] ROWS = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};

    static String letters(int index) { return ROWS[index]; }
    /**
     * Row 0 has no outer slots. Weights then total 10 per row: top 10, middle 9+0.5+0.5, bottom
     * 7+1.5+1.5, so letter keys line up at equal width.
     */
    static float outerWeight(int row) { return row == 1 ? .5f : row == 2 ? 1.5f : 0f; }
    static boolean fullWidth(boolean chinese, boolean composition, boolean rightToLeft, boolean vertical) {
        return (chinese || composition) && !rightToLeft && !vertical;
    }

    static void populate(LinearLayout parent, int height, boolean uppercase,
            Function<Character, Button> factory, Supplier<Button> firstExtension,
            Supplier<Button> lastExtension) {
        Context context = parent.getContext();
        for (int row = 0; row < ROWS.length; row++) {
            LinearLayout layout = new LinearLayout(context);
            layout.setBaselineAligned(false);
            parent.addView(layout);
            if (row == 1) spacer(layout, outerWeight(row));
            // firstExtension and lastExtension are each called once, only for the bottom row.
            if (row == 2) add(layout, firstExtension.get(), height, outerWeight(row));
            for (char letter : letters(row).toCharArray()) {
                add(layout, factory.apply(uppercase ? Character.toUpperCase(letter) : letter),
                        height, 1f);
            }
            if (row == 1) spacer(layout, outerWeight(row));
            if (row == 2) add(layout, lastExtension.get(), height, outerWeight(row));
        }
    }

    private static void spacer(LinearLayout layout, float weight) {
        View spacer = new View(layout.getContext());
        spacer.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Zero width and 1 px tall, with width taken from the weight; hidden from accessibility so
        // screen readers skip it.
        layout.addView(spacer, new LinearLayout.LayoutParams(0, 1, weight));
    }

    private static void add(LinearLayout layout, Button button, int height, float weight) {
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                0, Ui.dp(layout.getContext(), height), weight);
        int margin = Ui.dp(layout.getContext(), 2f);
        parameters.setMargins(margin, margin, margin, margin);
        layout.addView(button, parameters);
    }
}
