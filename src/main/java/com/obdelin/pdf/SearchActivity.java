/*
 * Shows a searchable grid of shared documents and hands chosen files to a bound DownloadService.
 * An empty query loads a hot list first, and that reply then requests page 1 of the recent list; a
 * non-empty query loads only paged results. Each request runs HttpUtil.json on a new thread and
 * comes back through handler on the main thread, told apart by what (1 for paged results, 2 for
 * the hot list). The adapter's prop map holds the paging state (next, hasNext, loading) that the
 * scroll listener and the handler share. Tapping a document asks for confirmation, checks the
 * target path and queues the file on the service.
 */
package com.obdelin.pdf;

import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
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
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.pdf.service.DownloadService;
import com.obdelin.pdf.util.BaseActivity;
import com.obdelin.pdf.util.BaseRecyclerAdapter;
import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.HttpUtil;
import com.obdelin.pdf.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class SearchActivity extends BaseActivity {
    /**
     * Null until onServiceConnected runs; binding is asynchronous, so it is not yet set when
     * onCreate returns.
     */
    DownloadService downloadService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding starts before the views exist; the service reference arrives later through conn.
        bindService();
        setContentView(R.layout.searchv);

        findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).setColorSchemeColors(Color.RED, Color.BLUE);
        findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                search();
                // The spinner stops right away rather than when the reply arrives; the what-1
                // branch of handler also stops it if it is still showing.
                findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).setRefreshing(false);
            }
        });
        // Six spans per row; getSpanSize gives full-width rows 6 spans and grid cells 3, so type-1
        // items sit two to a row.
        findViewById(R.id.book, RecyclerView.class).setLayoutManager(new GridLayoutManager(this, 6, GridLayoutManager.VERTICAL, false));
        findViewById(R.id.book, RecyclerView.class).addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 滚动到底部且还有下一页时加载下一页
                if(recyclerView.getChildCount()>0){
                    // Loads more only when the visible bottom reaches the content end (offset +
                    // extent >= range), the last reply reported another page, and no page load is
                    // running. Example: offset 1400, extent 600 and range 2000 meet the bound.
                    if ((recyclerView.computeVerticalScrollOffset() + recyclerView.computeVerticalScrollExtent() >= recyclerView.computeVerticalScrollRange())&&bookAdapter.getProp().get("hasNext",Boolean.class,false)&&!bookAdapter.getProp().get("loading",Boolean.class,false)){
                        // Set before the request so that further scroll events before the reply
                        // can't start a duplicate page load; the what-1 branch of handler clears
                        // it.
                        bookAdapter.getProp().append("loading",true);
                        search(bookAdapter.getProp().intValue("next"));
                    }
                }
            }
        });
        findViewById(R.id.book, RecyclerView.class).setAdapter(bookAdapter);
        findViewById(R.id.searchView, SearchView.class).setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.title).setVisibility(View.GONE);
            }
        });
        findViewById(R.id.searchView, SearchView.class).setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                findViewById(R.id.title).setVisibility(View.VISIBLE);
                return false;
            }
        });
        findViewById(R.id.searchView, SearchView.class).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Stored for search(), which reads it to choose between paged results and the hot
                // list.
                searchkey = query;
                findViewById(R.id.searchView, SearchView.class).clearFocus();
                SearchActivity.this.search();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        findViewById(R.id.searchClear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.searchView, SearchView.class).setQuery("",false);
                // Clearing the key makes search() fall back to the hot list followed by the recent
                // list.
                searchkey = "";
                search();
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        search();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService();
    }
    String searchkey = "";
    /**
     * Starts over: the list is emptied, then either page 1 of the query or the hot-list chain is
     * requested.
     */
    public void search(){
        bookAdapter.getList().clear();
        if(StringUtil.isNotEmpty(searchkey)){
            search(1);
        }else{
            searchhot();
        }
    }
    public void searchhot(){
        Data data = new Data("url", "http://www.docshare.example/app/sharefile_down");
        // what 2 sends the reply to the hot-list branch of handler, which then calls search(1).
        Thread thread = new Thread(HttpUtil.json(data, handler, 2));
        thread.start();
    }
    /**
     * Requests one page of results for searchkey; with an empty key, page 1 also inserts a header
     * row before the recent list.
     */
    public void search(int next) {
        if (StringUtil.isNotEmpty(searchkey)) {
            findViewById(R.id.searchResult).setVisibility(View.VISIBLE);
            findViewById(R.id.searchText, TextView.class).setText("查找“"+searchkey+"”的结果");
        }else{
            findViewById(R.id.searchResult).setVisibility(View.GONE);
        }
        // Stays empty if encoding fails, and the request is then treated like an empty query.
        String k = "";
        try {
            k = URLEncoder.encode(searchkey,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Only for page 1 of the unfiltered list, so later pages don't repeat the header.
        if(next==1&&StringUtil.isEmpty(k)){
            bookAdapter.add(new Data("name", "最近更新").map(),2);
        }
        Data data = new Data("url", "http://www.docshare.example/app/sharefile?page=" + next + "&k=" + k );
        Thread thread = new Thread(HttpUtil.json(data, handler, 1));
        thread.start();
    }
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if(msg.what==1){
                // Cleared before the success check so that a failed page does not block later
                // scroll loads.
                bookAdapter.getProp().append("loading",false);
                Data rsp = (Data) msg.obj;
                if(rsp.isSuccess()){
                    if(findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).isRefreshing())
                        findViewById(R.id.bookRefresh, SwipeRefreshLayout.class).setRefreshing(false);
                    System.out.println(rsp.json());
                    // Items are added as type 1, two to a row.
                    bookAdapter.addList(rsp.get("data", List.class), 1);
                    // hasNext is true when the server's next page number is greater than the
                    // current page. For example, page 3 with next 4 allows another load, while
                    // page 4 with next 4 stops paging.
                    bookAdapter.getProp().append("next",rsp.intValue("next")).append("hasNext",rsp.intValue("next")>rsp.intValue("page"));
                    bookAdapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(getContext(), rsp.msg(), Toast.LENGTH_SHORT).show();
                }
            }
            if(msg.what==2){
                Data rsp = (Data) msg.obj;
                if(rsp.isSuccess()){
                    System.out.println(rsp.json());
                    // Hot items follow their header as type 0, full width; search(1) then appends
                    // the recent list after them, so hot results stay on top.
                    bookAdapter.add(new Data("name", "热门下载").map(),2);
                    bookAdapter.addList(rsp.get("data", List.class), 0);
                    bookAdapter.notifyDataSetChanged();
                    search(1);
                }else{
                    Toast.makeText(getContext(), rsp.msg(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    BaseRecyclerAdapter bookAdapter = new BaseRecyclerAdapter(){
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 0 means no layout matched, and an unknown type returns null.
            int layout = 0;
            switch (viewType){
                case 0:
                    layout = R.layout.book_item2;
                    break;
                case 1:
                    layout = R.layout.book_item2;
                    break;
                case 2:
                    layout = R.layout.search_head;
                    break;
            }
            if(layout==0) return null;
            return new ViewHolder(itemView(parent,layout));
        }
        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
            if (manager instanceof GridLayoutManager) {
                GridLayoutManager gridManager = ((GridLayoutManager) manager);
                gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // Any type outside 0 to 2 gets span 0.
                        int r = 0;
                        int viewType = getItemViewType(position);
                        switch (viewType){
                            case 0:
                                r = 6;
                                break;
                            case 1:
                                r = 3;
                                break;
                            case 2:
                                r = 6;
                                break;
                        }
                        return r;
                    }
                });
            }
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Data m = getItemData(position);
            int viewType = getItemViewType(position);
            ViewHolder viewholder = (ViewHolder) holder;
            if(viewType==2)
                findViewById(viewholder.getView(),R.id.name,TextView.class).setText(m.stringValue("name"));
            if(viewType==1||viewType==0){
                // Document rows show title.ext and an icon chosen by ext, with a generic icon for
                // anything other than pdf and txt.
                findViewById(viewholder.getView(),R.id.name,TextView.class).setText(m.stringValue("title") + "." + m.stringValue("ext"));
                String ext = m.stringValue("ext");
                if(ext.equals("pdf")){
                    findViewById(viewholder.getView(),R.id.ext, ImageView.class).setImageResource(R.drawable.pdf);
                }else if(ext.equals("txt")){
                    findViewById(viewholder.getView(),R.id.ext, ImageView.class).setImageResource(R.drawable.txt);
                }else{
                    findViewById(viewholder.getView(),R.id.ext, ImageView.class).setImageResource(R.drawable.wz);
                }
                viewholder.getView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(getContext()).setTitle("下载"+m.stringValue("title") +"/"+StringUtil.getFileSize(m.longValue("length"))).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The file name comes from server data, so the target is checked
                                // to lie under the download folder before it is used.
                                String filename = m.stringValue("title") + "." + m.stringValue("ext");
                                File target = new File(Constant.getPath(), filename);
                                try {
                                    // The folder joined with "." still canonicalizes to the folder
                                    // itself. A failure to canonicalize also cancels the download.
                                    if (!isInDirectory(new File(Constant.getPath(), "."), target)) {
                                        Toast.makeText(getContext(), "文件名无效", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // Depends on downloadService having connected; the service drops a
                                // URL it is already downloading.
                                downloadService.download(new Data("name",m.stringValue("title")).append("url",m.stringValue("url")).append("path",target));
                                try {
                                    // A separate request sends the item id, the URL-encoded title
                                    // and this device's uuid to the server.
                                    Thread thread = new Thread(HttpUtil.json(new Data("url","http://www.docshare.example/app/sharedown-" + m.stringValue("_id") + "?title=" + URLEncoder.encode(m.stringValue("title"),"UTF-8") + "&uuid="+myUuid())));
                                    thread.start();
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }

                            }
                        }).show();
                    }
                });
            }
        }
        @Override
        public int getItemViewType(int position) {
            // Each item carries its view type under __type; values 0, 1 and 2 are the ones handled
            // by onCreateViewHolder and getSpanSize.
            return getItemData(position).intValue("__type");
        }
        class ViewHolder extends RecyclerView.ViewHolder {
            View view;
            public ViewHolder(View itemView) {
                super(itemView);
                view = itemView;
            }
            public View getView(){
                return view;
            }
        }
    };

    private void bindService() {
        System.out.println("bindService()=====================");
        Intent intent = new Intent(getContext(), DownloadService.class);
        // BIND_AUTO_CREATE starts the service if it isn't running; the binding ends in onDestroy
        // through unbindService.
        bindService(intent, conn, Service.BIND_AUTO_CREATE);
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast holds because the service runs in this process and returns its own
            // MyBinder.
            DownloadService.MyBinder myBinder = (DownloadService.MyBinder) binder;
            downloadService = myBinder.getBinderService();
            System.out.println("downloadService="+downloadService);
        }
    };
    private void unbindService() {
        unbindService(conn);
    }

    /**
     * True only when some ancestor of file's canonical path equals dir's canonical path; file
     * itself is not compared. Example: with dir /a/docs, target /a/docs/x.pdf has parent /a/docs
     * and passes, while /a/docs/../x.pdf canonicalizes to /a/x.pdf, whose parents /a and / never
     * match.
     */
    private static boolean isInDirectory(File dir, File file) throws IOException {
        File base = dir.getCanonicalFile();
        File f = file.getCanonicalFile().getParentFile();
        while (f != null) {
            if (f.equals(base)) {
                return true;
            }
            f = f.getParentFile();
        }
        return false;
    }
}
