/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the package and starts
 * the system installer. checkUpdata runs an HttpUtil job on a new thread, and that job passes its
 * parsed reply to the handler as message 1. The handler compares the reply's versionCode with the
 * installed one and, once the user confirms, starts the download runnable on another thread. That
 * runnable reports back as message 2 with the saved file, or as message 3 with the error text.
 * Every dialog, toast and activity start happens in the handler, through the stored Context.
 */
package com.obdelin.pdf.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.obdelin.pdf.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @Description: 检查更新, 下载并安装新版本
 */
public class UpdataApp {
    private Context context;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates it, so this
     * object has to be built on the main thread for the dialog and toast to show.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                final Data rsp = (Data) msg.obj;
                // Only a strictly greater server code offers an update; an equal or lower one
                // shows nothing.
                if (rsp.intValue("versionCode") > versionCode()) {
                    new AlertDialog.Builder(context)
                            .setTitle("发现新版本")
                            .setMessage(rsp.stringValue("versionName"))
                            .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new Thread(download).start();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
            }
            if (msg.what == 2) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile((File) msg.obj), "application/vnd.android.package-archive");
                // This flag lets startActivity work when the stored Context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            if (msg.what == 3) {
                Toast.makeText(context, "下载失败!" + msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private Runnable download = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection conn = null;
            try {
                // The file lands in Constant.getPath() under the UPDATE_APK name, and
                // FileOutputStream overwrites any earlier copy.
                File file = new File(Constant.getPath(), Constant.UPDATE_APK);
                conn = (HttpURLConnection) new URL(Constant.SERVICEURL + "/apk/" + Constant.UPDATE_APK).openConnection();
                conn.setConnectTimeout(5000);
                // Both streams close before message 2 is sent, so the installer gets the complete
                // file.
                try (InputStream is = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                }
                Message.obtain(handler, 2, file).sendToTarget();
            } catch (Exception e) {
                Message.obtain(handler, 3, e.getMessage()).sendToTarget();
            } finally {
                // The connection is released on success and on failure alike.
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    };

    public UpdataApp(Context context) {
        this.context = context;
    }

    private int versionCode() {
        try {
            // If the package can't be found this returns 0, so any positive server code counts as
            // newer.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public void checkUpdata() {
        // The reply goes to the handler with what 1, which matches the first branch of
        // handleMessage.
        new Thread(HttpUtil.json(new Data("url", Constant.UPDATE_URL), handler, 1)).start();
    }
}
