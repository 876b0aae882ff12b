/*
 * Builds the keyboard's settings screen entirely in code and lets the user change options stored
 * in a private SharedPreferences file named "keyboard". showPage discards the current page and
 * rebuilds the content area for one of six string-keyed pages, adding sections and rows with the
 * helpers at the bottom of the class. Rows open choosers and dialogs whose callbacks write a
 * preference and then update the row's value text through the TextView fields. The current page
 * and the trial box's draft and caret are saved in the instance Bundle and restored in onCreate.
 * Every sub-page registers a back interceptor that returns to home, and that interceptor is
 * released on each page change and on destroy.
 */
package live.linghe.privateinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.IntConsumer;

public final class MainActivity extends Activity {
    /**
     * Page keys compared by showPage; any other value, such as a stale saved string, falls through
     * to HOME.
     */
    private static final String HOME = "home", INPUT = "input", APPEARANCE = "appearance", WORDS = "words", TRY = "try", ABOUT = "about";
    private SharedPreferences prefs;
    private Button activate;
    /**
     * Value labels returned by row so chooser callbacks can update them in place; they are nulled
     * on every page change and set again only by the page that owns them.
     */
    private TextView status, layoutValue, heightValue, inlineValue, feedbackValue;
    private LinearLayout content;
    private EditText test;
    private String page = HOME;
    /**
     * Cached copy of the trial text and caret, kept while the trial page is not shown so the text
     * survives navigation and recreation.
     */
    private String trialDraft = "";
    private int trialSelection;
    /**
     * Opaque token from SettingsScreen.interceptBack, held only so it can be handed back to
     * releaseBack.
     */
    private Object pageBack;

