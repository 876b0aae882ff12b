/*
 * Turns the primary clipboard into a candidate value, or a short status string, only when four
 * conditions hold. The feature must be on, the editor must pass ActivityArchiveRules.safeInput,
 * the device must not be locked, and this package must be the default input method. read and
 * metadata apply these conditions in the same order. decode then accepts only single-item
 * plain-text clips.
 */
package live.linghe.privateinput;

import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;

/** Reads the primary clipboard for candidates while this IME is the active input method. */
final class ClipboardCandidateReader {
  private ClipboardCandidateReader() {}

  /**
   * Returns null when any condition fails, when the clip lacks plain text, or when a system
   * service throws a RuntimeException.
   */
  static ClipboardCandidateState.Value read(
      Context context, EditorInfo editor, boolean enabled) {
    if (!enabled
        || editor == null
        || !ActivityArchiveRules.safeInput(
            editor.inputType, editor.imeOptions, true)) {
      return null;
    }
    KeyguardManager keyguard =
        (KeyguardManager)
            context.getSystemService(Context.KEYGUARD_SERVICE);
    if (keyguard != null && keyguard.isKeyguardLocked()) return null;
    try {
      // The secure setting must name a component of this package, checked by the "package/"
      // prefix.
      String active =
          Settings.Secure.getString(
              context.getContentResolver(), "default_input_method");
      if (active == null
          || !active.startsWith(context.getPackageName() + "/")) return null;
      ClipboardManager manager =
          (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (manager == null) return null;
      ClipDescription description = manager.getPrimaryClipDescription();
      if (description == null || !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN))
        return null;
      return decode(manager.getPrimaryClip());
    } catch (RuntimeException ignored) {
      return null;
    }
  }

  /**
   * Builds a change signature from the clip description without reading clip content. It returns
   * "unavailable" for failed conditions or errors and "empty-or-denied" when there is no
   * description. It returns null when the timestamp is not positive. Otherwise it joins the
   * timestamp, plain-text flag and sensitive flag with colons, e.g. "42:true:false".
   */
  static String metadata(Context context, EditorInfo editor, boolean enabled) {
    if (!enabled
        || editor == null
        || !ActivityArchiveRules.safeInput(
            editor.inputType, editor.imeOptions, true)) return "unavailable";
    KeyguardManager keyguard =
        (KeyguardManager)
            context.getSystemService(Context.KEYGUARD_SERVICE);
    if (keyguard != null && keyguard.isKeyguardLocked()) return "unavailable";
    try {
      String active =
          Settings.Secure.getString(
              context.getContentResolver(), "default_input_method");
      if (active == null
          || !active.startsWith(context.getPackageName() + "/"))
        return "unavailable";
      ClipboardManager manager =
          (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
      if (manager == null) return "unavailable";
      ClipDescription description =
          manager.getPrimaryClipDescription();
      if (description == null) return "empty-or-denied";
      if (description.getTimestamp() <= 0) return null;
      PersistableBundle extras = description.getExtras();
      return description.getTimestamp()
          + ":"
          + description.hasMimeType(
              ClipDescription.MIMETYPE_TEXT_PLAIN)
          + ":"
          + (extras != null
              && extras.getBoolean(
                  ClipDescription.EXTRA_IS_SENSITIVE, false));
    } catch (RuntimeException ignored) {
      return "unavailable";
    }
  }

  /**
   * Rejects clips with other than one item or without a plain-text description, and items carrying
   * a URI, an intent or no text. The received flag comes from a boolean extra on the description,
   * defaulting to false.
   */
  static ClipboardCandidateState.Value decode(ClipData clip) {
    if (clip == null
        || clip.getItemCount() != 1
        || clip.getDescription() == null
        || !clip.getDescription()
            .hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
      return null;
    }
    PersistableBundle extras = clip.getDescription().getExtras();
    ClipData.Item item = clip.getItemAt(0);
    if (item.getUri() != null
        || item.getIntent() != null
        || item.getText() == null) return null;
    return ClipboardCandidateState.Value.create(
            item.getText().toString(),
            clip.getDescription().getTimestamp(),
            extras != null
                && extras.getBoolean(
                    "live.linghe.clipboard.auto.incoming", false));
  }
}
