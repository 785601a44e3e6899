/*
 * Cacheable model of a server opening for a game, pairing the game with its service time, gift
 * text and remark. The JSON constructor parses numeric fields from strings and catches any
 * exception, so a malformed object yields a partly filled instance instead of an error.
 * reloadFromCachedModel copies state from a cached instance.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import org.json.simple.JSONObject;

public class OpenServerGame extends CachedModel{
    private static final long serialVersionUID = -7361806763763776629L;
    public OpenServerGame(JSONObject jsonObject) {
        super();
        // Fields are set in order, so after a failure the earlier fields keep their parsed values
        // and the later ones stay at their defaults of 0 or null. For example, a bad service_time
        // leaves id, activity_id and game set but service_time, gift_text and remark null.
        try {
            this.id = Integer.valueOf( ((String)jsonObject.get("id")).toString());
            this.activity_id = Integer.valueOf(((String)jsonObject.get("activity_id")).toString());
            this.game = new Game((JSONObject)jsonObject.get("game"));
            this.service_time= Long.valueOf(((String)jsonObject.get("service_time")).toString());
            this.gift_text = (String)jsonObject.get("gift_text");
            this.remark = (String)jsonObject.get("remark");
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }
    
    private int id;
    private int activity_id;
    private Game game;
    /**
     * Boxed Long, so it stays null when parsing stopped before service_time.
     */
    private Long service_time;
    private String gift_text;
    private String remark;
    @Override
    public String toString(){
        // Renders as the game name, a spaced colon, then the service time; game must be non-null.
        return new StringBuilder(String.valueOf(game.getName())).append(" : ").append(service_time).toString();
    }
    
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public int getActivity_id() {
        return activity_id;
    }
    public void setActivity_id(int activity_id) {
        this.activity_id = activity_id;
    }
    public Game getGame() {
        return game;
    }
    public void setGame(Game game) {
        this.game = game;
    }
    public Long getService_time() {
        return service_time;
    }
    public void setService_time(Long service_time) {
        this.service_time = service_time;
    }
    public String getGift_text() {
        return gift_text;
    }
    public void setGift_text(String gift_text) {
        this.gift_text = gift_text;
    }
    public String getRemark() {
        return remark;
    }
    public void setRemark(String remark) {
        this.remark = remark;
    }
    @Override
    public String createKey(String arg0) {
        // Returns the same key for every instance.
        return "open_server_game";
    }
    @Override
    public boolean reloadFromCachedModel(ModelCache arg0, CachedModel model) {
        this.id=((OpenServerGame)model).id;
        this.activity_id=((OpenServerGame)model).activity_id;
        this.remark=((OpenServerGame)model).remark;
        this.game=((OpenServerGame)model).game;
        this.service_time=((OpenServerGame)model).service_time;
        return false;
    }
    
}
