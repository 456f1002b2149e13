/*
 * Takes an apk location from the start intent and downloads it on a background thread, with
 * percentage progress in a notification, then opens the system installer on the file. On failure
 * it deletes the partial file, marks the notification as failed and shows a toast through the main
 * looper. The manager and builder fields are set up in onStartCommand and then reused by the
 * worker thread and download, so every update edits one notification. The service stops itself
 * after either outcome.
 */
package com.brilarix.csht.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.brilarix.csht.BuildConfig;
import com.brilarix.csht.util.MainUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载新版本apk,通知栏显示进度,完成后打开安装界面
 */
public class UpdateService extends Service {

    private static final String CHANNEL_ID = "csht_update";
    /**
     * Every notify call uses this id, so each progress or result update replaces the same
     * notification entry.
     */
    private static final int NOTIFY_ID = 1001;

    private NotificationManager manager;
    private Notification.Builder builder;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a system restart can deliver, or a missing url ends the service
        // without doing anything.
        String url = intent == null ? null : intent.getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A bare name is joined to the host, and "apk/" is added when absent. For example
        // "csht_2.apk" becomes host + "apk/csht_2.apk", while "apk/csht_2.apk" only gets the host
        // prepended.
        if (!url.startsWith("http")) {//服务器给的是apk文件名
            url = MainUtil.getHost() + (url.startsWith("apk/") ? "" : "apk/") + url;
        }
        String ver = intent.getStringExtra("ver");
        // With a "ver" extra of "3" the file is csht_3.apk; without one the url's last path
        // segment is the file name.
        String name = TextUtils.isEmpty(ver) ? Uri.parse(url).getLastPathSegment() : "csht_" + ver + ".apk";
        File dir = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, so internal
        // storage is used instead.
        final File file = new File(dir == null ? getFilesDir() : dir, name);
        final String apkUrl = url;

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android 8.0 and later needs a channel before posting; low importance keeps the repeated
        // progress updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "版本更新", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("版本更新")
                .setContentText("正在下载...").setOnlyAlertOnce(true).setProgress(100, 0, false);
        manager.notify(NOTIFY_ID, builder.build());

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (download(apkUrl, file)) {
                    builder.setSmallIcon(android.R.drawable.stat_sys_download_done).setContentText("下载完成").setProgress(0, 0, false);
                    manager.notify(NOTIFY_ID, builder.build());
                    install(file);
                } else {
                    file.delete();
                    builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentText("下载失败").setProgress(0, 0, false);
                    manager.notify(NOTIFY_ID, builder.build());
                    // A toast needs a looper thread, and this runs on the plain download thread,
                    // so the toast is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "下载失败", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    private boolean download(String url, File file) {
        // The response is closed on every path, including the early false return and exceptions.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return false;
            }
            // contentLength is -1 when the server sends no length; the total > 0 test then keeps
            // the shown percentage at 0.
            long total = body.contentLength();
            long done = 0;
            int last = 0;
            byte[] buf = new byte[8192];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    // done is a long, so done * 100 does not overflow on large files. For example,
                    // total 2,000,000 and done 500,000 gives 25.
                    int p = total > 0 ? (int) (done * 100 / total) : 0;
                    if (p != last) {//进度变化才刷新通知
                        last = p;
                        builder.setProgress(100, p, false).setContentText("已下载" + p + "%");
                        manager.notify(NOTIFY_ID, builder.build());
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void install(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, BuildConfig.AUTHORITY, file) : Uri.fromFile(file);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }
}
