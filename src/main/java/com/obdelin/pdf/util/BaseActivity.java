/*
 * Supplies an abstract activity base that keeps a reference to itself and offers typed view
 * lookup, preference and drawable helpers, Glide image loading, and session helpers built on
 * SharedHelper and HttpUtil. The stored context is set in onCreate, so helpers that use getContext
 * must run after super.onCreate. Login state is the presence of a non-empty "cookie" value in the
 * "user" preferences. checkLogin asks the server on a background thread and removes that cookie
 * when the reply is not a success. myUuid creates and stores a per-install identifier once, and
 * uuidlogin sends it without reading any reply.
 */
package com.obdelin.pdf.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.UUID;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {

    private Activity context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assigned only here, so getContext and the Glide helpers give null if called before
        // onCreate.
        context=this;
    }

    public Context getContext() { return context; }

    public <T> T findViewById(View view, int id, Class<T> cls) {
        // Casts the found child to cls, so a view of another type throws ClassCastException, while
        // a missing id yields null because cast passes null through.
        return cls.cast(view.findViewById(id));
    }

    public <T> T findViewById(int id, Class<T> cls) {
        return cls.cast(findViewById(id));
    }

    public SharedPreferences getShared(String name, int mode) {
        return getContext().getSharedPreferences(name, mode);
    }

    public SharedPreferences.Editor getSharedEdit(String name, int mode) {
        return getContext().getSharedPreferences(name, mode).edit();
    }

    public Drawable drawable(int id) {
        Drawable drawable = ContextCompat.getDrawable(getContext(), id);
        // Bounds are set to the intrinsic size so a caller that draws it without setting bounds
        // gets its natural size rather than an empty rectangle.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    public void imageLoad(Object source, ImageView imageView, int errImg) {
        // The same resource serves as the placeholder while loading and as the image shown on
        // failure.
        Glide.with(context).load(source).apply(new RequestOptions().placeholder(errImg).error(errImg)).into(imageView);
    }
    public void gifLoad(Object source, ImageView imageView, int errImg) {
        Glide.with(context).load(source).apply(new RequestOptions().placeholder(errImg).error(errImg)).into(imageView);
    }

    public boolean isLogin() {
        // Being logged in means only that a non-empty cookie is stored; the server is not
        // consulted here.
        return StringUtil.isNotEmpty(SharedHelper.getShared(getContext(), "user").get("cookie", String.class));
    }

    @Override
    public void onClick(View view) {

    }

    public String myUuid() {
        String uuid = SharedHelper.getShared(getContext(), "uuid").get("uuid", String.class);

        if (StringUtil.isEmpty(uuid)) {
            // Dashes are stripped, leaving 32 hex characters, and commit writes synchronously so
            // later calls read the same value back.
            uuid = UUID.randomUUID().toString().replaceAll("-", "");
            SharedHelper.getShared(getContext(),"uuid").edit().putString("uuid", uuid).commit();
        }

        return uuid;
    }

    public void checkLogin() {

        final String cookie = SharedHelper.getShared(getContext(), "user").get("cookie", String.class);

        Data req = new Data("url", "http://www.docshare.example/app/login").append("method", "get").append("prop", new Data("cookie", cookie));

        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the UI thread; the request runs on a new thread and
        // its reply arrives as message 1.
        new Thread(HttpUtil.json(req, new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {

                    case 1:
                        // A network error also arrives here as a Data with success false, so a
                        // failed request removes the stored cookie as well.
                        Data rsp = (Data)msg.obj;

                        // drop the stored session cookie when the server no longer accepts it
                        if (!rsp.isSuccess()) {
                            SharedHelper.getShared(getContext(), "user").edit().remove("cookie").commit();
                        }

                        break;
                }
            }
        }, 1)).start();
    }

    public void uuidlogin() {
        Data req = new Data()
                .append("url", "http://www.docshare.example/app/sharefileread?uuid="+myUuid())
                ;

        // The reply is parsed and then discarded, and any error is only printed.
        new Thread(HttpUtil.json(req)).start();
    }

}
