/*
 * Downloads files over HTTP from a bound service, one thread per file, and reports completion or
 * failure as a toast. Tasks are kept as DFile maps in a CopyOnWriteArrayList stored under "list"
 * in down, so UI code can iterate while worker threads update progress and remove finished
 * entries. Each worker writes total and count into its own map as it reads; getTotal and getCount
 * sum these over the tasks still listed. Workers post result text to handler, which shows it on
 * the main thread.
 */
package com.obdelin.pdf.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.obdelin.pdf.util.Data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DownloadService extends Service {
    private MyBinder binder = new MyBinder();
    private Data down = new Data().append("list",new CopyOnWriteArrayList());
    public List<Map> getDownList(){
       return down.get("list",List.class);
    }
    public Data getDown(){
        return down;
    }
    /**
     * Sums the content lengths of the tasks still in the list; for example, files of 1000 and 3000
     * bytes give 4000.
     */
    public long getTotal() {
        long t = 0;
        for(Map map:getDownList()){
            Data m = new Data(map);
            t+=m.longValue("total");
        }
        return t;
    }
    /**
     * Bytes written so far across listed tasks, read from the count each worker updates after
     * every chunk.
     */
    public long getCount() {
        long c = 0;
        for(Map map:getDownList()){
            Data m = new Data(map);
            c+=m.longValue("count");
        }
        return c;
    }
    public void download(Data data){
        DFile f = new DFile();
        f.putAll(data.map());
        // contains uses DFile.equals, so a second request for a URL already in the list is
        // dropped.
        if(!getDownList().contains(f)){
            DownloadThread task = new DownloadThread(f);
            // The task is attached and listed before start, so getTask and cancel work as soon as
            // the thread runs.
            f.setTask(task);
            getDownList().add(f);
            task.start();
        }
    }
    public class DFile extends HashMap{
        private DownloadThread task;
        public void setTask(DownloadThread task) {
            this.task = task;
        }
        public DownloadThread getTask() {
            return task;
        }

        /**
         * 按下载地址判断是否为同一下载任务
         */
        @Override
        public boolean equals(Object object) {
            // Only the url entry is compared; name and path play no part in matching.
            DFile f = (DFile) object;
            return f.get("url").equals(get("url"));
        }
    }
    public class DownloadThread extends Thread{
        /**
         * volatile so that a cancel from another thread is seen by the read loop.
         */
        private volatile boolean isRunning = false;
        private DFile dFile;

        public DownloadThread(DFile dFile) {
            this.isRunning = true;
            this.dFile = dFile;
        }

        /**
         * Removes the entry at once; the thread stops after its next chunk is read and throws into
         * the catch block, which deletes the partial file.
         */
        public void cancel(){
            isRunning = false;
            getDownList().remove(dFile);
        }
        @Override
        public void run() {
            InputStream is = null;
            OutputStream os = null;
            HttpURLConnection conn = null;

            Data data = new Data(dFile);

            try {
                URL httpUrl = new URL(data.stringValue("url"));
                conn = (HttpURLConnection) httpUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
                // getContentLength gives -1 when the server sends no length.
                int total = conn.getContentLength();
                dFile.put("total",total);
                int count = 0;

                // Data goes to path plus ".temp" and is renamed only after the whole body has
                // arrived, so the final name never holds a partial file.
                File file = new File(data.stringValue("path")+".temp");
                file.getParentFile().mkdirs();
                os = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len ;
                is=conn.getInputStream();
                while ((len = is.read(buffer))!=-1){
                    if (!isRunning){
                        throw new Exception("已经取消下载!");
                    }
                    os.write(buffer,0,len);
                    count+=len;
                    dFile.put("count",count);
                }
                // A failed rename is thrown with the path as its message, which then appears in
                // the failure toast.
                if (!file.renameTo(new File(data.stringValue("path")))) {
                    throw new IOException(data.stringValue("path"));
                }
                getDownList().remove(dFile);

                Message.obtain(handler, 1,data.stringValue("name") + "下载完成！").sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
                getDownList().remove(dFile);
                Message.obtain(handler, 1,data.stringValue("name") + "下载失败！"+e.getMessage()).sendToTarget();
                File file = new File(data.stringValue("path")+".temp");
                if(file.exists()){
                    file.delete();
                }
            }finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
    }
    /**
     * Created on the main thread with the service, so worker messages are handled there, where
     * toasts can be shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Toast.makeText(getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
            }
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class MyBinder extends Binder {
        /**
         * Works only for clients in the same process, such as SearchActivity.
         */
        public DownloadService getBinderService(){
            return DownloadService.this;
        }
    }
}
