/*
 * The privacy and archive screen: the switch for the activity archive (off until the user agrees),
 * the source apps to archive, the texts it has kept per source app, and a button that clears them.
 */
package live.linghe.privateinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityArchiveActivity extends Activity {
    private ActivityArchiveManager archive;
    private LinearLayout list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Ui.prepareTheme(this);
        super.onCreate(savedInstanceState);
        archive = ActivityArchiveManager.get(this);
        LinearLayout root = SettingsScreen.content(this, "隐私与归档", true);
        TextView about = text("开启后，本机按所选来源应用保存通过灵鹤输入法输入的完整文字，连接设备组后上传到该组。密码框和要求不学习的输入框不会被保存。", 14, Ui.muted(this));
        root.addView(about);
        Switch enabled = new Switch(this);
        enabled.setText("活动归档"); enabled.setTextSize(16); enabled.setTextColor(Ui.text(this));
        enabled.setChecked(archive.enabled());
        enabled.setOnCheckedChangeListener((button, checked) -> archive.setEnabled(checked));
        root.addView(enabled, new LinearLayout.LayoutParams(-1, Ui.dp(this, 54)));
        root.addView(text("来源应用", 14, Ui.muted(this)));
        LinearLayout sources = new LinearLayout(this);
        sources.setOrientation(LinearLayout.VERTICAL);
        Ui.panel(sources);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (ResolveInfo app : getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = app.activityInfo.packageName;
            if (name.equals(getPackageName())) continue;
            CheckBox source = new CheckBox(this);
            source.setText(app.loadLabel(getPackageManager()));
            source.setTextColor(Ui.text(this));
            source.setChecked(archive.sources().contains(name));
            source.setOnCheckedChangeListener((button, checked) -> archive.source(name, checked));
            sources.addView(source, new LinearLayout.LayoutParams(-1, Ui.dp(this, 48)));
        }
        root.addView(sources, new LinearLayout.LayoutParams(-1, -2));
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        Ui.panel(list);
        root.addView(list, new LinearLayout.LayoutParams(-1, -2));
        Button clear = Ui.settingsButton(this);
        clear.setText("清除归档");
        clear.setOnClickListener(view -> Ui.dialog(new AlertDialog.Builder(this).setTitle("清除归档？")
                .setMessage("本机保存的全部归档文字将被删除。").setNegativeButton("取消", null)
                .setPositiveButton("清除", (dialog, which) -> {
                    try { archive.clear(); } catch (Exception ignored) { }
                    load();
                }).create()));
        root.addView(clear, new LinearLayout.LayoutParams(-1, -2));
        load();
    }

    @Override public boolean onNavigateUp() { finish(); return true; }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(Ui.dp(this, 16), Ui.dp(this, 8), Ui.dp(this, 16), Ui.dp(this, 8)); return view;
    }

    private void load() {
        list.removeAllViews();
        try {
            JSONArray entries = archive.entries();
            if (entries.length() == 0) list.addView(text("归档为空", 15, Ui.muted(this)));
            for (int index = entries.length() - 1; index >= 0; index--) {
                JSONObject entry = entries.getJSONObject(index);
                list.addView(text(entry.getString("app") + "\n" + entry.getString("text"), 15, Ui.text(this)));
            }
        } catch (Exception failure) {
            list.addView(text("无法读取归档", 15, Ui.muted(this)));
        }
    }
}
