/*
 * Parses one of the player's own comments from JSON, including the id, icon URL and name of the
 * commented game from the nested game object.
 */
package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

public class MyComment {

    public String id;
    public String created;
    public String device_model;
    public String comment;
    public String gameID;
    public String icon;
    public String gameName;

    public MyComment(JSONObject jOb) {

        this.id = (String)jOb.get("id");
        this.created = (String)jOb.get("created");
        // device_model is optional and stays null when absent.
        if(jOb.get("device_model")!=null){
            this.device_model = (String) jOb.get("device_model");
        }
        this.comment = (String)jOb.get("comment");
        // The nested game object is required; without it, reading gp throws NullPointerException.
        JSONObject gp = (JSONObject) jOb.get("game");
        this.gameID= (String) gp.get("id");
        this.icon = (String) gp.get("icon_url");
        this.gameName = (String) gp.get("name");
    }

    public MyComment() {
    }

}
