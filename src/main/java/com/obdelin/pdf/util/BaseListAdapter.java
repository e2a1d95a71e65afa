/*
 * Provides a list adapter backed by a list of maps, plus a spare Data bag for subclass settings;
 * subclasses supply getView and can use itemView to inflate rows.
 */
package com.obdelin.pdf.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseListAdapter extends BaseAdapter {

    private Data prop=new Data();
    private List<Map> list=new ArrayList<>();

    public Data getProp(){
        return prop;
    }

    public void setList(List<Map> list){
        // The given list is kept by reference, so later changes made by the caller show here, and
        // neither this nor the add methods call notifyDataSetChanged.
        this.list=list;
    }

    public void addList(List<Map> list){
        getList().addAll(list);
    }

    public void add(Map data){
        getList().add(data);
    }

    public List<Map> getList(){
        return list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    public Data getItemData(int i){
        return new Data(list.get(i));
    }

    public View itemView(Context ctx, int id){
        // Inflating with a null parent drops the layout params of the row's root element.
        return LayoutInflater.from(ctx).inflate(id,null);
    }

}
