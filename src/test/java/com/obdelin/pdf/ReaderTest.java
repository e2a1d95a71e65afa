/*
 * Robolectric tests of opening PDFs. Tapping a listed file opens PDFActivity, which hides its
 * message view once loaded, shows the title and page number, and can jump to a page chosen in a
 * picker. A file that is gone gives a toast, and a file that isn't a PDF gives a load failure
 * message. A long press deletes a file after the user confirms. A PDF view intent from another app
 * reaches MainActivity, which passes it on to the reader.
 */
package com.obdelin.pdf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ReaderTest extends Host {


    @Test
    public void opensATappedPdfAndJumpsToThePickedPage() throws Exception {
        pdf(new File(library(), "three.pdf"), 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView book = main.findViewById(R.id.book);
        book.getChildAt(0).performClick();
        PDFActivity reader = next(main);

        // msg turns GONE only when loading ends; waiting for that keeps the title and page from
        // being read too early.
        waitFor(() -> reader.findViewById(R.id.msg).getVisibility() == View.GONE);
        assertEquals("three.pdf", text(reader, R.id.title));
        assertEquals("1", text(reader, R.id.page));

        reader.findViewById(R.id.page).performClick();
        AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker has one entry per page, so three here, and position 2 is the third page.
        assertEquals(3, pages.getListView().getCount());
        assertEquals("第3页", pages.getListView().getItemAtPosition(2));
        shadowOf(pages.getListView()).performItemClick(2);
        waitFor(() -> text(reader, R.id.page).equals("3"));
    }

    @Test
    public void aListedFileThatIsGoneOrNoPdfIsReported() throws Exception {
        File gone = pdf(new File(library(), "gone.pdf"), 1);
        try (FileWriter w = new FileWriter(new File(library(), "bad.pdf"))) {
            w.write("not a pdf");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView book = main.findViewById(R.id.book);
        // A file named .pdf is listed even when its content is not a PDF.
        assertEquals(Arrays.asList("bad.pdf", "gone.pdf"), listed(book));
        // The file is deleted after listing, so it still shows and the tap itself has to notice it
        // is gone.
        gone.delete();
        book.getChildAt(1).performClick();
        // This toast is checked without waiting, so it must be shown during the click.
        assertEquals("gone.pdf不存在！", ShadowToast.getTextOfLatestToast());

        book.getChildAt(0).performClick();
        PDFActivity reader = next(main);
        // The bad file still opens the reader, which has to report the load failure in its message
        // view.
        waitFor(() -> text(reader, R.id.msg).startsWith("加载失败"));
    }

    @Test
    public void deletesALongPressedPdfOnConfirm() throws Exception {
        File doomed = pdf(new File(library(), "doomed.pdf"), 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView book = main.findViewById(R.id.book);
        book.getChildAt(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The list is polled until the deletion, confirmed by the positive button, empties it.
        waitFor(() -> listed(book).isEmpty());
        assertFalse(doomed.exists());
    }

    @Test
    public void opensAPdfThatAnotherAppHandsOver() throws Exception {
        File file = pdf(new File(temp.getRoot(), "handed over.pdf"), 2);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/pdf");
        // The manifest has to send PDF view intents to MainActivity first.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, 0).get(0).activityInfo.name);

        // The view intent is handed to MainActivity, which has to start the reader for the file at
        // once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, view).setup().get();
        PDFActivity reader = next(main);
        waitFor(() -> reader.findViewById(R.id.msg).getVisibility() == View.GONE);
        assertEquals("handed over.pdf", text(reader, R.id.title));
    }
}
