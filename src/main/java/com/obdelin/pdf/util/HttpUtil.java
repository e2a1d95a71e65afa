/*
 * Performs blocking HTTP requests described by a Data record and parses each reply body as a JSON
 * object. The record's keys are url, method (default get), encode (default UTF-8), data as the
 * body of a post, and prop as extra headers. The Runnable factories run the request off the
 * calling thread. The json factory that takes a handler, and the login factory, post the result to
 * the handler as message what, or post a success false record carrying the exception message. The
 * plain json factory discards the result, and login also returns the session cookie taken from the
 * reply headers.
 */
package com.obdelin.pdf.util;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public class HttpUtil {

    public static Data http(Data req,Boolean isLogin) throws Exception{

        System.out.println(req.get("url"));

        Data rst=new Data();

        HttpURLConnection conn=null;
        InputStreamReader in = null;

        try {
            String urlstr=req.get("url",String.class);
            String method=req.get("method",String.class,"get");
            String encode=req.get("encode",String.class,"UTF-8");
            String data=req.get("data",String.class);
            // prop may be a Data or a plain map, because get with Data.class wraps maps.
            Data prop=req.get("prop",Data.class,new Data());

            URL url = new URL(urlstr);
            conn=(HttpURLConnection)url.openConnection();

            conn.setRequestMethod(method.toUpperCase());
            // Every request declares a JSON body, even a get with none; prop entries set below can
            // replace this header.
            conn.setRequestProperty("content-type", "application/json");

            // The five-second limit covers connecting only; no read timeout is set.
            conn.setConnectTimeout(5000);

            Iterator<String> it=prop.keySet().iterator();
            while(it.hasNext()){
                String key=it.next();
                // valueOf with String.class only casts, so a header value that is not a string
                // throws ClassCastException.
                String val=prop.valueOf(key,String.class);
                conn.setRequestProperty(key,val);
            }

            // Only post writes a body, and other methods ignore data. The writer is flushed but
            // not closed, and getInputStream below completes the request.
            if(method.equalsIgnoreCase("post")) {

                conn.setDoOutput(true);

                OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), encode);

                if(data!=null)
                    out.append(data);

                out.flush();
            }

            // A reply status of 400 or more makes getInputStream throw, and that exception reaches
            // the caller.
            in=new InputStreamReader(conn.getInputStream(),encode);

            StringBuffer buf=new StringBuffer();

            int byteread = 0;

            // Reads up to 1,048,576 chars per call into one buffer; a reply that is not a JSON
            // object makes Data.parse fail.
            char buffer[] = new char[1048576];

            while ( (byteread = in.read(buffer)) !=-1) {
                buf.append(new String(buffer,0,byteread));

            }

            if(isLogin) {
                rst=Data.parse(buf.toString());

                // keep only the name=value part of the session cookie
                if(conn.getHeaderFields().containsKey("set-cookie")){
                    String cookie= conn.getHeaderFields().get("set-cookie").get(0);
                    // For example "SID=abc; Path=/" becomes "SID=abc"; only the first set-cookie
                    // header is used.
                    cookie=cookie.split(";")[0];

                    rst.append("cookie",cookie);
                }

                return rst;
            }else{
                return Data.parse(buf.toString());
            }


        }finally {
            // The reader and the connection are released on every path, and close errors are
            // ignored so they do not hide the result.
            if(in!=null) {
                try {
                    in.close();
                }catch (IOException ex){}
            }

            if(conn!=null) {
                conn.disconnect();
            }
        }
    }

    public static Runnable json(final Data req, final Handler hd, final int what){
        return new Runnable() {
            @Override
            public void run() {
                try {

                    Data rst=http(req,false);

                    Message.obtain(hd,what,rst).sendToTarget();

                }catch (Exception e){
                    // A failure becomes an ordinary reply with success false and msg set to the
                    // exception message, so the handler gets one message shape in both cases.
                    Message.obtain(hd,what,new Data("success",false).append("msg",e.getMessage())).sendToTarget();
                }
            }
        };
    }

    public static Runnable json(final Data req){
        return new Runnable() {
            @Override
            public void run() {
                try {
                    http(req,false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Works like json with a handler, except that the result also carries a cookie entry when the
     * server set one.
     */
    public static Runnable login(final Data req, final Handler hd, final int what){
        return new Runnable() {
            @Override
            public void run() {
                try {

                    Data rst=http(req,true);

                    Message.obtain(hd,what,rst).sendToTarget();

                }catch (Exception e){
                    Message.obtain(hd,what,new Data("success",false).append("msg",e.getMessage())).sendToTarget();
                }
            }
        };
    }

}
