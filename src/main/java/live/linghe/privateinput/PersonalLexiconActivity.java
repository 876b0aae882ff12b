/*
 * Activity for browsing, searching, adding, editing, removing, restoring, importing and exporting
 * personal words and shortcut phrases held in a PersonalLexicon store. Every store read or write
 * runs on one background worker thread. Its result is posted back to the UI thread, where it
 * replaces the cached snapshot and rebuilds the filtered list. Each change calls
 * PersonalChangeSignal, and a receiver for the PERSONAL_CHANGED action reloads the screen. The
 * removed flag switches between the active list and the removed list and also installs or releases
 * a back-press interceptor.
 */
package live.linghe.privateinput;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PersonalLexiconActivity extends Activity {
    /**
     * Store over the "Shared" folder under the app's files directory; it is only read or written
     * from the worker thread.
     */
    private PersonalLexicon store;
    /**
     * Latest snapshot from the store; null until the first load succeeds, and refresh, moreMenu
     * and edit do nothing while it is null.
     */
    private PersonalLexicon.Snapshot state;
    /**
     * Lowercase pinyin syllables from the bundled asset, used to validate word triggers; null
     * until loaded.
     */
    private Set<String> syllables;
    private LinearLayout root;
    private Button more, add;
    private SearchView search;
    /**
     * True while the removed entries are listed instead of the active ones; kept across recreation
     * through the saved state.
     */
    private boolean removed = false;
    /**
     * Token returned by SettingsScreen.interceptBack while the removed view is open, null
     * otherwise.
     */
    private Object removedBack;
    /**
     * True while an import or export runs; button clicks and the home button are ignored
     * meanwhile.
     */
    private boolean busy = false;
    private String query = "";
    private TextView empty;
    private ListView list;
    /**
     * A single thread runs store operations one at a time, in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private boolean receiverRegistered = false;
    /**
     * Reloads the snapshot whenever the PERSONAL_CHANGED action is received.
     */
    private final BroadcastReceiver changes = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("live.linghe.privateinput.PERSONAL_CHANGED".equals(intent.getAction())) load();
        }
    };

    private int dp(int value) { return Ui.dp(this, value); }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Ui.prepareTheme(this);
        super.onCreate(savedInstanceState);
        store = new PersonalLexicon(new File(getFilesDir(), "Shared"));
        // Restores the list mode and search text so recreation returns to the same view and
        // filter.
        if (savedInstanceState != null) {
            removed = savedInstanceState.getBoolean("removed", false);
            query = savedInstanceState.getString("query", "");
        }
        root = SettingsScreen.content(this, "个人词库与短语", true, false);
        root.setPadding(dp(20), dp(8), dp(20), dp(16));
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(android.view.Gravity.CENTER_VERTICAL);
        // A null entry tells edit to create a new one.
        add = button("新增", () -> edit(null));
        actions.addView(add, new LinearLayout.LayoutParams(dp(52), dp(48)));
        more = button("⋯", this::moreMenu);
        more.setContentDescription("更多词库操作");
        actions.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        if (getActionBar() != null) {
            getActionBar().setDisplayShowCustomEnabled(true);
            getActionBar().setCustomView(actions, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ActionBar.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER_VERTICAL | android.view.Gravity.END));
        }
        search = new SearchView(this);
        // A fixed id lets the framework save and restore the search view's own state.
        search.setId(4101);
        search.setIconifiedByDefault(false);
        search.setQueryHint("搜索词条、拼音或缩写");
        // Asks the keyboard not to learn from what is typed into the search box.
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        search.setMaxWidth(Integer.MAX_VALUE);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String value) { search.clearFocus(); return true; }
            // Every keystroke refilters the list from the cached snapshot, without touching the
            // store.
            @Override public boolean onQueryTextChange(String value) { query = value; refresh(); return true; }
        });
        root.addView(search, new LinearLayout.LayoutParams(-1, dp(52)));
        // Passing false restores the text without submitting; any refresh this triggers returns
        // early because the list and state are not built yet.
        search.setQuery(query, false);
        empty = text("", 15, Ui.muted(this)); empty.setPadding(dp(12), dp(20), dp(12), dp(20));
        root.addView(empty);
        list = new ListView(this); list.setDivider(null);
        list.setVerticalScrollBarEnabled(false);
        // Zero height with weight 1 makes the list take the space left below the search box and
        // the empty message.
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // Reinstalls the back interceptor when the activity was recreated in the removed view.
        updateRemovedBack();
        IntentFilter filter = new IntentFilter("live.linghe.privateinput.PERSONAL_CHANGED");
        // On Android 13 and later the receiver must declare whether other apps may reach it;
        // RECEIVER_NOT_EXPORTED limits it to this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(changes, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(changes, filter);
        // Lets onDestroy unregister only a receiver that was registered.
        receiverRegistered = true;
        load();
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view;
    }

    private Button button(String label, Runnable action) {
        Button button = Ui.settingsButton(this); button.setText(label); button.setTextSize(15); button.setAllCaps(false);
        button.setTextColor(Ui.accent(this));
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setMaxLines(1); button.setHorizontallyScrolling(false);
        button.setPadding(dp(4), 0, dp(4), 0);
        Ui.textButton(button);
        // The guard drops clicks while an import or export is running.
        button.setOnClickListener(v -> { if (!busy) action.run(); }); return button;
    }

    /**
     * Reads the snapshot and the syllable table on the worker, then stores both on the UI thread
     * unless the activity is going away. On failure, state stays null and both action buttons are
     * disabled, so the screen stays read-only with an error message.
     */
    private void load() {
        worker.execute(() -> {
            try {
                PersonalLexicon.Snapshot loaded = store.load(); Set<String> loadedSyllables = readSyllables();
                runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; state = loaded; syllables = loadedSyllables; refresh(); });
            } catch (Exception e) { runOnUiThread(() -> { empty.setText("暂时无法读取词库，原文件已保留。"); more.setEnabled(false); add.setEnabled(false); }); }
        });
    }

    /**
     * Keeps entries whose text or trigger contains the trimmed, lowercased query. For example, "
     * LH " becomes "lh" and matches the trigger "lhz". A new adapter is built on each call, so
     * edits, mode switches and reloads all show up.
     */
    private void refresh() {
        if (state == null || list == null) return;
        if (getActionBar() != null) getActionBar().setTitle(removed ? "已移除的词条" : "个人词库与短语");
        updateRemovedBack();
        // New entries belong to the active list, so the add button is hidden in the removed view.
        add.setVisibility(removed ? View.GONE : View.VISIBLE);
        String needle = query.trim().toLowerCase(Locale.ROOT); List<PersonalLexicon.Entry> entries = new ArrayList<>();
        for (PersonalLexicon.Entry entry : removed ? state.removed() : state.entries)
            if (needle.isEmpty() || entry.text.toLowerCase(Locale.ROOT).contains(needle) || entry.trigger.toLowerCase(Locale.ROOT).contains(needle)) entries.add(entry);
        // A non-empty query takes priority, so a filtered list with no hits says "no match" rather
        // than "empty".
        empty.setText(!needle.isEmpty() ? "没有匹配项" : removed ? "没有已移除的词条" : "还没有词条或快捷短语");
        empty.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return entries.size(); }
            @Override public Object getItem(int position) { return entries.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when it is a LinearLayout and clears its old children
                // before adding fresh ones.
                PersonalLexicon.Entry entry = entries.get(position); LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : new LinearLayout(PersonalLexiconActivity.this);
                row.removeAllViews(); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(16), dp(12), dp(16), dp(12));
                Ui.pressable(row, Ui.surface(PersonalLexiconActivity.this), 12);
                TextView title = text(entry.text, 17, Ui.text(PersonalLexiconActivity.this)); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(title); row.addView(text((entry.kind.equals("word") ? "词条 · " : "短语 · ") + entry.trigger, 13, Ui.muted(PersonalLexiconActivity.this)));
                // In the removed view a tap offers to restore the entry; otherwise it opens the
                // editor.
                row.setOnClickListener(v -> { if (removed) restore(entry); else edit(entry); }); return row;
            }
        });
    }

    /**
     * Keeps only trimmed lines made entirely of lowercase a–z, so blank lines and any other text
     * are skipped.
     */
    private Set<String> readSyllables() throws IOException {
        Set<String> result = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("pinyin-syllables.txt"), "UTF-8"))) {
            String line; while ((line = reader.readLine()) != null) if (line.trim().matches("[a-z]+")) result.add(line.trim());
        }
        // An empty table is treated as a read failure rather than used to validate against
        // nothing.
        if (result.isEmpty()) throw new IOException("拼音表暂不可用"); return result;
    }

    /**
     * Import is always offered, while export is disabled with no active entries. The mode toggle
     * appears only in the removed view or when removed entries exist, and its label shows their
     * count.
     */
    private void moreMenu() {
        if (state == null) return; PopupMenu menu = new PopupMenu(this, more);
        menu.getMenu().add("导入…").setOnMenuItemClickListener(item -> { pickDocument(false); return true; });
        menu.getMenu().add("导出…").setEnabled(!state.entries.isEmpty()).setOnMenuItemClickListener(item -> { pickDocument(true); return true; });
        if (removed || !state.removed().isEmpty()) menu.getMenu().add(removed ? "返回词库" : "已移除（" + state.removed().size() + "）").setOnMenuItemClickListener(item -> { removed = !removed; refresh(); return true; });
        menu.show();
    }

    // Request code 301 imports a document, 302 exports one.
    private void pickDocument(boolean export) {
        // Export creates a new JSON document, while import accepts any type. CATEGORY_OPENABLE
        // limits the picker to documents that can be opened as streams.
        Intent intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(export ? "application/json" : "*/*");
        if (export) intent.putExtra(Intent.EXTRA_TITLE, "灵鹤个人词库与短语.json");
        try { launchDocumentPicker(intent, export ? 302 : 301); } catch (ActivityNotFoundException e) { Toast.makeText(this, "系统文件选择器暂不可用", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * A protected method, so a subclass can override how the picker is started.
     */
    protected void launchDocumentPicker(Intent intent, int request) { startActivityForResult(intent, request); }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled pickers and results without a document address.
        if ((request != 301 && request != 302) || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri location = data.getData();
        // Only content-scheme addresses from the document picker are accepted.
        if (!"content".equals(location.getScheme())) { Toast.makeText(this, "请选择系统文件中的JSON词库", Toast.LENGTH_SHORT).show(); return; }
        // Blocks both buttons until the worker posts back, so no edit can interleave with the
        // transfer.
        busy = true; more.setEnabled(false); add.setEnabled(false);
        worker.execute(() -> {
            PersonalLexicon.Snapshot imported = null; String message;
            try {
                if (request == 301) {
                    String document;
                    // Reads the document and merges it using a freshly read syllable table, and
                    // the returned snapshot replaces the cached one below.
                    try (InputStream input = getContentResolver().openInputStream(location)) { document = LexiconDocuments.read(input); }
                    imported = store.importEntries(document, readSyllables());
                    PersonalChangeSignal.notifyChanged(getApplicationContext());
                    message = "词库已合并";
                } else {
                    String document = store.exportEntries();
                    // Mode "wt" truncates the target, so a shorter export does not leave the tail
                    // of older content behind.
                    try (OutputStream output = getContentResolver().openOutputStream(location, "wt")) { LexiconDocuments.write(output, document); }
                    message = "词库已导出";
                }
            } catch (Exception e) { message = request == 301 ? "无法导入，请检查文件格式与容量；原词库已保留" : "导出失败，请重试"; }
            final PersonalLexicon.Snapshot finalImported = imported; final String finalMessage = message;
            runOnUiThread(() -> {
                // Skips UI updates once the activity is finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                busy = false; more.setEnabled(true); add.setEnabled(true);
                // A successful import always returns to the active list.
                if (finalImported != null) { state = finalImported; removed = false; refresh(); }
                Toast.makeText(this, finalMessage, Toast.LENGTH_LONG).show();
            });
        });
    }

    private void returnFromRemoved() { removed = false; updateRemovedBack(); refresh(); }
    /**
     * Keeps at most one interceptor while removed is true and releases it once removed is false.
     * The null checks stop it from registering twice or releasing nothing.
     */
    private void updateRemovedBack() {
        if (removed) {
            if (removedBack != null) return;
            removedBack = SettingsScreen.interceptBack(this, this::returnFromRemoved);
            return;
        }
        if (removedBack == null) return;
        SettingsScreen.releaseBack(this, removedBack);
        removedBack = null;
    }
    /**
     * While busy the home press is consumed but ignored; in the removed view it returns to the
     * active list instead of closing.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) { if (item.getItemId() == android.R.id.home) { if (!busy) { if (removed) returnFromRemoved(); else finish(); } return true; } return super.onOptionsItemSelected(item); }
    @Override public void onBackPressed() { if (removed) returnFromRemoved(); else super.onBackPressed(); }
    /**
     * Saves the mode and query that onCreate reads back.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putBoolean("removed", removed); state.putString("query", query); super.onSaveInstanceState(state); }
    /**
     * Multi-line fields show up to five lines, single-line fields one, and both ask the keyboard
     * not to learn their input.
     */
    private EditText field(String hint, boolean multiline) { EditText edit = new EditText(this); edit.setHint(hint); edit.setTextSize(17); edit.setTextColor(Ui.text(this)); edit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | (multiline ? android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)); edit.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING); edit.setSingleLine(!multiline); edit.setMaxLines(multiline ? 5 : 1); return edit; }

    private void edit(final PersonalLexicon.Entry original) {
        // Does nothing until both the snapshot and the syllable table are loaded.
        if (state == null || syllables == null) return; LinearLayout body = new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); body.setPadding(dp(20), dp(6), dp(20), dp(10));
        // Radio id 3000 means "word" and 3001 means "phrase"; any kind other than "phrase" opens
        // as a word.
        RadioGroup group = new RadioGroup(this); group.setOrientation(LinearLayout.HORIZONTAL); RadioButton word = new RadioButton(this); word.setId(3000); word.setText("个人词条"); RadioButton phrase = new RadioButton(this); phrase.setId(3001); phrase.setText("快捷短语"); group.addView(word); group.addView(phrase); group.check(original == null || !original.kind.equals("phrase") ? 3000 : 3001); body.addView(group);
        final EditText content = field("内容", true), trigger = field(group.getCheckedRadioButtonId() == 3000 ? "拼音，例如 ling he" : "缩写，例如 dz", false); body.addView(content, new LinearLayout.LayoutParams(-1, dp(112))); body.addView(trigger, new LinearLayout.LayoutParams(-1, dp(56)));
        // The trigger hint follows the selected kind: pinyin for words, an abbreviation for
        // phrases.
        group.setOnCheckedChangeListener((groupView, id) -> trigger.setHint(id == 3000 ? "拼音，例如 ling he" : "缩写，例如 dz"));
        if (original != null) { content.setText(original.text); trigger.setText(original.trigger); }
        // The save and remove buttons get null listeners here and are rewired once the dialog is
        // shown, so a failed validation can keep the dialog open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(original == null ? "新增词条" : "编辑词条").setView(body).setNegativeButton("取消", null).setPositiveButton("保存", null); if (original != null) builder.setNeutralButton("移除", null); AlertDialog dialog = builder.create();
        // A new entry gets a random UUID, and an edit keeps the original id. The trigger is
        // normalized before validation, and a validation error is shown on the trigger field. Save
        // is disabled until the worker answers: success updates the list, returns to the active
        // view and closes the dialog, while failure re-enables save with an error. Remove closes
        // the editor and asks for confirmation.
        dialog.setOnShowListener(shown -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { PersonalLexicon.Entry entry = new PersonalLexicon.Entry(original == null ? UUID.randomUUID().toString() : original.id, group.getCheckedRadioButtonId() == 3000 ? "word" : "phrase", content.getText().toString(), PersonalLexicon.normalize(trigger.getText().toString())); try { entry.validate(syllables); } catch (Exception e) { trigger.setError(e.getMessage()); return; } dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); worker.execute(() -> { try { PersonalLexicon.Snapshot next = store.upsert(entry, syllables); PersonalChangeSignal.notifyChanged(getApplicationContext()); runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; state = next; removed = false; refresh(); dialog.dismiss(); }); } catch (Exception e) { runOnUiThread(() -> { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); trigger.setError("保存失败，原词库已保留"); }); } }); }); if (original != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> { dialog.dismiss(); remove(original); }); });
        Ui.dialog(dialog);
    }

    /**
     * After confirmation the entry is removed by id on the worker, and the list keeps its current
     * mode.
     */
    private void remove(final PersonalLexicon.Entry entry) { Ui.dialog(new AlertDialog.Builder(this).setTitle("移除此词条？").setMessage("可在“已移除”中恢复。").setNegativeButton("取消", null).setPositiveButton("移除", (d, w) -> worker.execute(() -> { try { PersonalLexicon.Snapshot next = store.remove(entry.id); PersonalChangeSignal.notifyChanged(getApplicationContext()); runOnUiThread(() -> { state = next; refresh(); }); } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "未能移除，原词库已保留", Toast.LENGTH_SHORT).show()); } })).create()); }
    /**
     * Restores by upserting the stored entry with a null syllable set, then switches back to the
     * active list.
     */
    private void restore(final PersonalLexicon.Entry entry) { Ui.dialog(new AlertDialog.Builder(this).setTitle("恢复词条").setMessage(entry.text).setNegativeButton("取消", null).setPositiveButton("恢复", (d, w) -> worker.execute(() -> { try { PersonalLexicon.Snapshot next = store.upsert(entry, null); PersonalChangeSignal.notifyChanged(getApplicationContext()); runOnUiThread(() -> { state = next; removed = false; refresh(); }); } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, "恢复失败，原词库已保留", Toast.LENGTH_SHORT).show()); } })).create()); }

    /**
     * Releases the back interceptor and the receiver. shutdown stops new tasks without
     * interrupting a running one, whose UI callbacks check isFinishing or isDestroyed.
     */
    @Override public void onDestroy() {
        SettingsScreen.releaseBack(this, removedBack);
        removedBack = null;
        if (receiverRegistered) { unregisterReceiver(changes); receiverRegistered = false; }
        super.onDestroy();
        worker.shutdown();
    }
}
