/*
 * Main screen: shows PDF files found on external storage as full-width grid rows, a banner with
 * overall download progress, and links to search, downloads and the account screen. onCreate
 * starts and binds DownloadService; the connection callback then starts downloadTask, which polls
 * the service every two seconds for the banner. search rebuilds the list from disk at start and on
 * pull-to-refresh. Tapping a row opens a PDF, and a long press deletes the file. When launched
 * with ACTION_VIEW, it also opens the given file in PDFActivity at once.
 */
package com.obdelin.pdf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.pdf.service.DownloadService;
import com.obdelin.pdf.util.BaseActivity;
import com.obdelin.pdf.util.BaseRecyclerAdapter;
import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.StringUtil;
import com.obdelin.pdf.util.UpdataApp;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {
    /**
     * Assigned in onServiceConnected. downloadTask dereferences it, and that task is first posted
     * from the same callback, so it always runs after this is set.
     */
    DownloadService downloadService;
    BaseRecyclerAdapter bookAdapter = new BaseRecyclerAdapter() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only view type 1 has a layout; any other type returns null instead of a holder.
            int id = 0;
            switch (viewType) {
                case 1:
                    id = R.layout.book_item;
                    break;
            }
            return id == 0 ? null : new ViewHolder(itemView(parent, id));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Data m = getItemData(position);
            int viewType = getItemViewType(position);
            ViewHolder viewholder = (ViewHolder) holder;
            if (viewType == 1) {
                findViewById(viewholder.getView(), R.id.name , TextView.class).setText(m.stringValue("name"));
                String name=m.stringValue("name");
                System.out.println("name="+name);
                // The icon follows the extension: .pdf and .txt have their own images, and any
                // other name gets the generic one.
                if(name.endsWith(".pdf"))
                {
                    findViewById(viewholder.getView(), R.id.ext , ImageView.class).setImageResource(R.drawable.pdf);
                }
                else if (name.endsWith(".txt"))
                {
                    findViewById(viewholder.getView(), R.id.ext , ImageView.class).setImageResource(R.drawable.txt);
                }
                else
                {
                    findViewById(viewholder.getView(), R.id.ext , ImageView.class).setImageResource(R.drawable.wz);

                }
                viewholder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The path is checked again at tap time because the file may have been
                        // removed since the last search. Only names ending in .pdf open; other
                        // existing files do nothing.
                        File file = new File(m.stringValue("path"));
                        if (file.exists()) {
                            if(file.getName().endsWith(".pdf"))
                            {
                                // The File goes in as a Serializable extra, which java.io.File
                                // implements.
                                startActivity(new Intent(getContext(), PDFActivity.class).putExtra("file", file));

                            }
                        } else {
                            Toast.makeText(getContext(), m.stringValue("name") + "不存在！", Toast.LENGTH_SHORT).show();
                        }

                    }
                });
                viewholder.getView().setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final File file = new File(m.stringValue("path"));
                        if (file.exists()) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("删除" + file.getName())
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            file.delete();
                                            // position is the value captured when this row was
                                            // bound. Removing that entry and calling
                                            // notifyDataSetChanged rebinds every row, so the rows
                                            // after it get their new positions. The file is
                                            // deleted from disk first, and the row is removed
                                            // whatever delete returns.
                                            getList().remove(position);
                                            notifyDataSetChanged();
                                        }
                                    })
                                    .show();
                        } else {
                            Toast.makeText(getContext(), m.stringValue("name") + "不存在！", Toast.LENGTH_SHORT).show();
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also fire.
                        return true;
                    }
                });
            }
        }


        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                final GridLayoutManager gridManager = ((GridLayoutManager) manager);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // The grid has six spans per row, so a type 1 item takes all 6 and fills a
                        // full row; any other type yields 0.
                        int size = 0;
                        int viewType = getItemViewType(position);
                        switch (viewType) {
                            case 1:
                                size = 6;
                                break;
                        }
                        return size;
                    }
                });
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is read from each item's "__type" entry, and search passes 1 with its
            // list to addList.
            return getItemData(position).intValue("__type");
        }

        // Keeps the inflated item view so onBindViewHolder can find the child views inside it.
        class ViewHolder extends RecyclerView.ViewHolder {
            View view;

            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
            }

            public View getView() {
                return view;
            }
        }

    };
    /**
     * An empty handler, used only to post downloadTask onto the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            DownloadService.MyBinder binder = (DownloadService.MyBinder) service;
            downloadService = binder.getBinderService();
            // The first banner update waits two seconds after binding; after that, downloadTask
            // keeps reposting itself.
            handler.postDelayed(downloadTask, 2000);

        }
    };
    public Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            // Overall percentage across all downloads: a count of 300 out of a total of 1200 gives
            // 25. With a total of 0 and a count of 0, the quotient is NaN, which casts to 0.
            int percent = (int) (100.0 * downloadService.getCount() / downloadService.getTotal());
            // The banner shows only while the service has at least one download; its text is still
            // set on every tick, even when hidden.
            if (downloadService.getDownList().isEmpty()) {
                findViewById(R.id.downloading, Button.class).setVisibility(View.GONE);
            } else {
                findViewById(R.id.downloading, Button.class).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.downloading, Button.class).setText("正在下载" + downloadService.getDownList().size() + "个文件 已下载" + percent + "%");
            handler.postDelayed(this, 2000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // The service is started before it is bound, so it keeps running after this activity
        // unbinds in onDestroy.
        startService();
        uuidlogin();
        checkLogin();
        new UpdataApp(getContext()).checkUpdata();
        findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).setColorSchemeColors(Color.RED, Color.BLUE);
        findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                search();
                // search runs synchronously on the main thread, so the spinner is cleared as soon
                // as the list has been rebuilt.
                findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).setRefreshing(false);
            }
        });
        // Six spans per row; the adapter's span lookup gives each book all six.
        findViewById(R.id.book, RecyclerView.class).setLayoutManager(new GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false));
        findViewById(R.id.book, RecyclerView.class).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (recyclerView.getChildCount() > 0 && recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent() >= recyclerView.computeVerticalScrollRange()) {

                }
            }
        });
        findViewById(R.id.book, RecyclerView.class).setAdapter(bookAdapter);
        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SearchActivity.class));
            }
        });
        findViewById(R.id.downloading).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), DownloadActivity.class));
            }
        });
        findViewById(R.id.me).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MeActivity.class));
            }
        });
        // The list is filled once at start; later changes on disk appear only after
        // pull-to-refresh.
        search();
        // When another app opens a file here, the URI's encoded path is decoded back into a file
        // path and handed to PDFActivity, which opens on top of the list. For example, "a%20b.pdf"
        // becomes "a b.pdf".
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            Uri myUri = getIntent().getData();
            startActivity(new Intent(getContext(), PDFActivity.class).
                    putExtra("file", new File(Uri.decode(myUri.getEncodedPath()))));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Polling stops before unbinding, so downloadTask does not run after the service
        // connection is released.
        handler.removeCallbacks(downloadTask);
        unbindService();
    }

    /**
     * Lists only the direct children of path that pass the filter, not subfolders, and turns each
     * into a map of name, absolute path, last-modified time and length. The time is stored as a
     * boxed Long, which the sort in search casts back. Iteration happens only when
     * StringUtil.isNotEmpty accepts the array.
     */
    public List<Map> findFiles(File path, FileFilter filter) {
        List<Map> l = new ArrayList<Map>();
        File[] files = path.listFiles(filter);
        if (StringUtil.isNotEmpty(files)) {
            for (File file : files) {
                l.add(new Data("name", file.getName()).append("path", file.getAbsolutePath()).append("time", file.lastModified()).append("len", file.length()).map());
            }
        }
        return l;
    }

    public void search() {
        // Clearing first means each call replaces the list rather than appending to it.
        bookAdapter.getList().clear();
        List<Map> l = new ArrayList<Map>();
        l.addAll(findFiles(Constant.getPath(), new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".pdf");
            }
        }));
        // Besides the pdf folder, every other directory beside it under the external storage root
        // is scanned one level deep. The pdf folder itself is skipped so its files are not listed
        // twice, and plain files at the root are ignored.
        File path = Constant.getPath().getParentFile();
        File[] files = path.listFiles();
        // listFiles() returns null when the directory cannot be read
        if (files != null) {
            for (File file : files) {
                if (file.equals(Constant.getPath())) {
                    continue;
                }
                if (!file.isDirectory()) {
                    continue;
                }
                l.addAll(findFiles(file, new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return pathname.getName().endsWith(".pdf");
                    }
                }));
            }
        }
        // Newest first: a file modified at time 200 sorts before one at 100, because compare
        // returns -1 when the left time is larger. Equal times keep their scan order, since
        // Collections.sort is stable.
        Collections.sort(l, new Comparator<Map>() {
            @Override
            public int compare(Map lhs, Map rhs) {
                long a = (Long) lhs.get("time");
                long b = (Long) rhs.get("time");
                return a == b ? 0 : a > b ? -1 : 1;
            }
        });
        System.out.println(l);
        bookAdapter.addList(l, 1);
        bookAdapter.notifyDataSetChanged();
    }

    private void bindService() {
        Intent bindIntent = new Intent(getContext(), DownloadService.class);
        bindService(bindIntent, conn, BIND_AUTO_CREATE);
    }

    private void unbindService() {
        unbindService(conn);
    }

    /**
     * Called from onCreate. Binding here leads to onServiceConnected, which starts the banner
     * polling.
     */
    private void startService() {
        Intent intent = new Intent(getContext(), DownloadService.class);
        startService(intent);
        bindService();
    }

}
