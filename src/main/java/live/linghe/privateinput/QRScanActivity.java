/*
 * Shows a camera preview and scans for a pairing QR code, returning its text to the caller. start
 * opens the camera only when the activity is active, the surface is valid and permission is
 * granted. It is called from onResume, the permission result and surfaceCreated, and whichever of
 * these comes last gets through. Preview frames go one at a time to a single background decoder. A
 * match is passed to the UI thread, which closes the camera, returns RESULT_OK with the text under
 * the qr extra and finishes. A denied permission or a camera failure shows a toast suggesting the
 * six-digit code instead, then finishes.
 */
package live.linghe.privateinput;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class QRScanActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * active follows the resumed state and found blocks everything after the first match. Both are
     * volatile because camera and decoder callbacks read them.
     */
    private SurfaceView preview; private Camera camera; private volatile boolean active,found;
    /**
     * Frames that arrive while one is still being decoded are dropped instead of queued.
     */
    private final AtomicBoolean decoding=new AtomicBoolean(); private final ExecutorService decoder=Executors.newSingleThreadExecutor();

    /**
     * The preview gets weight 1, so it fills the height left under the back button and title.
     */
    @Override public void onCreate(Bundle none){super.onCreate(none);LinearLayout root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setPadding(0,Ui.dp(this,40),0,Ui.dp(this,24));root.setBackgroundColor(Ui.page(this));Button back=new Button(this);back.setText("返回");back.setOnClickListener(v->finish());root.addView(back);TextView title=new TextView(this);title.setText("扫描灵鹤输入法的限时二维码");title.setTextColor(Ui.text(this));title.setGravity(Gravity.CENTER);root.addView(title,new LinearLayout.LayoutParams(-1,Ui.dp(this,50)));preview=new SurfaceView(this);preview.getHolder().addCallback(this);root.addView(preview,new LinearLayout.LayoutParams(-1,0,1));setContentView(root);}

    /**
     * Request code 1 is the one checked in onRequestPermissionsResult.
     */
    @Override protected void onResume(){super.onResume();active=true;if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},1);else start();}

    /**
     * active is cleared before close, so a decode result posted later is ignored.
     */
    @Override protected void onPause(){active=false;close();super.onPause();}

    @Override public void onRequestPermissionsResult(int code,String[] names,int[] grants){super.onRequestPermissionsResult(code,names,grants);if(code==1&&grants.length>0&&grants[0]==PackageManager.PERMISSION_GRANTED)start();else{Toast.makeText(this,"也可以使用六位接入码",Toast.LENGTH_LONG).show();finish();}}

    @Override public void surfaceCreated(SurfaceHolder holder){start();} @Override public void surfaceChanged(SurfaceHolder holder,int format,int width,int height){} @Override public void surfaceDestroyed(SurfaceHolder holder){close();}

    /**
     * These guards make repeated calls harmless once a camera is open or a code was found.
     */
    private void start(){if(!active||found||camera!=null||!preview.getHolder().getSurface().isValid()||checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)return;
        // Picks the widest supported preview size no wider than 1280 pixels.
        try{camera=Camera.open();Camera.Parameters parameters=camera.getParameters();Camera.Size bestSize=null;for(Camera.Size size:parameters.getSupportedPreviewSizes())if(size.width<=1280&&(bestSize==null||size.width>bestSize.width))bestSize=size;if(bestSize!=null)parameters.setPreviewSize(bestSize.width,bestSize.height);
            if(parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);camera.setParameters(parameters);camera.setDisplayOrientation(90);camera.setPreviewDisplay(preview.getHolder());
            // Only the first width*height bytes are copied: the luminance plane of the default
            // NV21 preview format, taken so the camera can reuse its buffer. A frame with no code
            // throws and is ignored, and finally clears the flag for the next frame. Only text
            // with the pairing prefix is accepted, rechecked on the UI thread.
            camera.setPreviewCallback((data,source)->{if(!active||found||!decoding.compareAndSet(false,true))return;Camera.Size size=source.getParameters().getPreviewSize();byte[] frame=Arrays.copyOf(data,size.width*size.height);decoder.execute(()->{String text=null;try{Map<DecodeHintType,Object> hints=new EnumMap<DecodeHintType,Object>(DecodeHintType.class);hints.put(DecodeHintType.POSSIBLE_FORMATS,Collections.singletonList(BarcodeFormat.QR_CODE));MultiFormatReader reader=new MultiFormatReader();reader.setHints(hints);LuminanceSource luminance=new PlanarYUVLuminanceSource(frame,size.width,size.height,0,0,size.width,size.height,false);text=reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(luminance))).getText();}catch(Exception ignored){}finally{decoding.set(false);}if(text!=null&&text.startsWith("privateinput://pair?")){String result=text;runOnUiThread(()->{if(active&&!found){found=true;close();setResult(Activity.RESULT_OK,new Intent().putExtra("qr",result));finish();}});}});});
            // Any failure releases whatever was opened before finishing.
            camera.startPreview();}catch(Exception ignored){close();Toast.makeText(this,"无法打开相机，请使用六位接入码",Toast.LENGTH_LONG).show();finish();}}

    /**
     * The preview callback is cleared before stopping and releasing, so no frame reaches a
     * released camera.
     */
    @Override protected void onDestroy(){decoder.shutdownNow();super.onDestroy();} private void close(){if(camera!=null){camera.setPreviewCallback(null);camera.stopPreview();camera.release();camera=null;}}
}
