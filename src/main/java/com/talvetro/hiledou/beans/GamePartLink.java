/*
 * Holds the game id and forum id read from the gameid and forumid string fields of a JSON object.
 */
package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

public class GamePartLink {
    public String gameId;
    public String forumId;
    
    
    public GamePartLink(JSONObject jObject) {
        this.gameId = (String) jObject.get("gameid");
        this.forumId = (String) jObject.get("forumid");

    }

}
