/*
 * The keyboard's and the screens' palette: appearance modes and accents as stored in the "keyboard"
 * preferences, their titles for the settings screen, and the colours for light or dark.
 */
package live.linghe.privateinput;

final class InputTheme {
    static final String[] MODES = {"system", "light", "dark"};
    static final String[] MODE_TITLES = {"跟随系统", "浅色", "深色"};
    static final String[] ACCENTS = {"rose", "amber", "graphite", "violet"};
    static final String[] ACCENT_TITLES = {"玫瑰", "琥珀", "石墨", "紫罗兰"};
    private static final int[] LIGHT_ACCENTS = {0xFFC2415E, 0xFFB26A00, 0xFF4A4F57, 0xFF6D4AB8};
    private static final int[] DARK_ACCENTS = {0xFFF2A6B8, 0xFFFFC46B, 0xFFC4C8CE, 0xFFC3AEF5};

    /** The position of value in values, or 0 (the default) when it is not there. */
    static int index(String[] values, String value) {
        for (int i = 0; i < values.length; i++) if (values[i].equals(value)) return i;
        return 0;
    }

    static boolean dark(String mode, boolean systemDark) {
        return mode.equals("dark") || !mode.equals("light") && systemDark;
    }

    static int text(boolean dark) { return dark ? 0xFFF2F2F5 : 0xFF1C1C1E; }
    static int secondary(boolean dark) { return dark ? 0xFFA0A0A8 : 0xFF6C6C72; }
    static int background(boolean dark) { return dark ? 0xFF141416 : 0xFFF5F5F7; }
    static int key(boolean dark) { return dark ? 0xFF2C2C30 : 0xFFFFFFFF; }
    static int rail(boolean dark) { return dark ? 0xFF1F1F23 : 0xFFEBEBEF; }

    static int accent(String name, boolean dark) {
        return (dark ? DARK_ACCENTS : LIGHT_ACCENTS)[index(ACCENTS, name)];
    }

    /** The accent at a quarter strength over the key colour, for pressed and chosen states. */
    static int selection(String name, boolean dark) {
        int accent = accent(name, dark), base = key(dark), mixed = 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int channel = ((accent >> shift & 0xFF) + 3 * (base >> shift & 0xFF)) / 4;
            mixed |= channel << shift;
        }
        return mixed;
    }

    private InputTheme() { }
}
