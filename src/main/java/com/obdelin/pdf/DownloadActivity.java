/*
 * Lists the DownloadService's current downloads with name, size and a progress bar, refreshing
 * every two seconds while bound. Binding in onCreate leads to onServiceConnected, which stores the
 * service and starts downloadTask. That task reloads the adapter from getDownList and reposts
 * itself on the handler. Tapping a row asks for confirmation and cancels that download's task.
 * onDestroy stops the polling before unbinding.
 */
package com.obdelin.pdf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdelin.pdf.service.DownloadService;
import com.obdelin.pdf.util.BaseActivity;
import com.obdelin.pdf.util.BaseListAdapter;
import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.StringUtil;

public class DownloadActivity extends BaseActivity {
    /**
     * Set only in onServiceConnected; rows only appear after that, because the adapter is filled
     * by downloadTask, so the cancel dialog also runs after this is set.
     */
    DownloadService downloadService;
    BaseListAdapter listAdapter = new BaseListAdapter() {
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Data m = getItemData(position);
            convertView = convertView == null ? itemView(getContext(), R.layout.download_item) : convertView;
            findViewById(convertView, R.id.name,TextView.class).setText(m.stringValue("name"));
            findViewById(convertView, R.id.len,TextView.class).setText(StringUtil.getFileSize(m.longValue("total")));
            // The arithmetic is done in double so the ratio is not truncated before scaling: a
            // count of 512 out of a total of 2048 gives 100.0*512/2048 = 25. With a total of 0 the
            // quotient is NaN or Infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
            int percent = (int) (100.0 * m.longValue("count") / m.longValue("total"));
            findViewById(convertView, R.id.progressBar, ProgressBar.class).setProgress(percent);
            findViewById(convertView, R.id.percent, TextView.class).setText(percent + "%");
            return convertView;

        }
    };
    /**
     * No messages are handled; the handler only schedules downloadTask on the thread that created
     * the activity, so the adapter is updated there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            listAdapter.setList(downloadService.getDownList());
            listAdapter.notifyDataSetChanged();
            // Reposting itself makes a two-second polling loop that runs until removeCallbacks is
            // called in onServiceDisconnected or onDestroy.
            handler.postDelayed(this, 2000);
        }
    };
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.removeCallbacks(downloadTask);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.MyBinder binder = (DownloadService.MyBinder) service;
            downloadService = binder.getBinderService();
            // With zero delay, the first refresh runs as soon as the main thread is free; after
            // that, the loop repeats every two seconds.
            handler.postDelayed(downloadTask, 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download);
        bindService();
        findViewById(R.id.list,ListView.class).setAdapter(listAdapter);
        findViewById(R.id.list,ListView.class).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final Data m = listAdapter.getItemData(position);
                new AlertDialog.Builder(getContext())
                        .setTitle("取消下载" + m.stringValue("name"))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row is looked up again by position in the service's current
                                // list, which may have changed since the dialog opened. The url
                                // comparison means only the download the user tapped is cancelled,
                                // and a mismatch does nothing.
                                DownloadService.DFile d = (DownloadService.DFile) downloadService.getDownList().get(position);
                                if (m.stringValue("url").equals(d.get("url"))) {
                                    d.getTask().cancel();
                                }
                            }
                        })
                        .show();
            }
        });
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped before unbinding, so no refresh runs after the connection to the service is
        // released.
        handler.removeCallbacks(downloadTask);
        unbindService();
    }

    @Override
    public void onClick(View v) {

    }

    private void bindService() {
        Intent bindIntent = new Intent(getContext(), DownloadService.class);
        bindService(bindIntent, conn, BIND_AUTO_CREATE);
    }

    private void unbindService() {
        unbindService(conn);
    }

}
