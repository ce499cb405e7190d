/*
 * register checks on one worker thread and downLoadApk downloads on another, and both post
 * listener calls to the main looper. The builder stores the delete flag and download listener in
 * static fields, so the last builder serves every later downLoadApk.
 */
package com.pgyersdk.update;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.pgyersdk.update.javabean.AppBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Stand-in for the Pgyer update SDK. The server is the base URL that pgyer.server sets; its
 * update.properties gives the newest build's versionCode and downloadURL. Listeners hear on the main thread.
 */
public class PgyUpdateManager {

    private static boolean deleteHistroyApk;
    private static DownloadFileListener downloadFileListener;

    public static class Builder {

        private UpdateManagerListener updateManagerListener;

        public Builder setDeleteHistroyApk(boolean deleteHistroyApk) {
            PgyUpdateManager.deleteHistroyApk = deleteHistroyApk;
            return this;
        }

        public Builder setUserCanRetry(boolean userCanRetry) {
            return this;
        }

        public Builder setUpdateManagerListener(UpdateManagerListener updateManagerListener) {
            this.updateManagerListener = updateManagerListener;
            return this;
        }

        public Builder setDownloadFileListener(DownloadFileListener downloadFileListener) {
            PgyUpdateManager.downloadFileListener = downloadFileListener;
            return this;
        }

        public void register() {
            new Thread(() -> {
                try {
                    String server = System.getProperty("pgyer.server");
                    URL file = new URL(new URL(server.endsWith("/") ? server : server + "/"), "update.properties");
                    Properties build = new Properties();
                    try (InputStream in = file.openStream()) {
                        build.load(in);
                    }
                    AppBean appBean = new AppBean(new URL(file, build.getProperty("downloadURL")).toString());
                    Context context = ActivityThread.currentApplication();
                    boolean newer = Integer.parseInt(build.getProperty("versionCode"))
                            > context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    onMainThread(() -> {
                        if (newer) {
                            updateManagerListener.onUpdateAvailable(appBean);
                        } else {
                            updateManagerListener.onNoUpdateAvailable();
                        }
                    });
                } catch (Exception e) {
                    // An unset pgyer.server also lands here, since server.endsWith throws before
                    // any request.
                    onMainThread(() -> updateManagerListener.checkUpdateFailed(e));
                }
            }).start();
        }
    }

    public static void downLoadApk(String downloadURL) {
        DownloadFileListener listener = downloadFileListener;
        new Thread(() -> {
            try {
                File folder = ActivityThread.currentApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                if (deleteHistroyApk) {
                    for (File old : folder.listFiles((dir, name) -> name.endsWith(".apk"))) {
                        old.delete();
                    }
                }
                URLConnection connection = new URL(downloadURL).openConnection();
                File file = new File(folder, new File(connection.getURL().getPath()).getName());
                try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                    long length = connection.getContentLengthLong();
                    long done = 0;
                    int read;
                    int percent = 0;
                    byte[] buffer = new byte[8192];
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // Progress is posted only when the whole percent rises before the end; a
                        // length of -1 posts none, and 100 comes only from the final post.
                        if (done < length && done * 100 / length > percent) {
                            int now = percent = (int) (done * 100 / length);
                            onMainThread(() -> listener.onProgressUpdate(now));
                        }
                    }
                }
                onMainThread(() -> {
                    listener.onProgressUpdate(100);
                    listener.downloadSuccessful(Uri.fromFile(file));
                });
            } catch (Exception e) {
                e.printStackTrace();
                onMainThread(listener::downloadFailed);
            }
        }).start();
    }

    public static void installApk(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityThread.currentApplication().startActivity(intent);
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
