/*
 * Displays the PDF file passed in the intent extra "file" with PDFView and lets the user jump to
 * any page. While the file loads, a status text is shown; it is hidden when loading completes or
 * replaced with the error message if loading fails. The page-change callback keeps currentPage and
 * totalPage up to date, and the page label's dialog reads both to build its list and its title.
 */
package com.obdelin.pdf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.obdelin.pdf.util.BaseActivity;

import java.io.File;

public class PDFActivity extends BaseActivity{
    /**
     * This is the one-based page number shown to the user; PDFView reports pages zero-based.
     */
    int currentPage = 1;
    /**
     * The value stays 1 until the first page-change callback, so until then the picker offers a
     * single entry.
     */
    int totalPage = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf);
        File file = (File) getIntent().getSerializableExtra("file");
        // When the file does not exist, nothing is loaded and the title keeps the layout's text.
        if(file.exists()){
            findViewById(R.id.msg,TextView.class).setText("加载中,请稍后!");
            findViewById(R.id.pdfView,PDFView.class).fromFile(file).onLoad(new OnLoadCompleteListener() {
                @Override
                public void loadComplete(int nbPages) {
                    findViewById(R.id.msg,TextView.class).setVisibility(View.GONE);
                    System.out.println("total = "+nbPages);
                }
            }).onError(new OnErrorListener() {
                @Override
                public void onError(Throwable t) {
                    findViewById(R.id.msg,TextView.class).setText("加载失败!"+t.getMessage());
                }
            }).onPageChange(new OnPageChangeListener() {
                @Override
                public void onPageChanged(int page, int pageCount) {
                    // Converts the zero-based index to one-based: page 0 of 12 shows "1" and sets
                    // currentPage to 1 and totalPage to 12.
                    findViewById(R.id.page,TextView.class).setText(""+(page+1));
                    currentPage = page + 1;
                    totalPage = pageCount;
                }
            }).load();
            String title = file.getName();
            findViewById(R.id.title,TextView.class).setText(title);
        }

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list has one entry per page: with totalPage 3 it runs from 第1页 to 第3页, and
                // tapping the second entry gives which = 1.
                String[] pages = new String[totalPage];
                for(int i=0;i<totalPage;i++) pages[i]="第"+(i+1)+"页";

                new AlertDialog.Builder(getContext()).setItems(pages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is already the zero-based index PDFView expects, so no offset is
                        // needed; true animates the jump.
                        findViewById(R.id.pdfView,PDFView.class).jumpTo(which,true);
                        dialog.dismiss();
                    }
                }).setTitle(file.getName()+" 第"+currentPage+"页"+"/"+"共"+totalPage+"页").show();
            }
        });
    }
}
