package com.obdelin.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The app's start, run as its host runs it (see the README): the stand-in back end on the share
 * folder, the device's external storage on the storage folder, then MainActivity; it prints what
 * the library screen lists and draws the screen to target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        File share = new File(System.getProperty("share", "target/share"));
        share.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(
                new File(System.getProperty("storage", "target/storage")).getAbsoluteFile().toPath());
        BackendServer backend = new BackendServer(share).begin();
        Host.bindDownloadService();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 2000;
        Host.waitFor(() -> !backend.devices.isEmpty() && System.currentTimeMillis() > end);

        System.out.println("Library: " + Host.listed((RecyclerView) main.findViewById(R.id.book)));
        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        backend.stop();
    }
}
