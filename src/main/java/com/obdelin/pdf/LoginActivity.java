/*
 * Collects a name and password, checks that neither is empty, and sends them to the login endpoint
 * on a background thread. HttpUtil.login is given the handler and the code 1, which is the what
 * value handleMessage checks for the Data reply. On success the returned cookie is saved in the
 * "user" preferences and the screen closes; on failure the server's message is shown.
 */
package com.obdelin.pdf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.obdelin.pdf.util.BaseActivity;
import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.HttpUtil;
import com.obdelin.pdf.util.MD5;
import com.obdelin.pdf.util.SharedHelper;
import com.obdelin.pdf.util.StringUtil;

public class LoginActivity extends BaseActivity {

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Data rsp = (Data) msg.obj;
                if (rsp.isSuccess()) {
                    // commit writes synchronously, so the cookie is already stored when the screen
                    // closes and the previous screen resumes.
                    SharedHelper.getShared(getContext(), "user").edit().putString("cookie", rsp.stringValue("cookie")).commit();
                    finish();
                } else {
                    Toast.makeText(getContext(), rsp.msg(), Toast.LENGTH_SHORT).show();
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), RegActivity.class));
            }
        });
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = findViewById(R.id.name, EditText.class).getText().toString();
                String pwd = findViewById(R.id.pwd, EditText.class).getText().toString();
                if (StringUtil.isEmpty(name)) {
                    Toast.makeText(getContext(), "用户名不能为空!", Toast.LENGTH_SHORT).show();
                } else if (StringUtil.isEmpty(pwd)) {
                    Toast.makeText(getContext(), "密码不能为空!", Toast.LENGTH_SHORT).show();
                } else {
                    // Before sending, any old cookie and stored password are removed and the new
                    // name is saved. A failed attempt therefore leaves the user logged out, with
                    // only the name remembered.
                    SharedHelper.getShared(getContext(), "user").edit().remove("cookie").putString("name", name).remove("pwd").commit();

                    // The password is sent after MD5.encrypt, and both fields are serialized to
                    // JSON as the request's data.
                    Data req = new Data("url", "http://www.pdfreader.example/app/login").
                            append("method", "post")
                            .append("data", new Data("name", name).append("pwd", MD5.encrypt(pwd)).json());
                    // The request runs on a new thread. Its result is handled by a handler created
                    // on the main thread, so the toast and finish in handleMessage run there.
                    new Thread(HttpUtil.login(req, handler, 1)).start();

                }
            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
