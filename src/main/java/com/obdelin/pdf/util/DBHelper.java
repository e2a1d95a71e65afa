/*
 * Wraps SQLiteOpenHelper with helpers for raw queries, single-row loads, statements and manual
 * transactions, leaving onCreate and onUpgrade to subclasses. Rows become maps through a
 * caller-supplied RowMapper that is called once per cursor row. The transaction helpers each fetch
 * the writable database anew and are meant to be called as begin, then commit on success, then
 * end, all on one thread.
 */
package com.obdelin.pdf.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class DBHelper extends SQLiteOpenHelper {
    /**
     * This schema version is shared by every subclass database; raising it makes SQLiteOpenHelper
     * run onUpgrade on the next open.
     */
    private static int version = 2;

    public DBHelper(String file, Context context) {
        super(context, file, null, version);
    }

    public SQLiteDatabase open() {
        return getWritableDatabase();
    }

    public void close(SQLiteDatabase conn) {
        if (conn != null) {
            conn.close();
        }
    }

    public void begin() {
        SQLiteDatabase conn = getWritableDatabase();
        conn.beginTransaction();
    }

    public void commit() {
        SQLiteDatabase conn = getWritableDatabase();
        // Only marks the transaction as successful. Changes are written when end runs, and without
        // this call end rolls them back.
        conn.setTransactionSuccessful();
    }

    public void end() {
        SQLiteDatabase conn = getWritableDatabase();
        conn.endTransaction();
    }

    public List<Map> query(String sql, String[] args, RowMapper rowMapper) {
        SQLiteDatabase conn = getReadableDatabase();

        List<Map> list = new ArrayList<Map>();

        Cursor rs = null;

        try {
            // Any failure, including one thrown by the mapper, is rethrown unchecked after the
            // cursor is closed in finally.
            rs = conn.rawQuery(sql, args);

            while (rs.moveToNext()) {
                Map m = rowMapper.mapRow(rs);
                list.add(m);
            }

        } catch (Exception ex) {
            throw new RuntimeException(ex);

        } finally {
            if (rs != null) {
                rs.close();
            }
        }

        return list;
    }

    public Map load(String sql, String[] args, RowMapper rowMapper) {
        Map map = null;

        List<Map> list = query(sql, args, rowMapper);

        // An empty result gives null. With several rows only the first is kept, although query
        // still maps all of them.
        if (list != null && list.size() > 0) {
            map = list.get(0);
        }

        return map;
    }

    public void exec(String sql, Object[] bindArgs) throws Exception {
        SQLiteDatabase conn = getWritableDatabase();

        // A null array selects the overload without bind arguments; execSQL runs one statement and
        // returns no rows.
        if (bindArgs == null) {
            conn.execSQL(sql);
        } else {
            conn.execSQL(sql, bindArgs);
        }
    }


    public interface RowMapper {
        public Map mapRow(Cursor rs);
    }
}
