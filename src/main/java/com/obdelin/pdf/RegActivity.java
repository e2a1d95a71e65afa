/*
 * Registers a new account. The register button checks the name, the password and the confirmation
 * in a fixed order and toasts the first failure. When every check passes, it posts the name and
 * the MD5 hash of the password on a background thread. The handler's code 1 branch closes the
 * screen on success or shows the server's message.
 */
package com.obdelin.pdf;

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
import com.obdelin.pdf.util.StringUtil;

public class RegActivity extends BaseActivity{
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                Data d = (Data) msg.obj;
                // Replies that StringUtil reports as empty are ignored, so the form stays open
                // with no message.
                if(!StringUtil.isEmpty(d)){
                    // "success" defaults to false when it is absent, which leads to the msg toast.
                    if(d.get("success",Boolean.class,false)){
                        finish();
                    } else {
                        Toast.makeText(getContext(),d.get("msg",String.class),Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reg);

        findViewById(R.id.reg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = findViewById(R.id.name,EditText.class).getText().toString();
                String pwd = findViewById(R.id.pwd,EditText.class).getText().toString();
                String pwd2 = findViewById(R.id.pwd2,EditText.class).getText().toString();

                if(StringUtil.isEmpty(name)){
                    Toast.makeText(getContext(),"用户名不能为空!",Toast.LENGTH_SHORT).show();
                } else if(!StringUtil.checkPassword(name)){
                    Toast.makeText(getContext(),"用户名请输入6-16位英文或数字!",Toast.LENGTH_SHORT).show();
                } else  if(StringUtil.isEmpty(pwd)){
                    Toast.makeText(getContext(),"密码不能为空!",Toast.LENGTH_SHORT).show();
                } else if(!StringUtil.checkPassword(pwd)){
                    Toast.makeText(getContext(),"密码请输入6-16位英文或数字!",Toast.LENGTH_SHORT).show();
                } else if(StringUtil.isEmpty(pwd2)){
                    Toast.makeText(getContext(),"确认密码不能为空!",Toast.LENGTH_SHORT).show();
                } else if(!pwd.equals(pwd2)){
                    Toast.makeText(getContext(),"两次密码输入不一致!",Toast.LENGTH_SHORT).show();
                } else {
                    // No cookie "prop" is attached on this screen; the body holds the name and the
                    // hashed pwd, serialized as a JSON string with json().
                    new Thread(HttpUtil.json(new Data("url", "http://www.appserver.example/app/reg").append("method", "post")
                            .append("data", new Data("name", name).append("pwd", MD5.encrypt(pwd)).json()), handler, 1)).start();
                }

            }
        });
    }

    /**
     * This override is left empty; only the register button has a listener on this screen.
     */
    @Override
    public void onClick(View v) {

    }
}
