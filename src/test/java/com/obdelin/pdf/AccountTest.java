/*
 * Robolectric tests of the account screens: registering, logging in, the profile page, logging out
 * and changing the password. Each step clicks real activities against the back end that Host
 * starts. The helpers fill fields and click, poll for a toast, and pick items from dialog lists.
 * loggedIn takes a session cookie from the back end and writes it straight into the user
 * preferences, so a test can begin on the logged-in profile screen.
 */
package com.obdelin.pdf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.obdelin.pdf.StartupTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends Host {
    /**
     * Used after a form is sent, to check which password the back end now accepts.
     */
    static final String LOGIN = "http://www.pdfreader.example/app/login";

    /** Fills the fields given as id, text pairs and taps button. */
    static void submit(Activity a, int button, Object... fields) {
        // fields alternate a view id and its text, so an odd count fails on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        a.findViewById(button).performClick();
    }

    static void toastSays(String text) {
        // It polls, because some toasts only appear after a background request answers.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void pick(int item) {
        // Clicks the item at that index in the list of the most recent dialog.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(item);
    }

    /** Taps 我的 on the library screen. */
    static MeActivity me() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.me).performClick();
        // next builds the activity that the click started.
        return next(main);
    }

    static MeActivity loggedIn(String name) throws Exception {
        // commit writes synchronously, so the cookie is stored before MeActivity reads it.
        prefs("user").edit().putString("cookie", account(name, "secret1")).commit();
        MeActivity me = me();
        waitFor(() -> text(me, R.id.name).equals("登录名 " + name));
        return me;
    }

    @Test
    public void registerChecksTheFormThenCreatesTheAccount() throws Exception {
        MeActivity me = me();
        // With no cookie stored, MeActivity finishes at once and starts the login screen, which
        // next then picks up.
        assertTrue(me.isFinishing());
        LoginActivity login = next(me);
        login.findViewById(R.id.reg).performClick();
        RegActivity reg = next(login);

        // Each submit sets only the fields it names and the others keep their earlier text, so the
        // form is corrected one field at a time.
        submit(reg, R.id.reg);
        toastSays("用户名不能为空!");
        submit(reg, R.id.reg, R.id.name, "abc");
        toastSays("用户名请输入6-16位英文或数字!");
        submit(reg, R.id.reg, R.id.name, "newuser1", R.id.pwd, "abc");
        toastSays("密码请输入6-16位英文或数字!");
        submit(reg, R.id.reg, R.id.pwd, "abc123", R.id.pwd2, "abc124");
        toastSays("两次密码输入不一致!");
        submit(reg, R.id.reg, R.id.pwd2, "abc123");
        waitFor(reg::isFinishing);
        // A successful login with these credentials shows the account was created with exactly
        // this password.
        assertTrue(post(LOGIN, "newuser1", "abc123").isSuccess());

        // A second form for the same name has to be refused by the back end.
        RegActivity again = Robolectric.buildActivity(RegActivity.class).setup().get();
        submit(again, R.id.reg, R.id.name, "newuser1", R.id.pwd, "abc123", R.id.pwd2, "abc123");
        toastSays("用户名已存在");
    }

    @Test
    public void logInStoresTheSessionCookie() throws Exception {
        account("reader2", "secret2");
        LoginActivity login = next(me());
        submit(login, R.id.login, R.id.name, "reader2", R.id.pwd, "wrong22");
        toastSays("用户名或密码错误");
        submit(login, R.id.login, R.id.pwd, "secret2");
        waitFor(login::isFinishing);
        assertTrue(prefs("user").getString("cookie", "").startsWith("sid="));
        // The password itself must not be kept in the preferences.
        assertFalse(prefs("user").contains("pwd"));
    }

    @Test
    public void meShowsTheNameLogsOutAndDropsAStaleCookie() throws Exception {
        MeActivity me = loggedIn("reader3");
        me.findViewById(R.id.logout).performClick();
        assertTrue(me.isFinishing());
        assertFalse(prefs("user").contains("cookie"));

        // The back end doesn't know this cookie, so MeActivity must say the user is not logged in,
        // finish, and remove the cookie.
        prefs("user").edit().putString("cookie", "sid=stale").commit();
        MeActivity stale = Robolectric.buildActivity(MeActivity.class).setup().get();
        toastSays("未登录");
        assertTrue(stale.isFinishing());
        assertFalse(prefs("user").contains("cookie"));
    }

    @Test
    public void profileSavesThePickedSexAndAge() throws Exception {
        MeActivity me = loggedIn("reader4");
        me.findViewById(R.id.base).performClick();
        MemberActivity member = next(me);
        waitFor(() -> text(member, R.id.name).equals("reader4"));
        member.findViewById(R.id.s_sex).performClick();
        // Item 1 of each picker; the reopened profile shows these choices as 女 and 90后.
        pick(1);
        member.findViewById(R.id.s_age).performClick();
        pick(1);
        member.findViewById(R.id.save).performClick();
        waitFor(member::isFinishing);

        // A fresh MemberActivity must show the saved values, which proves the save was kept.
        me.findViewById(R.id.base).performClick();
        MemberActivity again = next(me);
        waitFor(() -> text(again, R.id.sex).equals("女"));
        assertEquals("90后", text(again, R.id.age));
    }

    @Test
    public void passwordChecksTheFormThenChangesIt() throws Exception {
        MeActivity me = loggedIn("reader5");
        me.findViewById(R.id.pass).performClick();
        PassActivity pass = next(me);

        // The checks run in order: empty password, bad pattern, empty confirmation, mismatch, and
        // each stops the save with its own toast.
        submit(pass, R.id.save);
        toastSays("密码不能为空!");
        submit(pass, R.id.save, R.id.pwd, "abc");
        toastSays("密码请输入6-16位英文或数字!");
        submit(pass, R.id.save, R.id.pwd, "newpass5");
        toastSays("确认密码不能为空!");
        submit(pass, R.id.save, R.id.pwd2, "newpass6");
        toastSays("两次密码输入不一致!");
        submit(pass, R.id.save, R.id.pwd2, "newpass5");
        waitFor(pass::isFinishing);
        assertTrue(post(LOGIN, "reader5", "newpass5").isSuccess());
        // The old password has to stop working once the change succeeds.
        assertFalse(post(LOGIN, "reader5", "secret1").isSuccess());
    }
}
