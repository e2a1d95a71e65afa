/*
 * Robolectric tests of the shared-documents search screen and the download service. They cover
 * listing recent documents, searching, loading the next page at the end of the list, downloading
 * into the library, refusing a title with a path in it, and showing and cancelling a running
 * download. The files a test places in the share folder, with chosen sizes and times, are what the
 * back end offers. shown reads the adapter's maps directly, so items that are off screen count
 * too. openSearch sets main, and later steps of the same test use it.
 */
package com.obdelin.pdf;

import android.app.Instrumentation;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.obdelin.pdf.util.BaseRecyclerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.obdelin.pdf.AccountTest.toastSays;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShareTest extends Host {
    /**
     * Set by openSearch; tests use it for the library list and the download banner.
     */
    MainActivity main;

    /** Shares a file of size random bytes, modified at the given second. */
    byte[] shared(String name, int size, long second) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the second makes the bytes repeatable, and the returned array lets a
        // test compare the downloaded file.
        new Random(second).nextBytes(bytes);
        File file = new File(share, name);
        Files.write(file.toPath(), bytes);
        // setLastModified takes milliseconds, so second 13 becomes 13000 and sorts after second
        // 12.
        file.setLastModified(second * 1000);
        return bytes;
    }

    SearchActivity openSearch() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.search).performClick();
        SearchActivity search = next(main);
        // Waits until at least one entry follows the recent heading, which means the first page
        // has arrived.
        waitFor(() -> shown(search).size() > shown(search).indexOf("最近更新") + 1);
        return search;
    }

    /** What the shared documents list holds: headings, and title.ext for documents. */
    static List<String> shown(SearchActivity search) {
        RecyclerView book = search.findViewById(R.id.book);
        List<String> shown = new ArrayList<>();
        for (Map m : ((BaseRecyclerAdapter) book.getAdapter()).getList()) {
            // Document maps carry title and ext, while heading maps carry only name, so headings
            // appear under their name.
            shown.add(m.containsKey("title") ? m.get("title") + "." + m.get("ext") : (String) m.get("name"));
        }
        return shown;
    }

    static void tapAndConfirm(SearchActivity search, String document) {
        RecyclerView book = search.findViewById(R.id.book);
        int position = shown(search).indexOf(document);
        // RecyclerView binds only the positions near the screen, so the test scrolls there and
        // waits for a view holder before clicking.
        book.scrollToPosition(position);
        waitFor(() -> book.findViewHolderForAdapterPosition(position) != null);
        // The click opens a confirm dialog, and its positive button starts the download.
        book.findViewHolderForAdapterPosition(position).itemView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Ends a pull to refresh as the widget does once its spinner settles (Robolectric draws no frames). */
    static void pull(SwipeRefreshLayout layout) throws Exception {
        // mListener is a private field of the support SwipeRefreshLayout; if it were renamed,
        // getDeclaredField would throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void listsRecentDocumentsSearchesAndLoadsTheNextPageAtTheEnd() throws Exception {
        // Twelve PDFs at seconds 1 to 12 plus memo.txt at 13: the first page shows two headings
        // and ten documents, newest first, with memo.txt on top.
        for (int i = 1; i <= 12; i++) {
            shared(String.format("doc%02d.pdf", i), 10, i);
        }
        shared("memo.txt", 10, 13);
        SearchActivity search = openSearch();
        assertEquals(Arrays.asList("热门下载", "最近更新", "memo.txt", "doc12.pdf", "doc11.pdf", "doc10.pdf",
                "doc09.pdf", "doc08.pdf", "doc07.pdf", "doc06.pdf", "doc05.pdf", "doc04.pdf"), shown(search));

        search.<SearchView>findViewById(R.id.searchView).setQuery("doc", true);
        // The search drops the headings and shows the ten newest matches, doc12 down to doc03.
        waitFor(() -> shown(search).size() == 10);
        assertEquals("查找“doc”的结果", text(search, R.id.searchText));
        assertEquals("doc12.pdf", shown(search).get(0));
        RecyclerView book = search.findViewById(R.id.book);
        // Scrolling to the last item and then nudging the list asks for the next page.
        book.scrollToPosition(9);
        settle();
        book.smoothScrollBy(0, 1);
        // stopScroll adds a second scroll-state change while the page is still pending; exactly
        // doc02 and doc01 following afterwards shows the page was added only once.
        book.stopScroll(); // a second change of scroll state before the page arrives
        waitFor(() -> shown(search).size() >= 12);
        settle();
        assertEquals(Arrays.asList("doc02.pdf", "doc01.pdf"), shown(search).subList(10, shown(search).size()));
        // Reaching the end again, with all twelve matches already shown, must add nothing.
        book.smoothScrollToPosition(11);
        settle();
        assertEquals(12, shown(search).size());

        search.findViewById(R.id.searchClear).performClick();
        // Clearing the search brings back the recent list, recognised by memo.txt, which the doc
        // search left out.
        waitFor(() -> shown(search).size() == 12 && shown(search).contains("memo.txt"));
        assertEquals(View.GONE, search.findViewById(R.id.searchResult).getVisibility());
    }

    @Test
    public void downloadsADocumentIntoTheLibrary() throws Exception {
        // 5000 random bytes, compared byte for byte with the downloaded file.
        byte[] bytes = shared("guide.pdf", 5000, 1);
        shared("other.pdf", 10, 2);
        SearchActivity search = openSearch();
        tapAndConfirm(search, "guide.pdf");
        // The toast names the title without its extension.
        toastSays("guide下载完成！");
        assertArrayEquals(bytes, Files.readAllBytes(new File(library(), "guide.pdf").toPath()));

        search.findViewById(R.id.searchClear).performClick();
        // Index 1 puts guide.pdf right under the first heading, 热门下载, ahead of the recent heading,
        // so its download is now counted there.
        waitFor(() -> shown(search).indexOf("guide.pdf") == 1);
        RecyclerView book = main.findViewById(R.id.book);
        // The library on the main screen has to show the new file after a refresh.
        pull(main.findViewById(R.id.bookRefresh));
        waitFor(() -> listed(book).contains("guide.pdf"));
    }

    @Test
    public void refusesATitleThatWouldLeaveTheFolder() throws Exception {
        shared("x.pdf", 10, 1);
        SearchActivity search = openSearch();
        RecyclerView book = search.findViewById(R.id.book);
        ((BaseRecyclerAdapter) book.getAdapter()).getList().get(2).put("title", "../x");
        tapAndConfirm(search, "../x.pdf");
        toastSays("文件名无效");
        settle();
        // Nothing may be written one folder up, and the service must have queued nothing.
        assertFalse(new File(library().getParentFile(), "x.pdf").exists());
        assertTrue(downloadService.getDownList().isEmpty());
    }

    @Test
    public void showsRunningDownloadsAndCancelsOne() throws Exception {
        // 6 MiB keeps the download running long enough to watch its progress and cancel it; the
        // list shows it as 6.00MB.
        shared("big.pdf", 6 * 1024 * 1024, 1);
        SearchActivity search = openSearch();
        tapAndConfirm(search, "big.pdf");

        Button banner = main.findViewById(R.id.downloading);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // The banner counts the running downloads and shows their percentage.
        assertTrue(banner.getText().toString().matches("正在下载1个文件 已下载\\d+%"));
        banner.performClick();
        DownloadActivity downloads = next(main);
        ListView list = downloads.findViewById(R.id.list);
        waitFor(() -> list.getChildCount() == 1);
        View item = list.getChildAt(0);
        assertEquals("big", ((TextView) item.findViewById(R.id.name)).getText().toString());
        assertEquals("6.00MB", ((TextView) item.findViewById(R.id.len)).getText().toString());
        assertTrue(((TextView) item.findViewById(R.id.percent)).getText().toString().matches("\\d+%"));

        // Confirming on the list item cancels the download, which must leave neither the .temp
        // file nor the final file.
        shadowOf(list).performItemClick(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toastSays("big下载失败！已经取消下载!");
        assertFalse(new File(library(), "big.pdf.temp").exists());
        assertFalse(new File(library(), "big.pdf").exists());

        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        // Destroying both activities has to remove their downloadTask callbacks, which
        // hasCallbacks then confirms.
        host.callActivityOnDestroy(downloads);
        host.callActivityOnDestroy(main);
        assertFalse(downloads.handler.hasCallbacks(downloads.downloadTask));
        assertFalse(main.handler.hasCallbacks(main.downloadTask));
    }
}
