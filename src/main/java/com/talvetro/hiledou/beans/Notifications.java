/*
 * Parses a notification list response into a total count, kept as text, plus a Notification for
 * each JSON object in the list array.
 */
package com.talvetro.hiledou.beans;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Notifications {

    public String total;
    public ArrayList<Notification> list;
    
    public Notifications(JSONObject jOb) {
        this.total = (String) jOb.get("total");
        JSONArray array = (JSONArray) jOb.get("list");
        list = new ArrayList<Notifications.Notification>();
        // Every element must be a JSON object, or the cast throws ClassCastException.
        for (Object object : array) {
            Notification item = new Notification((JSONObject) object);
            list.add(item);
        }

    }
    public static class Notification {
        public String id;
        public String title;
        public String icon;
        public String action;
        public String content;
        public String to_player_id;
        public String type;
        /**
         * Kept as the raw string from the server.
         */
        public String is_read;
        public long created;
        
        
        public Notification(JSONObject jOb) {
            this.id = (String) jOb.get("id");
            this.title = (String) jOb.get("title");
            this.icon = (String) jOb.get("icon");
            this.action = (String) jOb.get("action");
            this.content = (String) jOb.get("content");
            this.to_player_id = (String) jOb.get("to_player_id");
            this.type = (String) jOb.get("type");
            this.is_read = (String) jOb.get("is_read");
            // created must be a numeric string; a missing or non-numeric value throws, which
            // aborts the whole Notifications parse.
            this.created = Long.parseLong((String) jOb.get("created"));
        }
    }



}
