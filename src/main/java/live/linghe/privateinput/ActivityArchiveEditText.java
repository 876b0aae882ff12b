/*
 * An editor of the app's own screens (pairing codes, group names) whose text the keyboard must not
 * learn or archive: it asks every keyboard for no personalized learning.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

final class ActivityArchiveEditText extends EditText {
    ActivityArchiveEditText(Context context) { super(context); }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        return connection;
    }
}
