/*
 * Wraps a map as a chainable, serializable record used for requests, JSON replies and list rows.
 * The typed getters either cast the stored value (get) or parse its string form (valueOf and the
 * Value methods), and fastjson converts the record to and from JSON text. The map constructor and
 * map() share the wrapped map rather than copy it.
 */
package com.obdelin.pdf.util;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Data  implements Serializable {

    private Map __data;

    public Data(){
        this(new HashMap());
    }

    public Data(String name,Object value){
        this(new HashMap());

        append(name,value);
    }

    public Data(Map m){
        this.__data=m;
    }

    public Data append(String name,Object value){
        __data.put(name,value);
        return this;
    }

    public Object get(String name){
        return __data.get(name);
    }

    public <T> T get(String name,Class<T> key,Object def){

        Object ret=get(name,key);

        // Returns def when the key is missing or null; because the casts are unchecked, a def of
        // the wrong type only fails where the caller uses it.
        return ret!=null?(T)ret:(T)def;
    }

    public <T> T get(String name,Class<T> key){
        Object ret=__data.get(name);

        if(ret==null) return null;

        // A nested map, such as a parsed JSON object, is wrapped in Data instead of cast, so
        // get("prop", Data.class) works on plain maps.
        if(key.equals(Data.class) && ret instanceof Map){
            return (T)new Data((Map)ret);
        }

        return key.cast(ret);
    }

    public <T> T valueOf(String name,Class<T> key){

        Object ret=__data.get(name);

        if(ret==null) return null;

        if(key.equals(Integer.class)){
            // Parses the string form, so a stored "12" and a stored 12 both give 12. Non-numeric
            // text throws NumberFormatException, and Boolean gives false for anything but a
            // case-insensitive "true".
            return (T)Integer.valueOf(ret.toString());
        }else if(key.equals(Double.class)){
            return (T)Double.valueOf(ret.toString());
        }else if(key.equals(Long.class)){
            return (T)Long.valueOf(ret.toString());
        }else if(key.equals(Boolean.class)){
            return (T)Boolean.valueOf(ret.toString());
        }else{
            return key.cast(ret);
        }

    }

    public double doubleValue(String name){
        Object val=__data.get(name);
        // A value that StringUtil.isEmpty accepts gives 0; any other value has its string form
        // parsed, so "3.5" gives 3.5.
        return StringUtil.isEmpty(val)?0:Double.valueOf(val.toString());
    }

    public int intValue(String name){
        Object val=__data.get(name);
        return StringUtil.isEmpty(val)?0:Integer.valueOf(val.toString());
    }

    public long longValue(String name){
        Object val=__data.get(name);
        return StringUtil.isEmpty(val)?0:Long.valueOf(val.toString());
    }

    public String stringValue(String name){
        Object val=__data.get(name);
        return StringUtil.isEmpty(val)?null:val.toString();
    }

    public boolean isSuccess(){
        // A missing success key counts as false, and a non-Boolean value such as the string "true"
        // throws ClassCastException.
        return get("success",Boolean.class,false);
    }

    public String msg(){
        return get("msg",String.class,"");
    }

    public static Data parse(String str){
        // fastjson parses the text into a Map, which is wrapped without copying.
        return new Data(JSON.parseObject(str,Map.class));
    }

    public static List<Map> parseArray(String str){
        return JSON.parseArray(str,Map.class);
    }

    public String json(){
        return JSON.toJSONString(__data);
    }

    public Map map(){
        return __data;
    }

    public Set keySet(){
        return __data.keySet();
    }

    public static String json(Object o) {
        return JSON.toJSONString(o);
    }
}
