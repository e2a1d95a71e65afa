/*
 * Holds the update file names and server base, and getPath, which returns the "pdf" folder under
 * the external storage root and creates it, with any parents, when it is absent.
 */
package com.obdelin.pdf;

import android.os.Environment;

import java.io.File;

/**
 * @Description: 常量定义
 */
public class Constant {
    public static final String UPDATE_URL = "http://www.pdfreader.example/apk/pdf.json";
    public static final String UPDATE_APK = "pdf.apk";
    public static final String UPDATE_PATH = "pdf";
    public static final String SERVICEURL = "http://www.pdfreader.example";

    public final static File getPath() {
        File f = new File(Environment.getExternalStorageDirectory() + "/" + UPDATE_PATH);
        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }
}
