/*
 * Builds the tappable word views of an input method and two containers that show a list of them: a
 * horizontal `Strip` and a vertical `Expanded` list that packs words into rows four units wide.
 * Every word button runs `select` on click, and can also report press, release and cancel to
 * `trace` and run `manage` on a long press. Both containers run `interaction` when a touch goes
 * down and run `more` when the user nears the end of the list. While a finger is down they hold
 * back new lists and apply them from a posted runnable after the gesture ends. `Strip` keeps the
 * running sum of item widths so that it creates buttons only for the items near the visible area.
 */
package live.linghe.privateinput;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class CandidateViews {
    /**
     * Measures the wider of two sample syllables at 15sp and adds 12dp of padding. The result is
     * clamped to at least 64dp and at most a limit. The limit is 24% of maximumWidth, kept between
     * 64dp and 96dp. Example, with dp equal to pixels: maximumWidth 300 gives 72 and a limit of
     * 72. A text width of 60 gives 64, and a text width of 80 gives 72.
     */
    static int pinyinRailWidth(Context context, int maximumWidth) {
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(15 * context.getResources().getDisplayMetrics().scaledDensity);
        int textWidth = (int) Math.ceil(Math.max(
            paint.measureText("zhuang"),
            paint.measureText("shuang")
        )) + Ui.dp(context, 12);
        int limit = Math.max(Ui.dp(context, 64), Math.min(Ui.dp(context, 96), (int) (maximumWidth * 0.24f)));
        return Math.max(Ui.dp(context, 64), Math.min(limit, textWidth));
    }

    /**
     * Keeps the label on one line with no ellipsis. Text that is too long shrinks from 15sp down
     * to 11sp in 1sp steps instead of being cut off.
     */
    static void pinyinRailButton(KeyboardButton button) {
        button.setGravity(Gravity.CENTER);
        button.setPadding(Ui.dp(button.getContext(), 6), 0, Ui.dp(button.getContext(), 6), 0);
        button.setTextSize(15);
        button.setSingleLine(true);
        button.setHorizontallyScrolling(false);
        button.setEllipsize(null);
        button.setAutoSizeTextTypeUniformWithConfiguration(11, 15, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
    }

    /**
     * Returns an unmodifiable list of copies, each stamped with the given generation. The input
     * items keep their own generation.
     */
    static List<Item> bindItems(List<Item> items, long generation) {
        ArrayList<Item> bound = new ArrayList<>();
        for (Item item : items) {
            bound.add(new Item(item, generation));
        }
        return Collections.unmodifiableList(bound);
    }

    /**
     * Same as the full overload with no long-press or trace callback.
     */
    static Button word(
        Context context,
        Item item,
        Consumer<Item> select
    ) {
        return word(context, item, select, null);
    }

    static Button word(
        Context context,
        Item item,
        Consumer<Item> select,
        BiConsumer<android.view.View, Item> manage
    ) {
        return word(context, item, select, manage, null);
    }

    /**
     * Every button runs select with its own item on click. The touch listener is added only when
     * trace is given. The long-click listener is added only when manage is given and the item
     * passes the check below.
     */
    static Button word(
        Context context,
        Item item,
        Consumer<Item> select,
        BiConsumer<android.view.View, Item> manage,
        BiConsumer<Item, String> trace
    ) {
        Button button = new Button(context);
        button.setText(item.text);
        button.setTextSize(18);
        button.setAllCaps(false);
        button.setTypeface(Typeface.DEFAULT);
        button.setTextColor(Ui.text(context));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setMinHeight(Ui.dp(context, 44));
        button.setMinimumHeight(Ui.dp(context, 44));
        button.setPadding(Ui.dp(context, 10), 0, Ui.dp(context, 10), 0);
        Ui.pressable(button, 0, 8);
        // Clips drawing to the outline set up by the pressable background, so the pressed state
        // keeps the rounded shape.
        button.setClipToOutline(true);
        button.setOnClickListener(view -> select.accept(item));
        if (trace != null) {
            button.setOnTouchListener((view, event) -> {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        trace.accept(item, "press");
                        break;
                    case MotionEvent.ACTION_UP:
                        trace.accept(item, "release");
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        trace.accept(item, "cancel");
                        break;
                    default:
                        break;
                }
                // Returning false leaves the event unconsumed, so the click and long-click
                // handling still happen after tracing.
                return false;
            });
        }
        // Long press is offered only for ids without the three listed prefixes, and only for a
        // non-blank reading made of ASCII letters, spaces and apostrophes. For example, the
        // reading "ni hao" qualifies, while "" or a reading in Chinese characters does not.
        if (
            manage != null
                && !item.id.startsWith("custom:")
                && !item.id.startsWith("english:")
                && !item.id.startsWith("continuation:")
                && !item.reading.trim().isEmpty()
                && item.reading.matches("[a-zA-Z ']+")
        ) {
            button.setOnLongClickListener(view -> {
                manage.accept(view, item);
                return true;
            });
        }
        return button;
    }

    /**
     * An immutable word entry. The array constructor needs at least two elements, uses an empty
     * reading when the third is missing, and sets generation to Long.MIN_VALUE until bindItems
     * makes a stamped copy.
     */
    static final class Item {
        final String id;
        final String text;
        final String reading;
        final long generation;

        Item(String[] value) {
            id = value[0];
            text = value[1];
            reading = value.length > 2 ? value[2] : "";
            generation = Long.MIN_VALUE;
        }

        Item(Item source, long generation) {
            id = source.id;
            text = source.text;
            reading = source.reading;
            this.generation = generation;
        }
    }

    /**
     * An item together with its width in quarter-row units, which is 1, 2 or 4.
     */
    private static final class Cell {
        final Item item;
        final int span;

        Cell(Item item, int span) {
            this.item = item;
            this.span = span;
        }
    }

    /**
     * Adapter whose rows each hold cells with spans adding up to at most 4. Rows are rebuilt in
     * full by update.
     */
    private static final class Rows extends BaseAdapter {
        private final Context context;
        private final Consumer<Item> select;
        private final BiConsumer<android.view.View, Item> manage;
        private final BiConsumer<Item, String> trace;
        private final ArrayList<ArrayList<Cell>> rows = new ArrayList<>();

        Rows(
            Context context,
            Consumer<Item> select,
            BiConsumer<android.view.View, Item> manage,
            BiConsumer<Item, String> trace
        ) {
            this.context = context;
            this.select = select;
            this.manage = manage;
            this.trace = trace;
        }

        /**
         * Sets the span from the number of code points: 1 to 3 give 1, 4 to 6 give 2, more than 6
         * give 4. Rows are filled greedily in order. Example: lengths 2, 5, 2, 7 give spans 1, 2,
         * 1, which close a full row, and then 4, which fills its own row. Lengths 5, 5, 5 give a
         * row of 2+2 and a last row of 2. Empty text counts as span 1.
         */
        void update(List<Item> items) {
            rows.clear();
            ArrayList<Cell> row = new ArrayList<>();
            int used = 0;
            for (Item item : items) {
                // Counting code points makes a character outside the basic plane count as one, not
                // two.
                int characters = item.text.codePointCount(0, item.text.length());
                int span = characters > 6 ? 4 : characters > 3 ? 2 : 1;
                // A row is closed before a cell that would overflow it. Since every span is at
                // most 4, an empty row is never added.
                if (used + span > 4) {
                    rows.add(row);
                    row = new ArrayList<>();
                    used = 0;
                }
                row.add(new Cell(item, span));
                used += span;
                if (used == 4) {
                    rows.add(row);
                    row = new ArrayList<>();
                    used = 0;
                }
            }
            // Keeps the last partly filled row. An empty input produces no rows.
            if (!row.isEmpty()) {
                rows.add(row);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() { return rows.size(); }

        @Override
        public Object getItem(int position) { return rows.get(position); }

        @Override
        public long getItemId(int position) { return position; }

        /**
         * Reuses the recycled LinearLayout but creates new buttons every time. Layout weights
         * equal the spans, so cell widths are in proportion to their units. Text in a full-width
         * cell starts at the left, and shorter cells are centred.
         */
        @Override
        public android.view.View getView(int position, android.view.View convert, ViewGroup parent) {
            LinearLayout row = convert instanceof LinearLayout ? (LinearLayout) convert : new LinearLayout(context);
            row.removeAllViews();
            int total = 0;
            for (Cell cell : rows.get(position)) {
                Button button = word(context, cell.item, select, manage, trace);
                button.setGravity(cell.span == 4 ? Gravity.START | Gravity.CENTER_VERTICAL : Gravity.CENTER);
                button.setPadding(Ui.dp(context, 6), Ui.dp(context, 8), Ui.dp(context, 6), Ui.dp(context, 8));
                row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, cell.span));
                total += cell.span;
            }
            // Pads a partial row with an empty view so its cells keep the same widths as in full
            // rows. Example: spans 1 and 2 leave a spacer of weight 1.
            if (total < 4) {
                row.addView(new android.view.View(context), new LinearLayout.LayoutParams(
                    0, 1, 4 - total
                ));
            }
            return row;
        }
    }

    /**
     * Vertical list of packed rows that asks for more items as the end comes close, and holds back
     * updates during a touch.
     */
    static final class Expanded extends ListView {
        private final Runnable more;
        private final Runnable interaction;
        private final Rows rows;
        /**
         * Kept as one instance so that removeCallbacks can cancel the drain posted earlier.
         */
        private final Runnable drain = this::drainRows;
        private boolean touching;
        private List<Item> deferred;
        /**
         * Generation of the last update. The one-argument update reuses it.
         */
        private long publishedGeneration;

        /**
         * Applies held-back items only if no new touch started before this posted runnable ran.
         * Otherwise they wait for the next release.
         */
        private void drainRows() {
            if (deferred != null && !touching) {
                List<Item> pending = deferred;
                deferred = null;
                rows.update(pending);
            }
        }

        Expanded(
            Context context,
            Consumer<Item> select,
            Runnable more
        ) {
            this(context, select, more, () -> { });
        }

        Expanded(
            Context context,
            Consumer<Item> select,
            Runnable more,
            Runnable interaction
        ) {
            this(context, select, more, interaction, null);
        }

        Expanded(
            Context context,
            Consumer<Item> select,
            Runnable more,
            Runnable interaction,
            BiConsumer<android.view.View, Item> manage
        ) {
            this(context, select, more, interaction, manage, null);
        }

        Expanded(
            Context context,
            Consumer<Item> select,
            Runnable more,
            Runnable interaction,
            BiConsumer<android.view.View, Item> manage,
            BiConsumer<Item, String> trace
        ) {
            super(context);
            this.more = more;
            this.interaction = interaction;
            setDivider(null);
            setVerticalScrollBarEnabled(false);
            setSelector(android.R.color.transparent);
            rows = new Rows(context, select, manage, trace);
            setAdapter(rows);
            setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int state) { }

                @Override
                public void onScroll(AbsListView view, int first, int visible, int total) {
                    // Runs when the last visible row is within three rows of the end. Example:
                    // total 20, first 10, visible 7 gives 17 ≥ 17. This can fire on each scroll
                    // notification while the condition holds, so more should tolerate repeated
                    // calls.
                    if (total > 0 && first + visible >= total - 3) {
                        Expanded.this.more.run();
                    }
                }
            });
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The touching flag is set before the event reaches the list, so an update made during
            // dispatch is held back. It is cleared only after UP or CANCEL has been handled.
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touching = true;
                interaction.run();
            }
            boolean handled = super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                // Removing the drain before posting it keeps at most one drain in the queue.
                removeCallbacks(drain);
                post(drain);
            }
            return handled;
        }

        void update(List<Item> items) {
            update(items, publishedGeneration);
        }

        /**
         * Stamps the items and records their generation even when the update is held back. The
         * held list already carries that generation.
         */
        void update(List<Item> items, long generation) {
            List<Item> bound = bindItems(items, generation);
            publishedGeneration = generation;
            if (touching) {
                deferred = bound;
                return;
            }
            rows.update(bound);
        }

        /**
         * Drops pending work, so a view taken off the window never applies held-back items later.
         */
        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(drain);
            touching = false;
            deferred = null;
            super.onDetachedFromWindow();
        }
    }

    /**
     * The inner FrameLayout `content` is as wide as all items together, which gives the full
     * scroll range. The LinearLayout `visible`, offset by a left margin, holds buttons only for
     * the items between `first` and `last`.
     */
    static final class Strip extends HorizontalScrollView {
        private final Consumer<Item> select;
        private final BiConsumer<android.view.View, Item> manage;
        private final BiConsumer<Item, String> trace;
        private final Runnable more;
        private final Runnable interaction;
        private final android.widget.FrameLayout content;
        private final LinearLayout visible;
        /**
         * Copied from a real button, so measured widths match the text that is drawn.
         */
        private final TextPaint paint = new TextPaint();
        private final int textPadding;
        private List<Item> items = Collections.emptyList();
        /**
         * Running sums of item widths. `edges[i]` is the left x of item i, and the last entry is
         * the total width. It always starts with 0 and has one more entry than items after update.
         */
        private final ArrayList<Integer> edges = new ArrayList<>();
        /**
         * Set while items, edges and scroll are being changed, so that bind and maybeMore skip
         * calls made meanwhile, such as the onScrollChanged caused by scrollTo.
         */
        private boolean updating;
        /**
         * Half-open range of items that have buttons. A value of -1 means none are bound.
         */
        private int first = -1;
        private int last = -1;
        private boolean touching;
        private List<Item> deferred;
        private boolean deferredReset;

        Strip(
            Context context,
            Consumer<Item> select,
            Runnable more
        ) {
            this(context, select, more, () -> { });
        }

        Strip(
            Context context,
            Consumer<Item> select,
            Runnable more,
            Runnable interaction
        ) {
            this(context, select, more, interaction, null);
        }

        Strip(
            Context context,
            Consumer<Item> select,
            Runnable more,
            Runnable interaction,
            BiConsumer<android.view.View, Item> manage
        ) {
            this(context, select, more, interaction, manage, null);
        }

        Strip(
            Context context,
            Consumer<Item> select,
            Runnable more,
            Runnable interaction,
            BiConsumer<android.view.View, Item> manage,
            BiConsumer<Item, String> trace
        ) {
            super(context);
            this.select = select;
            this.manage = manage;
            this.trace = trace;
            this.more = more;
            this.interaction = interaction;
            setHorizontalScrollBarEnabled(false);
            setFillViewport(true);
            content = new android.widget.FrameLayout(context);
            visible = new LinearLayout(context);
            content.addView(visible);
            addView(content, new android.widget.FrameLayout.LayoutParams(
                0, Ui.dp(context, 48)
            ));
            // A button that is never shown. It is used only to read its paint and horizontal
            // padding.
            Button sample = word(context, new Item(new String[] { "sample", "字", "" }), item -> { });
            paint.set(sample.getPaint());
            // The 8dp added to the padding gives slack, so measured text is not clipped by
            // rounding.
            textPadding = sample.getCompoundPaddingLeft() + sample.getCompoundPaddingRight() + Ui.dp(context, 8);
            edges.add(0);
            setContentDescription("候选词，可左右滑动");
        }

        /**
         * During a touch the list is copied and reset is ORed in, so a reset requested earlier is
         * not lost to a later update without reset. Otherwise, if the old items are a prefix of
         * the new ones by id, text and reading, the existing edges stay and only the added items
         * are measured.
         */
        void update(List<Item> next, boolean reset) {
            if (touching) {
                deferred = new ArrayList<>(next);
                deferredReset |= reset;
                return;
            }
            List<Item> copy = Collections.unmodifiableList(new ArrayList<>(next));
            // A list shorter than the current one always counts as a full rebuild.
            boolean append = !reset && items.size() <= copy.size();
            if (append) {
                for (int index = 0; index < items.size(); index++) {
                    Item left = items.get(index);
                    Item right = copy.get(index);
                    if (!left.id.equals(right.id) || !left.text.equals(right.text)
                        || !left.reading.equals(right.reading)) {
                        append = false;
                        break;
                    }
                }
            }
            updating = true;
            try {
                items = copy;
                if (!append) {
                    edges.clear();
                    edges.add(0);
                    last = -1;
                    first = -1;
                }
                // edges.size() - 1 is the number of items already measured. It is 0 after a
                // rebuild. Example: 10 old items that match and 15 new ones measure only indices
                // 10 to 14.
                for (int index = edges.size() - 1; index < items.size(); index++) {
                    // Width is the text width plus padding, clamped between 44dp and a cap of
                    // 220dp for clipboard ids or 800dp for others. Example, with dp equal to
                    // pixels: text 30 plus padding 28 gives 58, and a tiny text gives 44.
                    int cap = items.get(index).id.startsWith("clipboard:")
                        ? 220 : 800;
                    int width = Math.max(Ui.dp(getContext(), 44), Math.min(
                        Ui.dp(getContext(), cap),
                        (int) Math.ceil(paint.measureText(items.get(index).text)) + textPadding
                    ));
                    edges.add(edges.get(edges.size() - 1) + width);
                }
                content.setMinimumWidth(edges.get(edges.size() - 1));
                content.setLayoutParams(new android.widget.FrameLayout.LayoutParams(
                    edges.get(edges.size() - 1), Ui.dp(getContext(), 48)
                ));
                // A rebuild scrolls back to the start, while appending keeps the user's position.
                if (!append) {
                    scrollTo(0, 0);
                }
            } finally {
                updating = false;
            }
            // bind runs only after updating is cleared, or it would return at once. The more check
            // is posted so that it sees the new layout.
            bind();
            removeCallbacks(requestMore);
            post(requestMore);
        }

        /**
         * Binary search for the smallest i with edges[i + 1] > value, which is the item covering
         * that x. Beyond the end it is clamped to the last item. Example: edges 0, 50, 120, 200
         * and value 60 give 1, and value 500 gives 2. It needs edges to have items.size() + 1
         * entries.
         */
        private int at(int value) {
            int low = 0;
            int high = items.size();
            while (low < high) {
                int middle = (low + high) / 2;
                if (edges.get(middle + 1) <= value) {
                    low = middle + 1;
                } else {
                    high = middle;
                }
            }
            return Math.min(low, Math.max(0, items.size() - 1));
        }

        private void bind() {
            if (updating) { return; }
            if (items.isEmpty()) {
                visible.removeAllViews();
                first = -1;
                last = -1;
                return;
            }
            // The window reaches one page left and two pages right of the scroll position, where a
            // page is at least 320dp. nextLast is exclusive.
            int page = Math.max(getWidth(), Ui.dp(getContext(), 320));
            int nextFirst = at(Math.max(0, getScrollX() - page));
            int nextLast = at(getScrollX() + page * 2) + 1;
            if (first == nextFirst && last == nextLast) { return; }
            // If the start is unchanged and the window only grew to the right, buttons are added
            // from the old last onward. Example: range 0 to 12 becoming 0 to 18 adds items 12 to
            // 17. Any other change clears the row and rebuilds it from nextFirst.
            int from = first == nextFirst && last >= nextFirst && nextLast > last
                ? last : nextFirst;
            if (from == nextFirst) {
                visible.removeAllViews();
            }
            first = nextFirst;
            last = nextLast;
            android.widget.FrameLayout.LayoutParams layout = new android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, Ui.dp(getContext(), 48)
            );
            // Places the row of bound buttons at the x where its first item starts inside content.
            layout.leftMargin = edges.get(first);
            visible.setLayoutParams(layout);
            for (int index = from; index < last; index++) {
                Button button = word(getContext(), items.get(index), select, manage, trace);
                button.setMaxLines(1);
                button.setHorizontallyScrolling(false);
                button.setEllipsize(TextUtils.TruncateAt.END);
                // Each button gets exactly its measured width, so the buttons line up with edges,
                // and an ellipsis ends text that hit the width cap.
                visible.addView(button, new LinearLayout.LayoutParams(
                    edges.get(index + 1) - edges.get(index), ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        }

        private final Runnable requestMore = this::maybeMore;

        /**
         * Asks for more once the right edge, plus one more view width, reaches the total width.
         * Example: width 400 and total 1500 trigger at scrollX 700. It is skipped before layout,
         * when the width is 0.
         */
        private void maybeMore() {
            if (updating || getWidth() <= 0) { return; }
            if (getScrollX() + getWidth() * 2 >= edges.get(edges.size() - 1)) {
                more.run();
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                touching = true;
                interaction.run();
            }
            boolean handled = super.dispatchTouchEvent(event);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                touching = false;
                removeCallbacks(drain);
                post(drain);
            }
            return handled;
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            bind();
            maybeMore();
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            removeCallbacks(layoutUpdate);
            if (isAttachedToWindow()) {
                post(layoutUpdate);
            } else {
                bind();
            }
        }

        private final Runnable layoutUpdate = () -> {
            bind();
            maybeMore();
        };
        /**
         * Clears the held state before calling update, so a new touch during that update can hold
         * back a fresh list again.
         */
        private final Runnable drain = () -> {
            if (deferred != null && !touching) {
                List<Item> pending = deferred;
                boolean reset = deferredReset;
                deferred = null;
                deferredReset = false;
                update(pending, reset);
            }
        };

        @Override
        protected void onDetachedFromWindow() {
            removeCallbacks(layoutUpdate);
            removeCallbacks(requestMore);
            removeCallbacks(drain);
            touching = false;
            deferred = null;
            deferredReset = false;
            super.onDetachedFromWindow();
        }
    }
}
