/*
 * Provides a RecyclerView adapter over a list of maps; subclasses create and bind view holders and
 * read a row through getItemData. The typed add methods also store an integer under the "__type"
 * key in each row map.
 */
package com.obdelin.pdf.util;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseRecyclerAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Data prop=new Data();
    private List<Map> list=new ArrayList<>();

    public Data getProp(){
        return prop;
    }

    public void setList(List<Map> list){
        this.list=list;
    }

    public void addList(List<Map> list){
        getList().addAll(list);
    }

    public void addList(List<Map> list,int __type){
        // Writes __type into each of the caller's maps in place before adding it, so the caller's
        // maps change too, and an existing __type value is overwritten.
        for(Map m:list) {

            m.put("__type",__type);

            getList().add(m);
        }
    }

    public void add(Map data){
        getList().add(data);
    }

    public void add(Map data,int __type) {

        data.put("__type",__type);

        getList().add(data);
    }

    public List<Map> getList(){
        return list;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public Data getItemData(int i){
        // Wraps the stored map without copying, so changes made through the returned Data alter
        // the row itself.
        return new Data(list.get(i));
    }

    public View itemView(ViewGroup parent, int id){
        // Passing parent with attachToRoot false keeps the row's layout params without adding the
        // view, because RecyclerView attaches rows itself.
        return LayoutInflater.from(parent.getContext()).inflate(id,parent,false);
    }

}
