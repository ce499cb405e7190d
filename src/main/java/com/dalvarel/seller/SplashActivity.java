/*
 * Holds app start-up until the external-storage write permission is granted and an update check
 * finishes, then opens MainActivity. Each onResume calls requestPermission, which asks the system,
 * shows a settings dialog after a refusal, or, once granted, runs checkUpdate. checkUpdate shows a
 * loading view and registers a PgyUpdateManager listener. No update or a failed check waits one
 * second and opens MainActivity. An available update opens a dialog that can download and install
 * the package or skip ahead. The loading view's visibility doubles as the flag that a check is
 * running.
 */
package com.dalvarel.seller;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.gyf.immersionbar.ImmersionBar;
import com.pgyersdk.update.DownloadFileListener;
import com.pgyersdk.update.PgyUpdateManager;
import com.pgyersdk.update.UpdateManagerListener;
import com.pgyersdk.update.javabean.AppBean;

public class SplashActivity extends AppCompatActivity {

    /**
     * Built once and reused, so repeated onResume calls do not stack permission dialogs.
     */
    private AlertDialog permissionDialog;
    /**
     * Set after a refusal in onRequestPermissionsResult; it makes requestPermission show the
     * settings dialog instead of asking the system again.
     */
    private boolean denied;

    /**
     * Update dialog built once by showAlertDialog and cleared in onDestroy; update, cancel,
     * update_text and numberProgressBar are its views and stay null until it is first shown.
     */
    private AlertDialog alertDialog;
    private Button update;
    private Button cancel;
    private TextView update_text;
    private LinearLayout loading;
    private TextView loading_text;
    private NumberProgressBar numberProgressBar;

    /**
     * Set when an update is found; the dialog's update button downloads from its URL, and only
     * dismisses the dialog while it is null.
     */
    private AppBean appBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //加载启动页
        ImmersionBar.with(this).init();
        setContentView(R.layout.activity_splash);

