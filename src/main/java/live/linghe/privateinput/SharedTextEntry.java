/*
 * Shows shared text as selectable 16sp text with a button beneath it, aligned to the end, whose
 * click passes that same text to the share consumer. The button's height is fixed at 44dp while its
 * minimum width is cleared so it sizes to the caption.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class SharedTextEntry extends LinearLayout {
    SharedTextEntry(Context context, String sharedText, String caption,
            Consumer<String> share) {
        super(context);
        setOrientation(VERTICAL);
        setPadding(0, Ui.dp(context, 8), 0, Ui.dp(context, 8));

        TextView text = new TextView(context);
        text.setText(sharedText);
        text.setTextSize(16);
        text.setTextColor(Ui.text(context));
        text.setTextIsSelectable(true);
        text.setPadding(0, 0, 0, Ui.dp(context, 4));
        addView(text, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
        ));

        Button button = new Button(context);
        button.setText(caption);
        button.setAllCaps(false);
        button.setTextColor(Ui.accent(context));
        // Both the TextView and the View minimum-width setters are cleared, since each keeps its
        // own minimum.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(Ui.dp(context, 44));
        button.setMinimumHeight(Ui.dp(context, 44));
        LinearLayout.LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT, Ui.dp(context, 44)
        );
        params.gravity = Gravity.END;
        Ui.pressable(button, Color.TRANSPARENT, 8);
        button.setOnClickListener(view -> share.accept(sharedText));
        addView(button, params);
    }
}
