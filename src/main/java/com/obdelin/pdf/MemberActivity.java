/*
 * Shows and edits the signed-in user's profile. On creation it sends a GET request with the stored
 * cookie on a background thread. The handler's code 1 branch then fills the name, sex and age
 * labels. The sex and age rows open pick-lists that only overwrite those labels on screen. Save
 * posts the sex and age text currently shown, and the handler's code 2 branch closes the screen on
 * success or toasts the server's message. The codes 1 and 2 passed to HttpUtil.json decide which
 * branch of handleMessage handles each reply.
 */
package com.obdelin.pdf;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obdelin.pdf.util.BaseActivity;
import com.obdelin.pdf.util.Data;
import com.obdelin.pdf.util.HttpUtil;
import com.obdelin.pdf.util.SharedHelper;

public class MemberActivity extends BaseActivity{
    /**
     * Holds the object taken from the "data" field of a successful GET reply.
     */
    Data me;
    /**
     * The handler is created while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views even though the requests run on other threads.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 1){
                Data rsp = (Data) msg.obj;
                System.out.println(rsp.json());
                if(rsp.isSuccess()){
                    // The labels are filled only on success; on failure they keep the layout's
                    // text, and Save would then send that text.
                    me = rsp.get("data",Data.class);
                    //名称
                    findViewById(R.id.name,TextView.class).setText(me.stringValue("name"));
                    //性别
                    findViewById(R.id.sex,TextView.class).setText(me.stringValue("sex"));

                    //年龄段
                    findViewById(R.id.age,TextView.class).setText(me.stringValue("age"));

                } else {
                    Toast.makeText(getContext(),rsp.msg(),Toast.LENGTH_SHORT).show();
                }
            }
            if(msg.what == 2){
                Data rsp = (Data) msg.obj;
                System.out.println(rsp.json());
                if(rsp.isSuccess()){
                    finish();
                } else {
                    Toast.makeText(getContext(),rsp.msg(),Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.s_sex).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping an item writes items[which] straight into the label; nothing is sent
                // until Save is pressed.
                final String[] items = {"男","女"};
                new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.sex,TextView.class).setText(items[which]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        findViewById(R.id.s_age).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This works like the sex picker: the chosen entry, for example index 1 for the
                // second item, becomes the age text that Save sends.
                final String[] items = {"00后","90后","80后","70后","60后"};
                new AlertDialog.Builder(getContext()).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        findViewById(R.id.age,TextView.class).setText(items[which]);
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        //Get
        String cookie = SharedHelper.getShared(getContext(),"user").get("cookie",String.class);
        // The cookie goes in "prop" as a nested Data, separate from the request body; this GET
        // request carries no "data".
        Data req = new Data("url","http://www.appserver.example/app/member").append("method","get")
                .append("prop",new Data("cookie",cookie));
        new Thread(HttpUtil.json(req,handler,1)).start();

        //Post
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cookie is read again on each tap instead of reusing the one from onCreate,
                // so the value stored at that moment is sent.
                String cookie = SharedHelper.getShared(getContext(),"user").get("cookie",String.class);
                Data data = new Data("sex",findViewById(R.id.sex,TextView.class).getText().toString())
                        .append("age",findViewById(R.id.age,TextView.class).getText().toString());
                // Unlike "prop", the body is passed already serialized with json(), and it holds
                // only sex and age, not the name.
                Data req = new Data("url","http://www.appserver.example/app/member").append("method","post").append("data",data.json())
                        .append("prop",new Data("cookie",cookie));
                new Thread(HttpUtil.json(req,handler,2)).start();
            }
        });
    }

    /**
     * This override is left empty because every view here registers its own listener in onCreate.
     */
    @Override
    public void onClick(View v) {

    }
}
