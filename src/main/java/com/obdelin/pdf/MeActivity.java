/*
 * Account screen: when isLogin reports a login, it wires the logout, back, profile and password
 * buttons and fetches the user's details with the saved cookie on a background thread. The reply
 * arrives in handleMessage under what 1. Success shows the login name; failure shows the server
 * message, drops the cookie and closes the screen. Without a login, it opens LoginActivity and
 * closes itself.
 */
package com.obdelin.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.pdf.util.BaseActivity;
import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.HttpUtil;
import com.obdelin.pdf.util.SharedHelper;
import com.obdelin.pdf.util.StringUtil;

public class MeActivity extends BaseActivity {
    /**
     * Filled from the reply's "data" entry; the name label is updated only when
     * StringUtil.isNotEmpty accepts it.
     */
    private Data me;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Data rsp = (Data) msg.obj;
                System.out.println(rsp.json());
                if (rsp.isSuccess()) {
                    me = rsp.get("data", Data.class);
                    if (StringUtil.isNotEmpty(me)) {
                        findViewById(R.id.name, TextView.class).setText("登录名 " + me.stringValue("name"));
                    }
                } else {
                    Toast.makeText(getContext(), rsp.msg(), Toast.LENGTH_SHORT).show();
                    // A rejected cookie is removed, so the next login check treats the user as
                    // logged out, and the screen closes instead of staying empty.
                    SharedHelper.getShared(getContext(), "user").edit().remove("cookie").commit();
                    finish();
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.me);
        if (isLogin()) {
            findViewById(R.id.logout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedHelper.getShared(getContext(), "user").edit().remove("cookie").commit();
                    finish();
                }
            });
            findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            findViewById(R.id.base).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), MemberActivity.class));
                }
            });
            findViewById(R.id.pass).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), PassActivity.class));
                }
            });
            // The saved cookie is sent as a request property on a GET to the login endpoint. The 1
            // passed to HttpUtil.json is the what value handleMessage checks.
            String cookie = SharedHelper.getShared(getContext(), "user").get("cookie", String.class);
            Data req = new Data("url", "http://www.pdfreader.example/app/login").
                    append("method", "get")
                    .append("prop", new Data("cookie", cookie));
            new Thread(HttpUtil.json(req, handler, 1)).start();
        } else {
            startActivityForResult(new Intent(getContext(), LoginActivity.class), 1);
            // This screen closes at once, so after logging in the user returns to the screen
            // beneath it, not to this one.
            finish();
        }

    }


    @Override
    public void onClick(View v) {

    }
}
