/*
 * One key or rail button of the keyboard: a flat, non-focusable button that keeps the keyboard's
 * colours and never takes focus from the editor.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.widget.Button;

final class KeyboardButton extends Button {
    KeyboardButton(Context context) {
        super(context);
        setAllCaps(false);
        setFocusable(false);
        setSoundEffectsEnabled(false);
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
        setIncludeFontPadding(false);
    }
}
