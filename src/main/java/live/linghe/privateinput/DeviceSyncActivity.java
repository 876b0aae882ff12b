/*
 * Runs the device-sync settings screen, building its views in code and keeping them in step with
 * sync state read through SyncClient. Every action goes through run(), which performs the work on
 * SyncTasks.worker with a fresh client, then posts back to the main thread to show errors, route
 * any JSON result to a dialog and call refresh(). refresh() reads the whole state off the main
 * thread, rewrites the status line, rebuilds the controls only when the connection state changes,
 * and reposts itself through the poll runnable while the screen is resumed.
 */
package live.linghe.privateinput;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceSyncActivity extends Activity {
    /**
     * A unit of background work given a new SyncClient; a returned JSONObject is routed to the
     * device-list or invitation dialog, and any other value is ignored.
     */
    interface Work { Object run(SyncClient client) throws Exception; }
    /**
     * active gates polling between onResume and onPause; changing is set while code resets a
     * switch so its listener does nothing; lastError holds the last run() failure and is shown
     * under the status until the next run() completes.
     */
    private boolean active, changing; private String lastError = ""; private LinearLayout body, details, inbox; private TextView status; private EditText endpoint, code; private Switch learn, shared;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A no-op run: its effect is to clear lastError, since nothing fails, and to trigger
     * refresh().
     */
    private final Runnable poll = () -> run(false, client -> null);
    private int dp(float v){ return Ui.dp(this,v); }
    private TextView label(String s, int sp){ TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(Ui.text(this)); return t; }
    /**
     * Full-width 50dp buttons with 5dp vertical margins; only the join title gets the primary
     * style.
     */
    private void button(LinearLayout root,String title,Runnable action){ Button b=Ui.settingsButton(this); b.setAllCaps(false); b.setText(title); b.setTextColor(Ui.accent(this)); Ui.pressable(b,Ui.rail(this),10); if(title.equals("加入设备组")) Ui.primary(b); b.setOnClickListener(v->action.run()); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,dp(50)); lp.setMargins(0,dp(5),0,dp(5)); root.addView(b,lp); }
    private EditText editor(String hint,int type){ EditText e=new ActivityArchiveEditText(this); e.setTextColor(Ui.text(this)); e.setTextSize(17); e.setHint(hint); e.setInputType(type); e.setPadding(dp(12),dp(10),dp(12),dp(10)); return e; }
    @Override public void onCreate(Bundle saved){ Ui.prepareTheme(this); super.onCreate(saved); body=SettingsScreen.content(this,"设备与同步",true); status=label("",14); status.setTextColor(Ui.muted(this)); status.setPadding(0,dp(8),0,dp(12)); body.addView(status); details=new LinearLayout(this); details.setOrientation(LinearLayout.VERTICAL); body.addView(details); inbox=new LinearLayout(this); inbox.setOrientation(LinearLayout.VERTICAL); body.addView(inbox); refresh(); }
    @Override public boolean onOptionsItemSelected(MenuItem item){ if(item.getItemId()==android.R.id.home){finish();return true;} return super.onOptionsItemSelected(item); }

    /**
     * With display true the status shows a busy message and failures are toasted; with display
     * false a failure only reaches the status line through lastError.
     */
    private void run(boolean display, Work work){ if(display)status.setText("正在处理…"); SyncTasks.worker.execute(()->{
            JSONObject result=null; String error=null;
            // A new SyncClient is built on the worker thread for every call, so no client state is
            // carried between runs.
            try{ Object value=work.run(new SyncClient(this)); if(value instanceof JSONObject)result=(JSONObject)value; }
            catch(Exception e){ error=e instanceof GeneralSecurityException?"此设备暂时无法使用同步加密，原资料已保留":e.getMessage(); if(error==null)error="同步暂时失败，请重试"; }
            final String finalError=error; final JSONObject finalResult=result;
            // The activity may have finished while the worker ran, so views are touched only if it
            // is still alive; a result with deviceList opens the device list, and any other JSON
            // object is treated as an invitation ticket.
            main.post(()->{ if(isFinishing()||isDestroyed())return; lastError=finalError==null?"":finalError; if(display&&finalError!=null)Toast.makeText(this,finalError,Toast.LENGTH_LONG).show(); if(finalResult!=null){ if(finalResult.has("deviceList"))showDevices(finalResult); else showTicket(finalResult); } refresh(); });
        }); }
    /**
     * All client reads happen on the worker, and only the posted block touches views. Status
     * precedence is connected, then joining, then the departure reason. For example, connected
     * with 3 members, learning off and clipboard on gives "3 台设备 · 端到端加密". shareLive compares
     * expiresAt, in seconds, with the current time in seconds.
     */
    private void refresh(){ SyncTasks.worker.execute(()->{ try{ SyncClient client=new SyncClient(this); boolean connected=client.connected(),joining=client.joining(),expired=client.joiningExpired(); String reason=client.departureReason(); String storedEndpoint=client.endpoint(); int members=client.members(); boolean learning=client.learning(),clip=client.clipboard(); JSONArray unsent=client.unsent(); JSONObject ticket=client.ticket(); boolean shareLive=ticket!=null&&ticket.optLong("expiresAt",0)>System.currentTimeMillis()/1000; main.post(()->{ if(isFinishing()||isDestroyed())return; status.setText(connected?members+" 台设备 · "+((learning||clip)?"端到端加密":"同步已暂停"): joining?(expired?"连接已超时，请重新扫码或输入新码":"等待邀请设备完成连接"): (reason.isEmpty()?"尚未连接设备组":"已离组，本机个人资料已清除"));
            // Only one error line is appended, and a local run() error wins over the
            // application-wide sync error. Next, any pending poll is removed before a new one is
            // posted, so at most one is queued. Polling continues only while active and either
            // connected or joining unexpired: every 3 s while joining or a ticket is live,
            // otherwise every 15 s.
            if(!lastError.isEmpty())status.append("\n"+lastError); else if(!LingheApplication.syncError.isEmpty())status.append("\n"+LingheApplication.syncError);
            // Rebuild the controls only when the connection state changes
            if(!(connected+":"+joining+":"+expired).equals(details.getTag())){ details.setTag(connected+":"+joining+":"+expired); render(client,connected,joining,storedEndpoint,learning,clip);} renderUnsent(unsent,clip); main.removeCallbacks(poll);
            // Poll faster while joining or while an invitation is open
            if(active&&(connected||(joining&&!expired))) main.postDelayed(poll,(joining||shareLive)?3000:15000); }); }catch(Exception e){ main.post(()->status.setText("同步资料暂不可用，原文件已保留")); } }); }

    /**
     * Called only when the "connected:joining:expired" key stored as the details tag changes, so
     * polls do not recreate switches or wipe typed text. The deadline is in seconds and is
     * multiplied by 1000 for Date.
     * The join lambda reads endpoint and code at click time and trims only the code. The scan
     * button uses request code 17002, which onActivityResult matches.
     */
    private void render(SyncClient client,boolean connected,boolean joining,String storedEndpoint,boolean learning,boolean clip){ details.removeAllViews(); if(!connected&&joining){ boolean expired=client.joiningExpired(); details.addView(label(expired?"请在邀请设备重新生成接入码，然后重新扫码或输入新码。":"只需生成邀请的设备在线，其他设备可以离线。",15)); if(!expired){ details.addView(label("请求截止 "+DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(client.joiningDeadline()*1000)),13)); button(details,"立即重试",()->run(true,x->{x.synchronize();return null;})); } button(details,expired?"重新接入":"取消接入",()->run(true,x->{x.cancelJoining();return null;})); return;} if(!connected){ endpoint=editor("HTTPS 同步服务器",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_URI); endpoint.setText(storedEndpoint.isEmpty()?"":storedEndpoint); details.addView(endpoint); code=editor("六位接入码",InputType.TYPE_CLASS_NUMBER); code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); details.addView(code); button(details,joining?"重试接入":"加入设备组",()->run(true,x->{x.join(code.getText().toString().trim(),endpoint.getText().toString()); x.synchronize(); return null;})); button(details,"扫描已接入设备的二维码",()->startActivityForResult(new Intent(this,QRScanActivity.class),17002)); if(joining) button(details,"取消接入",()->run(true,x->{x.cancelJoining();return null;})); if(!joining) button(details,"创建独立设备组",()->run(true,x->{x.createGroup(endpoint.getText().toString());return null;})); details.addView(label("扫码自动读取服务器；手动输入接入码时需同时填写服务器。邀请仅限一台设备使用，5分钟后失效。",13)); return;}
        // learn mirrors client.learning(), while the clipboard switch below reads the stored
        // bridge setting rather than the clip argument.
        learn=new Switch(this); learn.setText("输入习惯与个人词库"); learn.setTextColor(Ui.text(this)); learn.setChecked(learning); details.addView(learn,new LinearLayout.LayoutParams(-1,dp(54)));
        shared=new Switch(this); shared.setText("剪贴板同步"); shared.setTextColor(Ui.text(this)); shared.setChecked(AutoClipboardBridge.get(this).syncEnabled()); details.addView(shared,new LinearLayout.LayoutParams(-1,dp(54)));
        // Each consent change bumps the generation so stale uploads can be told apart
        CompoundButton.OnCheckedChangeListener syncChanged=(b,v)->{ if(changing)return; boolean own=learn.isChecked(); synchronized(SyncClient.CONSENT_LOCK){ SharedPreferences p=getSharedPreferences("sync-consent",MODE_PRIVATE); p.edit().putLong("generation",p.getLong("generation",0)+1).putBoolean("learning",own).commit(); } if(!own)CloudLearningStore.requestDisable(this); SyncJob.schedule(this); run(false,x->{ if(!own)x.configureCloudLearning(false,false); x.synchronize(); return null;}); };
        // Above, the learning listener bumps the consent generation under CONSENT_LOCK with a
        // synchronous commit before scheduling sync; turning learning off also disables cloud
        // learning locally and remotely. For the clipboard switch, the finally block always resets
        // it to the stored value with changing set, which blocks re-entry. If saving fails, the
        // thrown IOException skips synchronize and surfaces as lastError.
        learn.setOnCheckedChangeListener(syncChanged); shared.setOnCheckedChangeListener((b,v)->{ if(changing)return; shared.setEnabled(false); run(false,x->{ try{ if(!AutoClipboardBridge.get(this).setSyncEnabled(v))throw new IOException("剪贴板同步设置未保存，请重试"); SyncJob.schedule(this); }finally{ main.post(()->{ if(!isFinishing()&&!isDestroyed()){changing=true;shared.setChecked(AutoClipboardBridge.get(this).syncEnabled());shared.setEnabled(true);changing=false;}}); } x.synchronize(); return null;}); });
        // Enabled only if learning was on when the controls were built; switching off requests the
        // local disable before the server call.
        Switch cloud=new Switch(this); cloud.setText("云端词频优化"); cloud.setTextColor(Ui.text(this)); cloud.setChecked(getSharedPreferences("sync-consent",MODE_PRIVATE).getBoolean("cloud-learning-enabled",false)); cloud.setEnabled(learning); details.addView(cloud,new LinearLayout.LayoutParams(-1,dp(54))); cloud.setOnCheckedChangeListener((b,v)-> { if(changing)return; if(!v)CloudLearningStore.requestDisable(this); run(true,x->{x.configureCloudLearning(v,true);return null;});});
        button(details,"立即同步",()->run(true,x->{x.synchronize();return null;}));
        // invite returns a ticket without deviceList, so run() opens showTicket.
        button(details,"添加设备",()->run(true,SyncClient::invite));
        // The list is wrapped under deviceList so run() routes it to showDevices.
        button(details,"在组设备",()->run(true,x->new JSONObject().put("deviceList",x.devices())));
        // Non-numeric input or values outside 1–90 throw IOException, whose message run() toasts.
        // For example, "0" is rejected and "45" calls setIdleDays(45).
        button(details,"闲置自动离组期限",()->{EditText value=editor("1–90 天，默认 30 天",InputType.TYPE_CLASS_NUMBER); value.setText("30"); new AlertDialog.Builder(this).setTitle("未连接多少天后离组").setView(value).setMessage("离组后清除本机个人词库和共享资料，最长 90 天。").setNegativeButton("取消",null).setPositiveButton("保存",(d,w)->run(true,x->{int n; try{n=Integer.parseInt(value.getText().toString());}catch(Exception e){throw new IOException("请输入 1–90 天");} if(n<1||n>90)throw new IOException("请输入 1–90 天"); x.setIdleDays(n);return null;})).show();});
        button(details,"退出设备组",()->new AlertDialog.Builder(this).setTitle("退出并清除本机资料？").setMessage("个人词库、学习记录、快捷短语和共享文本将恢复初装状态。此操作无法撤销。").setNegativeButton("取消",null).setPositiveButton("退出并清除",(d,w)->run(true,x->{x.leaveGroup();return null;})).show());
        details.addView(label("仅同步已开启的项目。打字在本机处理；系统可能延迟后台同步。",13));
        button(details,"暂停此设备同步",()->new AlertDialog.Builder(this).setTitle("暂停此设备同步？").setMessage("关闭两个同步开关，保留配对和本机词库。之后可随时恢复。").setNegativeButton("取消",null).setPositiveButton("暂停",(d,w)->run(true,x->{x.disconnect(); SyncJob.schedule(this);return null;})).show()); }
    /**
     * The last rendered clipboard flag plus item JSON, used to skip rebuilding the inbox on every
     * poll.
     */
    private String inboxSignature="";
    /**
     * When clipboard sync is off, the inbox is just emptied. The dialog is created before the
     * entries so each resend callback can dismiss it; non-object items are skipped, and resends go
     * by event id.
     */
    private void renderUnsent(JSONArray items,boolean clip){ String signature=clip+":"+items.toString(); if(signature.equals(inboxSignature))return; inboxSignature=signature; inbox.removeAllViews(); if(!clip)return; if(items.length()>0) button(inbox,"处理未确认发送（"+items.length()+"）",()->{ LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(18),dp(10),dp(18),dp(10)); root.addView(label("这些旧发送未确认完成。重新发送会送达当前设备组。",14)); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("未确认发送").setPositiveButton("关闭",null).create(); for(int i=0;i<items.length();i++){ JSONObject item=items.optJSONObject(i); if(item==null)continue; String event=item.optString("event"); root.addView(new SharedTextEntry(this,item.optString("text"),"重新发送",text->{ dialog.dismiss(); run(true,x->{x.resend(event);return null;});}));} ScrollView scroll=new ScrollView(this); scroll.addView(root); dialog.setView(scroll); Ui.dialog(dialog); }); }

    /**
     * Both link and code must be present. The QR matrix is copied pixel by pixel into a 640×640
     * bitmap shown at 240dp. Closing by button or by cancel calls closeTicket quietly. Any
     * exception here replaces the dialog with a toast.
     */
    private void showTicket(JSONObject result){ try{ String link=result.getString("link"), text=result.getString("code"); LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(dp(18),dp(12),dp(18),dp(12)); TextView codeView=label(text,34); codeView.setTextIsSelectable(true); root.addView(codeView); BitMatrix m=new QRCodeWriter().encode(link,BarcodeFormat.QR_CODE,640,640); Bitmap b=Bitmap.createBitmap(640,640,Bitmap.Config.ARGB_8888); for(int y=0;y<640;y++)for(int x=0;x<640;x++)b.setPixel(x,y,m.get(x,y)?Color.BLACK:Color.WHITE); ImageView image=new ImageView(this); image.setImageBitmap(b); root.addView(image,new LinearLayout.LayoutParams(dp(240),dp(240))); root.addView(label("5分钟内有效，由新设备在App内扫码或输入接入码。",13)); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("添加设备").setView(root).setPositiveButton("关闭邀请",(d,w)->run(false,x->{x.closeTicket();return null;})).create(); dialog.setOnCancelListener(d->run(false,x->{x.closeTicket();return null;})); Ui.dialog(dialog); }catch(Exception e){Toast.makeText(this,"接入码已生成，二维码暂不可显示",Toast.LENGTH_SHORT).show();}}

    /**
     * Unknown kinds get a generic label. Other devices show the first six characters of their id.
     * The second line shows expired, waiting when lastSeen is 0, or lastSeen seconds formatted as
     * a date. Any JSON error falls back to a toast.
     */
    private void showDevices(JSONObject result){ try{ JSONArray devices=result.getJSONArray("deviceList"); String[] names=new String[devices.length()]; for(int i=0;i<devices.length();i++){JSONObject device=devices.getJSONObject(i); String kind=device.optString("kind"); String platform=kind.equals("ios")?"iPhone / iPad":kind.equals("android")?"Android 手机":kind.equals("macos")?"Mac":kind.equals("windows")?"Windows 电脑":"待更新的设备"; names[i]=platform+(device.optBoolean("isSelf")?" · 本机":" · "+device.getString("device").substring(0,6))+"\n"+(device.optBoolean("inactive")?"已过期":device.optLong("lastSeen")==0?"等待更新信息":"最近连接 "+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date(device.optLong("lastSeen")*1000)));}
        // Tapping this device does nothing, and only macos or windows entries may be revoked from
        // here; revoking needs a second confirmation.
        new AlertDialog.Builder(this).setTitle("设备").setItems(names,(d,which)->{ JSONObject device=devices.optJSONObject(which); if(device.optBoolean("isSelf"))return; String kind=device.optString("kind"); if(!kind.equals("macos")&&!kind.equals("windows")){Toast.makeText(this,"手机不能移除其他手机或尚未确认类型的设备",Toast.LENGTH_LONG).show();return;} String id=device.optString("device"); new AlertDialog.Builder(this).setTitle("移除此设备？").setMessage("移除后轮换组密钥。该设备联网获知离组后会清除个人词库、学习记录和共享资料。").setNegativeButton("取消",null).setPositiveButton("移除",(confirm,c)->run(true,x->{x.revoke(id);return null;})).show();}).setNegativeButton("关闭",null).show(); }catch(Exception e){Toast.makeText(this,"设备列表暂不可用",Toast.LENGTH_SHORT).show();}}
    /**
     * The scanned text arrives in the qr extra and is joined and synchronized in one background
     * run.
     */
    @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==17002&&result==RESULT_OK&&data!=null){ String qr=data.getStringExtra("qr"); run(true,x->{x.joinQR(qr);x.synchronize();return null;});}}
    /**
     * active is set before refresh() so that refresh may schedule polling.
     */
    @Override protected void onResume(){ super.onResume(); active=true; refresh(); }
    /**
     * After the pending poll is removed, a refresh already in flight sees active false on the main
     * thread and does not repost.
     */
    @Override protected void onPause(){ active=false; main.removeCallbacks(poll); super.onPause(); }
}
