package com.obdelin.pdf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.obdelin.pdf.service.DownloadService;
import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.HttpUtil;
import com.obdelin.pdf.util.MD5;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as its host does: the stand-in back end on a shared folder, with the proxy setting
 * pointed at it, and DownloadService bound (Robolectric binds no service by itself).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    protected File share;
    protected BackendServer backend;
    protected DownloadService downloadService;

    @Before
    public void startHost() throws IOException {
        share = temp.newFolder("share");
        backend = new BackendServer(share).begin();
        downloadService = bindDownloadService();
    }

    @After
    public void stopHost() {
        backend.stop();
    }

    public static DownloadService bindDownloadService() {
        Application app = RuntimeEnvironment.getApplication();
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        return service;
    }

    /** Runs the main looper, its clock keeping pace with the app's threads, until done holds. */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the app's threads and the main looper run for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Posts a form of name and the MD5 of pwd to the stand-in through the app's HttpUtil. */
    public static Data post(String url, String name, String pwd) throws Exception {
        return HttpUtil.http(new Data("url", url).append("method", "post")
                .append("data", new Data("name", name).append("pwd", MD5.encrypt(pwd)).json()), true);
    }

    /** Registers an account at the stand-in, logs it in and returns the session cookie. */
    public static String account(String name, String pwd) throws Exception {
        post("http://www.appserver.example/app/reg", name, pwd);
        return post("http://www.pdfreader.example/app/login", name, pwd).stringValue("cookie");
    }

    /** The activity that from started last, created and shown as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The names that a list of the app shows. */
    public static List<String> listed(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    public static File library() {
        return new File(Environment.getExternalStorageDirectory(), "pdf");
    }

    public static File pdf(File file, int pages) throws IOException {
        file.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(file);
        }
        return file;
    }
}
