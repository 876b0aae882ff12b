/*
 * Turns raw facts about the input source into a read-only map of context fields with a stable
 * order. Each value is trimmed and dropped when it is blank, too long in UTF-8 or holds control
 * characters. A dropped value falls back to "unknown" or "unavailable". The app id and name are
 * added only when they are usable.
 */
package live.linghe.privateinput;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

final class ActivitySourceContext {
    static final String KEY = "org.linghe.context.v1";

    static Map<String, String> fields(
        String platform, String sourceApp, String displayName, String imeVersion,
        String imeBuild, String fieldType, String returnKey, String layout,
        String component
    ) {
        String app = bounded(sourceApp, 256);
        // An app id that holds a slash or backslash is rejected outright, which also drops the
        // display name, since the name is kept only with an id.
        if (
            app != null && (app.contains("/") || app.contains("\\"))
        ) app = null;
        String name = app == null ? null : bounded(displayName, 256);
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        out.put("platform", or(bounded(platform, 24), "unknown"));
        // The status is "unavailable" without an id, "identifier_only" with an id but no usable
        // name, and "available" when both are present.
        out.put("app_identity_status",
            app == null ? "unavailable" : name == null ? "identifier_only" : "available");
        out.put("capture_component", or(bounded(component, 48), "unknown"));
        if (app != null) out.put("source_app_id", app);
        if (name != null) out.put("source_app_name", name);
        out.put("input_method_version",
            or(bounded(imeVersion, 64), "unavailable"));
        out.put("input_method_build",
            or(bounded(imeBuild, 64), "unavailable"));
        out.put("field_type", or(bounded(fieldType, 64), "unavailable"));
        out.put("return_key", or(bounded(returnKey, 64), "unavailable"));
        out.put("layout", or(bounded(layout, 64), "unavailable"));
        return Collections.unmodifiableMap(out);
    }

    /**
     * Returns null for null, for empty text after trimming, for text over maxBytes in UTF-8, or
     * for text with any ISO control character. For example, 86 three-byte characters make 258
     * bytes, which exceeds 256.
     */
    private static String bounded(String value, int maxBytes) {
        if (value == null) return null;
        String trimmed = value.trim();
        if (
            trimmed.isEmpty()
                || trimmed.getBytes(StandardCharsets.UTF_8).length
                    > maxBytes
        ) return null;
        for (int i = 0; i < trimmed.length(); i++) {
            if (Character.isISOControl(trimmed.charAt(i))) return null;
        }
        return trimmed;
    }

    private static String or(String value, String fallback) {
        return value == null ? fallback : value;
    }
}
