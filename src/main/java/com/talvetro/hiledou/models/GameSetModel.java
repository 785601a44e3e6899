/*
 * Loads game sets from the server: getAllGameSets reads the result array of gameset?type=1 into
 * GameSet beans, and getGameSet reads one result object from gamesets/view plus the id. Both use a
 * synchronous GET with FLAG_DEFAULT and wrap any failure, including building the URL, in
 * UpdateFailedException with the cause attached.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GameSetModel {

    public static List<GameSet> getAllGameSets(Context context) throws UpdateFailedException {
        List<GameSet> gamesets = new LinkedList<GameSet>();

        try {
            String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("gameset?type=1").toString();

            String rawJson = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONArray arrayJson = (JSONArray) response.get("result");
            // Elements are converted in reply order; an empty array gives an empty list, and a
            // non-object element fails the cast and aborts the whole call.
            for (JSONObject jobj : (List<JSONObject>) arrayJson) {
                GameSet gameset = new GameSet(jobj);
                gamesets.add(gameset);
            }
        } catch (Exception e) {
            throw new UpdateFailedException(e);
        }

        return gamesets;
    }

    public static GameSet getGameSet(Context context, long gamesetId) throws UpdateFailedException {
        GameSet gameset = null;

        try {

            // The id is appended as a path segment, e.g. 7 gives gamesets/view/7.
            String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("gamesets/view/").append(gamesetId).toString();

            String rawJson =
                    RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONObject jobj = (JSONObject) response.get("result");

            gameset = new GameSet(jobj);
        } catch (Exception e) {
            throw new UpdateFailedException(e);
        }
        return gameset;
    }
}
