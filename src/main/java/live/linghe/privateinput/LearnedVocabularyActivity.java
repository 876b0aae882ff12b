/*
 * Lists the words this device has learned, newest model state first read through
 * LearningCoordinator, with how often each was chosen. Tapping a word offers to pin or unpin it, to
 * reset its count, or to forget it; each choice is written through the coordinator and the list is
 * read again. Reading and writing run off the main thread.
 */
package live.linghe.privateinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class LearnedVocabularyActivity extends Activity {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout list;
    private LearningCoordinator coordinator;

    interface Work { void run() throws Exception; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Ui.prepareTheme(this);
        super.onCreate(savedInstanceState);
        LinearLayout root = SettingsScreen.content(this, "已学习词汇", true);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Ui.panel(list);
        root.addView(list, new LinearLayout.LayoutParams(-1, -2));
        load();
    }

    @Override public boolean onNavigateUp() { finish(); return true; }

    @Override protected void onDestroy() { worker.shutdown(); super.onDestroy(); }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }

    private void run(Work work) {
        worker.execute(() -> {
            String error = null;
            try {
                if (coordinator == null) coordinator = new LearningCoordinator(getFilesDir(), new File(getFilesDir(), "Shared"));
                work.run();
            } catch (Exception failure) {
                error = failure.getMessage() == null ? "操作未完成" : failure.getMessage();
            }
            String message = error;
            if (message != null) main.post(() -> { if (!isFinishing()) show(null, message); });
        });
    }

    private void load() {
        run(() -> {
            List<LearningModel.Entry> visible = new ArrayList<>();
            for (LearningModel.Entry entry : coordinator.entries()) if (!entry.deleted) visible.add(entry);
            main.post(() -> { if (!isFinishing()) show(visible, null); });
        });
    }

    private void show(List<LearningModel.Entry> entries, String error) {
        list.removeAllViews();
        if (error != null || entries.isEmpty()) {
            TextView empty = text(error != null ? error : "还没有学习到的词汇", 15, Ui.muted(this));
            empty.setPadding(Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16), Ui.dp(this, 16));
            list.addView(empty);
            return;
        }
        for (LearningModel.Entry entry : entries) {
            long count = 0;
            for (long value : entry.counts.values()) count += value;
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setPadding(Ui.dp(this, 16), Ui.dp(this, 10), Ui.dp(this, 16), Ui.dp(this, 10));
            row.addView(text((entry.pinned ? "📌 " : "") + entry.text, 17, Ui.text(this)));
            row.addView(text(entry.reading + " · " + count + " 次", 13, Ui.muted(this)));
            row.setOnClickListener(view -> actions(entry));
            list.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private void actions(LearningModel.Entry entry) {
        String[] labels = {entry.pinned ? "取消固定" : "固定在首位", "重置次数", "忘记这个词"};
        Ui.dialog(new AlertDialog.Builder(this).setTitle(entry.text).setItems(labels, (dialog, which) -> run(() -> {
            if (which == 0) coordinator.manage(entry.reading, entry.text, !entry.pinned);
            else if (which == 1) coordinator.manage(entry.reading, entry.text, null);
            else coordinator.forget(entry.reading, entry.text, entry.generation.add(BigInteger.ONE));
            main.post(this::load);
        })).setNegativeButton("取消", null).create());
    }
}
