/*
 * Checks that the library screen lists PDFs from the library folder and from a sibling folder,
 * leaves out other files, and orders them by newest modification first.
 */
package com.obdelin.pdf;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class LibraryTest extends Host {

    @Test
    public void listsPdfsOfTheLibraryAndItsSiblingFoldersNewestFirst() throws Exception {
        // Times of 1000, 2000 and 3000 seconds set the expected order new, mid, old, whatever
        // order the files were created in.
        pdf(new File(library(), "old.pdf"), 1).setLastModified(1000000L);
        pdf(new File(library().getParentFile(), "Download/new.pdf"), 1).setLastModified(3000000L);
        pdf(new File(library(), "mid.pdf"), 1).setLastModified(2000000L);
        new File(library(), "notes.txt").createNewFile();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(Arrays.asList("new.pdf", "mid.pdf", "old.pdf"), listed((RecyclerView) main.findViewById(R.id.book)));
    }
}