    @Override public void onCreate(Bundle state) {
        Ui.prepareTheme(this);
        super.onCreate(state);
        prefs = getSharedPreferences("keyboard", MODE_PRIVATE);
        // Resizing the window for the soft keyboard keeps the trial text box visible while typing.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (state != null) {
            page = state.getString("settings-page", HOME);
            trialDraft = state.getString("trial-draft", "");
            // With no saved caret, the cursor defaults to the end of the restored draft.
            trialSelection = state.getInt("trial-selection", trialDraft.length());
        }
        showPage(page);
    }

    /**
     * Does nothing when the trial page is not shown (test is null), so the cached draft stays as
     * last captured.
     */
    private void rememberTrial() {
        if (test != null) { trialDraft = test.getText().toString(); trialSelection = test.getSelectionStart(); }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Captures the live text first so the Bundle holds what is on screen, not an older cached
        // draft.
        rememberTrial();
        state.putString("settings-page", page); state.putString("trial-draft", trialDraft);
        state.putInt("trial-selection", trialSelection); super.onSaveInstanceState(state);
    }

    /**
     * The order matters: capture the draft, hide the soft keyboard while the old field still has a
     * window token, release the old back handler, then null every view field so stale views from
     * the previous page are never updated.
     */
    private void showPage(String next) {
        rememberTrial();
        if (test != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(test.getWindowToken(), 0);
        SettingsScreen.releaseBack(this, pageBack); pageBack = null;
        page = next; test = null; activate = null; status = layoutValue = heightValue = inlineValue = feedbackValue = null;
        // The flag is true for every page except home. An unknown key such as "x" gets the home
        // title and a false flag, and the final else branch then builds home and resets page to
        // HOME.
        content = SettingsScreen.content(this, INPUT.equals(page) ? "输入设置" : APPEARANCE.equals(page) ? "外观" : WORDS.equals(page) ? "词库与学习" : TRY.equals(page) ? "试打" : ABOUT.equals(page) ? "帮助与关于" : "灵鹤输入法", !HOME.equals(page));
        if (INPUT.equals(page)) inputPage();
        else if (APPEARANCE.equals(page)) appearancePage();
        else if (WORDS.equals(page)) wordsPage();
        else if (TRY.equals(page)) trialPage();
        else if (ABOUT.equals(page)) aboutPage();
        else { page = HOME; homePage(); }
        // Only sub-pages intercept back, and back always leads to home rather than to the previous
        // page.
        if (!HOME.equals(page)) pageBack = SettingsScreen.interceptBack(this, () -> showPage(HOME));
    }

    private void homePage() {
        LinearLayout home = new LinearLayout(this); home.setOrientation(LinearLayout.VERTICAL); content.addView(home, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout hero = new LinearLayout(this);
        hero.setGravity(Gravity.CENTER_VERTICAL); hero.setPadding(dp(4), dp(4), 0, dp(4));
        ImageView logo = new ImageView(this);
        logo.setImageResource(Ui.dark(this) ? R.drawable.brand_mark_dark : R.drawable.brand_mark);
        logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        hero.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
        status = text("", 15, Ui.text(this));
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(0, -2, 1); statusParams.setMargins(dp(12), 0, dp(8), 0);
        hero.addView(status, statusParams);
        activate = Ui.settingsButton(this); activate.setAllCaps(false); activate.setTextColor(Ui.accent(this)); activate.setTextSize(14);
        activate.setMinWidth(0); activate.setMinimumWidth(0); activate.setPadding(dp(10), 0, dp(10), 0);
        Ui.pressable(activate, Ui.surface(this), 8);
        // An enabled keyboard opens the system input-method picker; otherwise the user is sent to
        // the system input-method settings to enable it.
        activate.setOnClickListener(v -> {
            if (enabled()) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
            else startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS));
        });
        hero.addView(activate, new LinearLayout.LayoutParams(-2, dp(48))); home.addView(hero);
        // Runs only after status and activate are assigned, because refreshKeyboardStatus returns
        // early while either is null.
        refreshKeyboardStatus();
        LinearLayout mainRows = section(null);
        // The summary reflects the layout only when home is built; returning from the input page
        // rebuilds home, so it stays current.
        row(mainRows, "输入设置", prefs.getBoolean("nine", true) ? "九宫格" : "26 键", () -> showPage(INPUT));
        row(mainRows, "外观", "", () -> showPage(APPEARANCE));
        row(mainRows, "词库与学习", "", () -> showPage(WORDS));
        row(mainRows, "设备与同步", "", () -> startActivity(new Intent(this, DeviceSyncActivity.class)));
        row(mainRows, "隐私与归档", "", () -> startActivity(new Intent(this, ActivityArchiveActivity.class)));
        LinearLayout helpRows = section(null);
        row(helpRows, "试打", "", () -> showPage(TRY));
        row(helpRows, "帮助与关于", "", () -> showPage(ABOUT));
    }

    /**
     * Each flip is written at once with apply. The fallback decides what an unset key shows, so it
     * has to agree with the default used wherever the key is read.
     */
    private Switch toggle(LinearLayout parent, String label, String key, boolean fallback) {
        Switch s = new Switch(this); s.setText(label); s.setTextSize(16);
        s.setTextColor(Ui.text(this)); s.setPadding(dp(16),dp(8),dp(16),dp(8)); s.setMinHeight(dp(52));
        s.setChecked(prefs.getBoolean(key, fallback));
        s.setOnCheckedChangeListener((button, checked) -> prefs.edit().putBoolean(key, checked).apply());
        parent.addView(s, new LinearLayout.LayoutParams(-1, -2)); return s;
    }

    private void inputPage() {
        LinearLayout layout = section("布局");
        // The returned value labels are stored so chooseLayout, heightDialog, choosePosition and
        // chooseFeedback can refresh them after saving.
        layoutValue = row(layout, "中文布局", prefs.getBoolean("nine", true) ? "九宫格" : "26 键", this::chooseLayout);
        heightValue = row(layout, "键盘高度", prefs.getInt("height", 58) + "", this::heightDialog);
        inlineValue = row(layout, "拼音显示位置", prefs.getBoolean("inline", false) ? "文本框内" : "键盘内", this::choosePosition);
        feedbackValue = row(layout, "按键触感", feedbackLabel(), this::chooseFeedback);
        row(layout, "常用符号", "", this::symbolsDialog);
        LinearLayout assist = section("输入辅助"); toggle(assist, "中英混输", "mixed", true);
        toggle(assist, "上下文联想", "context", true);
        toggle(assist, "英文补全", "english-completion", true);
        LinearLayout symbols = section("符号与光标"); toggle(symbols, "符号自动成对", "symbol-auto-pair", true);
        toggle(symbols, "光标放在符号中间", "symbol-caret-inside", true);
    }

    private void appearancePage() {
        LinearLayout theme = section(null);
        // commit is synchronous, so the new mode is on disk before recreate. The recreated
        // activity restores the page from the Bundle, so it reopens on the appearance page.
        row(theme, "明暗模式", InputTheme.MODE_TITLES[InputTheme.index(InputTheme.MODES, Ui.mode(this))], () -> choice("明暗模式", InputTheme.MODE_TITLES, InputTheme.index(InputTheme.MODES, Ui.mode(this)), i -> { prefs.edit().putString("appearance-mode", InputTheme.MODES[i]).commit(); recreate(); }));
        row(theme, "主题色", InputTheme.ACCENT_TITLES[InputTheme.index(InputTheme.ACCENTS, Ui.accentName(this))], () -> choice("主题色", InputTheme.ACCENT_TITLES, InputTheme.index(InputTheme.ACCENTS, Ui.accentName(this)), i -> { prefs.edit().putString("appearance-accent", InputTheme.ACCENTS[i]).commit(); recreate(); }));
    }

    private void wordsPage() {
        LinearLayout words = section(null);
        row(words, "已学习词汇", "", () -> startActivity(new Intent(this, LearnedVocabularyActivity.class)));
        row(words, "个人词库与快捷短语", "", () -> startActivity(new Intent(this, PersonalLexiconActivity.class)));
        toggle(words, "学习常用词", "learning", true);
    }

    private void trialPage() {
        LinearLayout trial = section(null); test = new EditText(this); test.setId(1001); test.setHint("试试输入你想说的话");
        test.setTextColor(Ui.text(this)); test.setHintTextColor(Ui.muted(this)); test.setTextSize(19);
        test.setGravity(Gravity.TOP | Gravity.START); test.setPadding(dp(16), dp(14), dp(16), dp(14));
        // The IME flags ask keyboards to show no enter action and not to learn from what is typed
        // here.
        test.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); test.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_ACTION_NONE);
        test.setMinLines(3); test.setBackgroundColor(0x00000000); test.setText(trialDraft);
        // Clamps the caret into [0, length]. For draft "abc", a saved 7 becomes 3 and a -1 from an
        // unfocused field becomes 0.
        test.setSelection(Math.max(0, Math.min(trialDraft.length(), trialSelection)));
        trial.addView(test, new LinearLayout.LayoutParams(-1, -2));
    }

    private void aboutPage() {
        LinearLayout about = section(null);
        row(about, "系统键盘设置", "", () -> startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)));
        row(about, "开源许可", "", this::openLicenses);
        row(about, "关于灵鹤输入法", versionName(), () -> Ui.dialog(new AlertDialog.Builder(this).setTitle("灵鹤输入法 " + versionName()).setMessage("本机离线输入。附近文字仅临时用于本机联想。活动归档默认关闭，需另行同意后才上传所选来源的完整明文。\n\n开源组件许可随安装包提供。仅在你配置并开启同步后连接HTTPS中继；相机仅用于App内扫码，图像不上传。\n\n适配设备：vivo S50、Sony Xperia 5 III\n\n已学习词汇显示本机保存记录；次数是累计计数，不是候选排序分数。").setNeutralButton("开源许可", (dialog, which) -> openLicenses()).setPositiveButton("好", null).create()));
    }

    /**
     * Safe to call at any time: it is a no-op unless the home page's status and button exist.
     */
    private void refreshKeyboardStatus() {
        if (status == null || activate == null) return;
        // The default input method id has the form "package/class". String.valueOf turns a null
        // setting into "null", which simply fails the prefix test.
        boolean installed = enabled(), selected = String.valueOf(Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD)).startsWith(getPackageName() + "/");
        // Three states: selected wins over enabled, so an enabled and selected keyboard reads
        // "当前正在使用".
        status.setText(selected ? "当前正在使用" : installed ? "键盘已启用" : "键盘尚未启用");
        activate.setText(installed ? "切换键盘" : "启用键盘"); if (installed) Ui.textButton(activate); else Ui.primary(activate);
    }

    /**
     * The action bar's home item and hardware back both lead to home from any sub-page.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) { if (item.getItemId() == android.R.id.home) { showPage(HOME); return true; } return super.onOptionsItemSelected(item); }
    @Override public void onBackPressed() { if (!HOME.equals(page)) showPage(HOME); else super.onBackPressed(); }
    /**
     * Releases any back interceptor still registered so it does not outlive the activity.
     */
    @Override protected void onDestroy() { SettingsScreen.releaseBack(this, pageBack); pageBack = null; super.onDestroy(); }

    /**
     * Matches by package name only, so any enabled input service from this package counts.
     */
    private boolean enabled() { for (InputMethodInfo input : ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).getEnabledInputMethodList()) if (input.getPackageName().equals(getPackageName())) return true; return false; }
    /**
     * Refreshes on each resume because the user often comes back from system settings after
     * enabling the keyboard. SyncJob.schedule is also called on every resume.
     */
    @Override protected void onResume() { super.onResume(); SyncJob.schedule(this); refreshKeyboardStatus(); }
    /**
     * A titled section gets a muted heading with a 22dp top margin. An untitled one puts a 16dp
     * top margin on the panel itself.
     */
    private LinearLayout section(String title) { if (title != null) { TextView heading = text(title,13,Ui.muted(this)); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-1,-2); hp.setMargins(dp(4),dp(22),0,dp(8)); content.addView(heading, hp); } LinearLayout group = new LinearLayout(this); group.setOrientation(LinearLayout.VERTICAL); Ui.panel(group); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2); if (title == null) params.topMargin = dp(16); content.addView(group, params); return group; }
    /**
     * The whole row is one focusable click target. It returns the muted value label, tagged
     * "value", so callers can rewrite it later.
     */
    private TextView row(LinearLayout parent,String label,String value,Runnable action){LinearLayout item=new LinearLayout(this);item.setGravity(Gravity.CENTER_VERTICAL);item.setPadding(dp(16),dp(10),dp(16),dp(10));item.setMinimumHeight(dp(56));item.addView(text(label,16,Ui.text(this)),new LinearLayout.LayoutParams(0,-2,1));TextView secondary=text(value,14,Ui.muted(this));secondary.setTag("value");item.addView(secondary);ImageView chevron=new ImageView(this);chevron.setImageResource(R.drawable.ic_chevron_right);chevron.setColorFilter(Ui.muted(this));chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);LinearLayout.LayoutParams cp=new LinearLayout.LayoutParams(dp(20),dp(20));cp.leftMargin=dp(8);item.addView(chevron,cp);Ui.pressable(item,Ui.surface(this),12);item.setFocusable(true);item.setOnClickListener(v->action.run());parent.addView(item,new LinearLayout.LayoutParams(-1,-2));return secondary;}
    /**
     * Any stored value other than "off" or "strong", including a missing one, reads as light.
     */
    private String feedbackLabel(){String v=prefs.getString("feedback","light");return v.equals("off")?"关闭":v.equals("strong")?"强":"轻";}
    // Radio button ids are the option index offset by 2000.
    private void choice(String title,String[] options,int selected,IntConsumer saved){RadioGroup choices=new RadioGroup(this);choices.setPadding(dp(12),dp(2),dp(12),dp(8));for(int i=0;i<options.length;i++){RadioButton option=new RadioButton(this);option.setId(2000+i);option.setText(options[i]);option.setTextSize(17);option.setTextColor(Ui.text(this));option.setPadding(dp(12),0,dp(12),0);choices.addView(option,new RadioGroup.LayoutParams(-1,dp(52)));}choices.check(2000+selected);AlertDialog dialog=new AlertDialog.Builder(this).setTitle(title).setView(choices).setNegativeButton("取消",null).create();choices.setOnCheckedChangeListener((group,id)->{if(id>=2000&&id<options.length+2000){saved.accept(id-2000);dialog.dismiss();}});Ui.dialog(dialog);}
    /**
     * Index 0 means nine-grid and is stored as nine=true. The default when unset is nine-grid.
     */
    private void chooseLayout(){choice("中文布局",new String[]{"九宫格","26 键"},prefs.getBoolean("nine",true)?0:1,i->{prefs.edit().putBoolean("nine",i==0).apply();layoutValue.setText(i==0?"九宫格":"26 键");});}
    /**
     * Index 1 means pinyin shown inside the text field. The default is inside the keyboard.
     */
    private void choosePosition(){choice("拼音显示位置",new String[]{"键盘内","文本框内"},prefs.getBoolean("inline",false)?1:0,i->{prefs.edit().putBoolean("inline",i==1).apply();inlineValue.setText(i==1?"文本框内":"键盘内");});}
    /**
     * keys and titles share index order, so the chosen index maps straight to the stored string.
     * An unrecognized stored value preselects "轻".
     */
    private void chooseFeedback(){String v=prefs.getString("feedback","light");String[] keys={"off","light","strong"};choice("按键触感",new String[]{"关闭","轻","强"},v.equals("off")?0:v.equals("strong")?2:1,i->{prefs.edit().putString("feedback",keys[i]).apply();feedbackValue.setText(feedbackLabel());});}
    // Seek bar progress 0..30 maps to keyboard heights 46..76.
    private void heightDialog(){LinearLayout body=new LinearLayout(this);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(18),dp(12),dp(18),dp(8));TextView value=text(prefs.getInt("height",58)+"",20,Ui.text(this));value.setGravity(Gravity.CENTER);body.addView(value);SeekBar bar=new SeekBar(this);bar.setMax(30);bar.setProgress(prefs.getInt("height",58)-46);body.addView(bar,new LinearLayout.LayoutParams(-1,dp(52)));bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar s,int p,boolean u){value.setText((p+46)+"");}public void onStartTrackingTouch(SeekBar s){}public void onStopTrackingTouch(SeekBar s){}});Ui.dialog(new AlertDialog.Builder(this).setTitle("键盘高度").setView(body).setNegativeButton("取消",null).setPositiveButton("完成",(d,w)->{int h=bar.getProgress()+46;prefs.edit().putInt("height",h).apply();heightValue.setText(h+"");}).create());}
    /**
     * The positive button's listener is replaced once the dialog is shown so a failed check keeps
     * it open. Each field is trimmed and must hold 1 to 4 code points, so "……" (2) passes and ""
     * fails. At the first bad field it returns before apply, so no slot is saved, not even the
     * valid ones before it.
     */
    private void symbolsDialog(){LinearLayout row=new LinearLayout(this);row.setPadding(dp(18),0,dp(18),0);String[] defaults={"，","。","！","？"};EditText[] fields=new EditText[4];for(int i=0;i<4;i++){fields[i]=new EditText(this);fields[i].setSingleLine();fields[i].setText(prefs.getString("rail"+i,defaults[i]));row.addView(fields[i],new LinearLayout.LayoutParams(0,dp(56),1));}AlertDialog dialog=new AlertDialog.Builder(this).setTitle("常用符号").setView(row).setNegativeButton("取消",null).setPositiveButton("完成",null).create();dialog.setOnShowListener(shown->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{SharedPreferences.Editor edit=prefs.edit();for(int i=0;i<4;i++){String value=fields[i].getText().toString().trim();if(value.isEmpty()||value.codePointCount(0,value.length())>4){fields[i].setError("请输入 1–4 个字符");return;}edit.putString("rail"+i,value);}edit.apply();dialog.dismiss();}));Ui.dialog(dialog);}
    /**
     * Any failure to read package info yields an empty version, which leaves the row value and the
     * dialog title suffix blank.
     */
    private String versionName() { try { return getPackageManager().getPackageInfo(getPackageName(),0).versionName; } catch (Exception ignored) { return ""; } }
    private void openLicenses() { StringBuilder notice = new StringBuilder("灵鹤输入法使用Rime、公开词典与本机搭配模型。对应来源和许可随包保留。词典对应源码：https://support.example/apps/input/support/\n\n");
        // Appends every file from both asset directories in listing order, each under a "====="
        // header. Every file is read fully and decoded as UTF-8.
        try { for (String directory : new String[]{"licenses", "rime/licenses"}) for (String name : getAssets().list(directory)) { notice.append("\n===== ").append(name).append(" =====\n"); try (InputStream in = getAssets().open(directory + "/" + name)) { ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] b=new byte[4096]; for(int r;(r=in.read(b))>0;) out.write(b,0,r); notice.append(out.toString("UTF-8")); } } }
        catch (IOException e) { notice.append("许可读取失败，请访问支持页面查看。"); }
        // Selectable text lets the user copy license passages.
        TextView text = text(notice.toString(), 14, Ui.text(this)); text.setTextIsSelectable(true); text.setPadding(dp(20), dp(12), dp(20), dp(12));
        ScrollView scroll = new ScrollView(this); scroll.addView(text); new AlertDialog.Builder(this).setTitle("开源许可").setView(scroll).setPositiveButton("好", null).show(); }
    /**
     * Converts density-independent units to pixels through Ui.dp for this activity.
     */
    private int dp(float value){return Ui.dp(this,value);}
    /**
     * Shared factory for plain labels; size is in the framework's default text size unit.
     */
    private TextView text(String value,int size,int color){TextView view=new TextView(this);view.setText(value);view.setTextSize(size);view.setTextColor(color);return view;}
}