        loading = findViewById(R.id.loading);
        loading_text = findViewById(R.id.loading_text);
    }

    @Override
    protected void onResume() {
        // Runs on every resume, including the return from the system permission prompt and from
        // the settings screen, so the permission state is checked again each time.
        requestPermission();
        super.onResume();
    }

    private void checkUpdate() {

        // Already checking: onResume follows the permission result that started it.
        if (loading.getVisibility() == View.VISIBLE) {
            return;
        }
        // Making the loading view visible marks the check as running, which the guard above relies
        // on.
        showLoading();

        new PgyUpdateManager.Builder()
                .setDeleteHistroyApk(false)
                .setUserCanRetry(true)
                .setUpdateManagerListener(new UpdateManagerListener() {

                    @Override
                    public void onNoUpdateAvailable() {
                        // No update: the message stays for one second, then MainActivity opens.
                        delayDismissLoading("\u5f53\u524d\u7248\u672c\u5df2\u662f\u6700\u65b0\u7248\u672c", true);
                    }

                    @Override
                    public void onUpdateAvailable(final AppBean appBean) {
                        // Unlike the other two branches this passes false, so the loading view
                        // hides after one second but start-up waits at the dialog for the user's
                        // choice.
                        delayDismissLoading("\u6709\u6700\u65b0\u7248\u672c.\u51c6\u5907\u66f4\u65b0...", false);
                        SplashActivity.this.appBean = appBean;
                        showAlertDialog();
                    }


                    @Override
                    public void checkUpdateFailed(Exception e) {
                        // A failed check does not block start-up; it goes on as in the no-update
                        // case.
                        delayDismissLoading("\u7248\u672c\u68c0\u67e5\u5931\u8d25", true);
                    }})
                .setDownloadFileListener(new DownloadFileListener() {
                    @Override
                    public void downloadFailed() {
                        Toast.makeText(SplashActivity.this, "\u4e0b\u8f7d\u5931\u8d25", Toast.LENGTH_SHORT).show();
                        // A failed download continues to MainActivity so the user is not left on
                        // the splash screen.
                        startNewActivity();
                    }

                    @Override
                    public void downloadSuccessful(Uri uri) {
                        PgyUpdateManager.installApk(uri);
                    }

                    @Override
                    public void onProgressUpdate(Integer... integers) {
                        // The first value is the percentage. The bar is already set, because a
                        // download starts only from the dialog's update button. At 100 the dialog
                        // shows update and cancel again in place of the bar.
                        numberProgressBar.setProgress(integers[0]);
                        if (integers[0]==100 ){
                            showButton(true);
                        }
                    }


                })
                .register();
    }

    /**
     * Opens MainActivity with no transition animation and finishes the splash, so back does not
     * return to it.
     */
    private void startNewActivity(){
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    private void showLoading() {
        loading.setVisibility(View.VISIBLE);
    }

    private void dismissLoading() {
        loading.setVisibility(View.GONE);
    }

    /**
     * Shows s in the loading view at once. After 1000 ms it hides the view, which also clears
     * checkUpdate's running flag, and opens MainActivity only if startNewActivity is true. new
     * Handler() posts to the looper of the calling thread.
     */
    private void delayDismissLoading(String s, final boolean startNewActivity) {
        loading_text.setText(s);
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                dismissLoading();
                if (startNewActivity){
                    startNewActivity();
                }
            }
        }, 1000);
    }

    private void showAlertDialog() {
        // Reuses an existing dialog and shows it only if hidden, so a repeated update callback
        // never builds a second one.
        if (alertDialog != null) {
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogStyle);
        View view = View.inflate(this, R.layout.dialog_update, null);
        builder.setView(view);
        update_text = view.findViewById(R.id.update_text);
        update = view.findViewById(R.id.update);
        cancel = view.findViewById(R.id.cancel);
        numberProgressBar = view.findViewById(R.id.number_progress_bar);
        // Starts with the buttons visible and the progress bar hidden.
        showButton(true);

        alertDialog = builder.create();
        // Back and outside taps cannot close it, so the user must pick update or cancel.
        alertDialog.setCancelable(false);
        // A transparent window background leaves only the inflated layout visible.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appBean != null){
                    PgyUpdateManager.downLoadApk(appBean.getDownloadURL());
                    // Buttons give way to the progress bar while downloading; onProgressUpdate
                    // brings them back at 100.
                    showButton(false);
                } else {
                    alertDialog.dismiss();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skipping the update goes straight on to MainActivity.
                alertDialog.dismiss();
                startNewActivity();
            }
        });
    }

    /**
     * true shows update and cancel and hides the progress bar; false does the reverse.
     */
    private void showButton(boolean showButton){
        if (showButton){
            update.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            numberProgressBar.setVisibility(View.GONE);
        } else {
            update.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            numberProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From API 23 the write permission must be granted at runtime; below that it is granted at
     * install, so the update check runs directly.
     */
    private void requestPermission(){
        // Dangerous Permission
        if (Build.VERSION.SDK_INT >= 23){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // 检查该权限是否已经获取
                // 如果没有获取权限，那么可以使用shouldShowRequestPermissionRationale去判断是否需要显示提示用户的解释，这是一个坑，正常情况是拒绝了才显示解释
                if(denied || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    // 这里弹出一个对话框给出解释
                    Toast.makeText(this,"\u9700\u8981\u6587\u4ef6\u8bfb\u5199\u6743\u9650\uff0c\u8bf7\u524d\u5f80\u8bbe\u7f6e\u9875\u9762\u8fdb\u884c\u8bbe\u7f6e",Toast.LENGTH_LONG).show();
                    // 如果已经创建了该对话框，检查是否正在显示
                    if (permissionDialog != null) {
                        if (!permissionDialog.isShowing()) {
                            permissionDialog.show();
                        }
                        // Returning here keeps the shown dialog from being shown again while it is
                        // still showing.
                        return;
                    } else {
                        permissionDialog = new AlertDialog.Builder(this)
                                .setTitle("\u8bbe\u7f6e\u6743\u9650")
                                .setMessage("\u8bf7\u524d\u5f80\u8bbe\u7f6e\u9875\u9762\u8fdb\u884c\u8bbe\u7f6e")
                                .setPositiveButton("\u8bbe\u7f6e", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After the user comes back from settings, onResume runs
                                        // this check again and shows the dialog once more if the
                                        // permission is still missing.
                                        goIntentSetting();
                                    }
                                })
                                .setNegativeButton("\u9000\u51fa", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Exit ends the whole process instead of continuing
                                        // without the permission.
                                        System.exit(0);
                                    }
                                })
                                .setCancelable(false)
                                .create();
                        permissionDialog.show();
                    }
                }else{
                    // 没有获取权限，这里向系统申请
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                }
            } else {
                // Permission already held, so the update check can start.
                checkUpdate();
            }
        } else {
            checkUpdate();
        }
    }


    // 跳去设置
    private  void goIntentSetting() {
        // Opens this app's system details page, where the permission can be granted; if the page
        // cannot be started, the exception is only printed.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing is closed before the activity goes, and the reference is cleared
        // so the next showAlertDialog builds a fresh one.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = null;
        overridePendingTransition(0, 0);
    }

    //权限回调结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1, the code requestPermission uses, is handled here.
        if (requestCode == 1) {
            // One permission is requested, so this runs once: a grant starts the update check. If
            // the request is interrupted the arrays are empty, nothing runs, and the next onResume
            // checks again.
            for (int index = 0; index < permissions.length; index++){
                // 判断权限是否已授予
                if (grantResults[index]== PackageManager.PERMISSION_GRANTED){
                    // 条件成立，说明权限已授予
                    checkUpdate();
                } else {
                    // 如果权限被拒绝了，那么这里给出解释，引导去设置页面
                    denied = true;
                    // With denied now true, requestPermission shows the settings dialog instead of
                    // asking the system again.
                    requestPermission();
                }
            }
        }
    }
}
