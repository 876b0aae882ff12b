/*
 * Declares the JNI bridge to the native "linghe" library, which is loaded when this class is first
 * initialized. Most methods take a long session handle; create returns such a value and destroy
 * takes one. The other static methods handle phrase learning, candidate checks, language scoring
 * and learning import and export, and take no session. Results come back as strings, string
 * arrays, booleans and int or long codes whose meanings live entirely in the native code.
 */
package live.linghe.privateinput;

public final class NativeCore {
    static {
        // If the library cannot be loaded, class initialization fails with UnsatisfiedLinkError,
        // and any later use of this class then fails with NoClassDefFoundError.
        System.loadLibrary("linghe");
    }

    /**
     * Native code finds these methods by class name, method name and signature, so renaming,
     * moving or changing the parameters of any of them breaks the binding at call time.
     */
    public static native long create(String shared, String user);

    public static native void destroy(long session);

    public static native void mode(long session, boolean chineseMode, boolean fullMode);

    public static native void key(long session, int codePoint);

    public static native void filter(long session, int keyMask);

    public static native boolean acceptFirst(long session);

    public static native boolean moveCursor(long session, int delta);

    public static native void choose(long session, long globalIndex);

    public static native String preferredNineText(long session);

    public static native String preferredNineReading(long session);

    public static native void delete(long session);

    public static native void clear(long session);

    public static native String[] draft(long session);

    public static native boolean hasPending(long session);

    public static native String readableDraft(long session, String pendingComposition);

    public static native boolean atEnd(long session);

    public static native String[][] initials(
            long session, String pendingReading, int maximumSyllables);

    public static native String[][] query(long session, String input, boolean nine, int limit);

    public static native long editableStart(long session);

    public static native boolean closeForCheckpoint(long session);

    public static native String[][] snapshot(long session);

    public static native String[][] more(long session, int hiddenRows);

    public static native String[] syllables(long session);

    public static native boolean selectPreferredNinePrefix(long session, String path,
                                                           String reading, String text, String bubble);

    public static native String[] commitAlternative(long session, String reading,
                                                    String text, String path, String style);

    public static native String commitPreferredNine(long session, String reading,
                                                    String text, String path, String style);

    public static native boolean rememberNinePath(long session, String path,
                                                  String reading, String text);

    public static native boolean rememberVisibleNinePath(long session, String path,
                                                         String reading, String text, String digits,
                                                         String visibleRows);

    public static native boolean rememberMappedNinePath(long session, String path,
                                                        String reading, String text,
                                                        String emittedReading);

    public static native int autoPhraseStatus(String pinyin);

    public static native boolean candidateReadingAllowed(String reading, String candidate);

    public static native boolean candidateTextAllowed(String candidate);

    public static native int[] ninePathPriorities(long session, String[] candidates);

    public static native boolean languageInitialize(String layoutsJSON);

    public static native double languageScore(String languageBundle, String text);

    public static native int learnPhrase(String pinyin, String text);

    public static native int forgetPhrase(String pinyin, String text);

    public static native boolean pin(String pinyin, String text, boolean locked);

    public static native int resetFrequency(String pinyin, String text, long row);

    public static native int exportLearning(String directory);

    public static native int importLearning(String directory);
}
