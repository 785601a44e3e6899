/*
 * Model of a game collection that can be built from a server JSON object and kept in the model
 * cache. The JSON constructor reads string-typed fields and converts id and priority to numbers
 * only when they are present, while commentTotal is required. reloadFromCachedModel copies fields
 * from a cached instance into this one.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import org.json.simple.JSONObject;

public class GameSet extends CachedModel {
    public static final String TAG = "GAMESET";
    private static final long serialVersionUID = 8432641359714656319L;
    private long id;
    private String name;
    private String imageUrl;
    private String promoteImageUrl;
    private String desc;
    private long priority;
    /**
     * The JSON constructor never sets this field; only setSubtotal or reloadFromCachedModel fill
     * it.
     */
    private long subtotal;
    private String remark;
    private long commentTotal;
    
    /**
     * Formats as id, a colon, then the name, for example 7:Racing.
     */
    public String toString(){
        return new StringBuilder(Long.toString(id)).append(":").append(name).toString();
    }
    
    public GameSet() {
    }

    public GameSet(JSONObject jobj) {
        // id and priority arrive as strings, and an absent key leaves the field at 0.
        // Integer.parseInt limits both to int range even though the fields are long.
        String i = (String) jobj.get("id");
        if (i != null) {
            this.id = Integer.parseInt(i);
        }
        this.name = (String) jobj.get("name");
        this.imageUrl = (String) jobj.get("image_url");
        String p = (String) jobj.get("priority");
        if(p != null){
            this.priority = Integer.parseInt(p);
        }
        
        this.promoteImageUrl = (String) jobj.get("promote_image_url");
        this.desc=(String) jobj.get("description");
        this.remark=(String) jobj.get("remark");
        // Unlike id and priority, this field has no null check, so a missing commentTotal makes
        // Long.valueOf throw NumberFormatException.
        this.commentTotal = Long.valueOf((String) jobj.get("commentTotal"));

    }
    
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getPriority() {
        return priority;
    }

    public void setPriority(long priority) {
        this.priority = priority;
    }

    public long getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(long subtotal) {
        this.subtotal = subtotal;
    }

    public String getPromoteImageUrl() {
        return promoteImageUrl;
    }

    public void setPromoteImageUrl(String promoteImageUrl) {
        this.promoteImageUrl = promoteImageUrl;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public long getCommentTotal() {
        return commentTotal;
    }

    public void setCommentTotal(long commentTotal) {
        this.commentTotal = commentTotal;
    }


    @Override
    public String createKey(String arg0) {
        return "gameset_";
    }

    @Override
    public boolean reloadFromCachedModel(ModelCache arg0, CachedModel model) {
        this.id=((GameSet)model).id;
        this.name=((GameSet)model).name;
        this.imageUrl = ((GameSet)model).imageUrl;
        this.promoteImageUrl =((GameSet)model).promoteImageUrl;
        this.desc = ((GameSet)model).desc;
        this.priority=((GameSet)model).priority;
        this.subtotal=((GameSet)model).subtotal;
        return false;
    }

}
