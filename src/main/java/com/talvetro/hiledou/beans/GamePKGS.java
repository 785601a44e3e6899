/*
 * Parses a server JSON object into a timestamp and three lists of package entries: games, no_games
 * and black_list. Each array element becomes a GamePKG whose bundle_id is the element's toString,
 * so plain string elements keep their value while object elements would become their JSON text.
 */
package com.talvetro.hiledou.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GamePKGS {
    public long timestamp;
    public List<GamePKG> games;
    public List<GamePKG> no_games;
    public List<GamePKG> black_list;
    
    public GamePKGS(JSONObject jOb) {

        // The toString call followed by parseLong accepts the timestamp as either a number or a
        // string, but a missing key throws.
        this.timestamp = Long.parseLong(jOb.get("timestamp").toString());

        games = new ArrayList<GamePKG>();
        no_games= new ArrayList<GamePKG>();
        black_list = new ArrayList<GamePKG>();
        
        // All three arrays must be present; a missing key makes the loop throw
        // NullPointerException.
        JSONArray gameObjs = (JSONArray) jOb.get("games");
        for (Object game : gameObjs) {
            GamePKG gg = new GamePKG(game.toString());
            games.add(gg);
        }
        
        JSONArray nogameObjs = (JSONArray) jOb.get("no_games");
        for (Object game : nogameObjs) {
            GamePKG gg = new GamePKG(game.toString());
            no_games.add(gg);
        }
        
        JSONArray blkGObjs = (JSONArray) jOb.get("black_list");
        for (Object game : blkGObjs) {
            GamePKG gg = new GamePKG(game.toString());
            black_list.add(gg);
        }

    }
    
    public static class GamePKG{
        public String bundle_id;
        public GamePKG() {

        }
        public GamePKG(String id) {
            this.bundle_id = id;
        }

        /**
         * Reads bundle_id from an entry shaped as an object.
         */
        public GamePKG(JSONObject joa) {
                this.bundle_id = (String) joa.get("bundle_id");
            
        }
    }

}
