/*
 * Robolectric tests of what starting MainActivity does. It reports the device id kept in the uuid
 * preferences to the back end. It checks a saved login cookie and drops only one the back end
 * rejects. When the server's version file has a higher code, it offers the new version and
 * installs its download. Tests put that version file and the package under share/apk, where the
 * back end serves them. prefs is also used by AccountTest.
 */
package com.obdelin.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends Host {

    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reads the text of a view inside a dialog, such as its title or message.
     */
    static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void reportsTheDeviceId() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The id is read on each poll, so the wait passes only once the activity has stored the id
        // and the back end has received it.
        waitFor(() -> backend.devices.contains(prefs("uuid").getString("uuid", null)));
    }

    @Test
    public void dropsOnlyALoginCookieThatTheServerRejects() throws Exception {
        String cookie = account("reader1", "secret1");
        prefs("user").edit().putString("cookie", cookie).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // settle gives the cookie check time to run before the test asserts that a valid cookie
        // stayed.
        settle();
        assertEquals(cookie, prefs("user").getString("cookie", null));

        prefs("user").edit().putString("cookie", "sid=unknown").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        // An unknown session has to make the startup check remove the cookie.
        waitFor(() -> !prefs("user").contains("cookie"));
    }

    @Test
    public void offersANewerVersionAndInstallsItsDownload() throws Exception {
        File apk = new File(share, "apk");
        apk.mkdirs();
        // Code 2 has to count as newer; the last test shows that code 1 does not.
        Files.write(new File(apk, "pdf.json").toPath(), "{\"versionCode\":2,\"versionName\":\"1.1\"}".getBytes());
        Files.write(new File(apk, "pdf.apk").toPath(), "apk bytes".getBytes());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本", text(offer, android.support.v7.appcompat.R.id.alertTitle));
        assertEquals("1.1", text(offer, android.R.id.message));
        // Confirming starts the download runnable of UpdataApp on its own thread.
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The install intent arrives only after the download thread posts message 2.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        // The package is saved as pdf/pdf.apk under external storage, and the intent points at
        // that file.
        File saved = new File(Environment.getExternalStorageDirectory(), "pdf/pdf.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(saved), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals("apk bytes".getBytes(), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void offersNothingWhenTheVersionIsNotNewer() throws Exception {
        new File(share, "apk").mkdirs();
        Files.write(new File(share, "apk/pdf.json").toPath(), "{\"versionCode\":1,\"versionName\":\"1.0\"}".getBytes());
        Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // No dialog at all means version code 1 is not above the installed code.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
