/*
 * Pure integer helpers for keyboard layout geometry, plus three fixed dp sizes. Row pitch is a key
 * plus a margin on each side, the body is three pitches, and the total adds one more pitch. The
 * width helpers subtract and clamp at 0 (or 1 for key width), so narrow views never get negative
 * sizes.
 */
package live.linghe.privateinput;

final class MobileKeyboardRegions {
    static final int ACTION_DP = 48;
    static final int SYMBOL_GRID_DP = 48;
    static final int SYMBOL_ROW_DP = 48;

    static int rowPitch(int keyHeight, int verticalMargin) {
        return keyHeight + verticalMargin * 2;
    }

    static int bodyHeight(int keyHeight, int verticalMargin) {
        return rowPitch(keyHeight, verticalMargin) * 3;
    }

    static int totalKeysHeight(int keyHeight, int verticalMargin) {
        // With key 40 and margin 4, the pitch is 48, the body 144 and the total 192.
        return bodyHeight(keyHeight, verticalMargin)
                + rowPitch(keyHeight, verticalMargin);
    }

    static int insetKeyWidth(int keyWidth, int verticalMargin) {
        return Math.max(1, keyWidth - verticalMargin * 2);
    }

    /**
     * The column count is clamped to 3..5: width 300, cell 50 and margin 5 give 300/60 = 5, while
     * width 100 gives 1, which is raised to 3.
     */
    static int symbolColumns(int widthPx, int cellWidthPx, int verticalMargin) {
        return Math.max(3,
                Math.min(5, widthPx / Math.max(1, cellWidthPx + verticalMargin * 2)));
    }

    /**
     * Halves the space left after padding and stroke; size 48, padding 8 and stroke 2 give 19.0.
     */
    static float inkOrigin(int size, int padding, int strokeWidth) {
        return (size - padding - strokeWidth) / 2f;
    }

    static int actionLeft(int width, int actionWidth) {
        return Math.max(0, width - actionWidth);
    }

    static int centerWidth(int width, int leftWidth, int rightWidth) {
        return Math.max(0, width - leftWidth - rightWidth);
    }

    static int expandedWidth(int width, int bodyLeft) {
        return Math.max(0, width - bodyLeft);
    }
}
