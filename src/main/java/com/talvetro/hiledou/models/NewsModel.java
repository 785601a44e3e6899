/*
 * Fetches news entries from the server given by DGCInternal.getUUCCUrl() and turns each JSON
 * object into a NewsEntry. Each method sends a GET through RequestExecutor.makeSyncRequestGet,
 * waits for the response string, parses it with json-simple and turns any exception into an
 * UpdateFailedException, so callers handle one checked exception. The single-game list calls read
 * an array under "content". The single-entry call reads one object under "content". The multi-game
 * call reads a bare top-level array and tags each entry with a matching Game.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.NewsEntry;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NewsModel {

    public static int PAGE_LIMIT = 10;

    // 读取所有的新闻数据
    // 首先还是应该读取到json数据，然后再通过json数据的判断对字段进行赋值

    public static ArrayList<NewsEntry> getAllNews(Context context, Game game) throws UpdateFailedException {

        ArrayList<NewsEntry> result = new ArrayList<NewsEntry>();

        String url = DGCInternal.getUUCCUrl() + "getJsonArcByIdX.php";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", game.getId());
        // Only this value differs from getAllNewsDetail, which sends mode 0 to the same endpoint
        // with the same gid and parses the reply the same way.
        params.put("mode", "1");
        JSONArray jsonSearch;

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, params, RequestExecutor.FLAG_DEFAULT);
            // A body that does not parse to a JSONObject makes the cast or the get call throw,
            // which the catch reports as a failed update.
            JSONObject jobj = (JSONObject) JSONValue.parse(rawJson);
            jsonSearch = (JSONArray) jobj.get("content");

            // A missing "content" leaves jsonSearch null and size() throws, so an absent list is a
            // failure; an empty array yields an empty list.
            for (int i = 0; i < jsonSearch.size(); i++) {
                NewsEntry newsEntry = new NewsEntry((JSONObject) jsonSearch.get(i));
                result.add(newsEntry);
            }

        } catch (Exception e) {
            // The caught exception is not attached, so callers learn only that the update failed.
            throw new UpdateFailedException();
        }

        return result;
    }

    public static ArrayList<NewsEntry> getAllNewsDetail(Context context, Game game) throws UpdateFailedException {
        ArrayList<NewsEntry> result = new ArrayList<NewsEntry>();

        String url = DGCInternal.getUUCCUrl() + "getJsonArcByIdX.php";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", game.getId());
        params.put("mode", "0");
        JSONArray jsonSearch;

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, params, RequestExecutor.FLAG_DEFAULT);
            JSONObject jobj = (JSONObject) JSONValue.parse(rawJson);
            // content 字段是一个数组
            jsonSearch = (JSONArray) jobj.get("content");

            for (int i = 0; i < jsonSearch.size(); i++) {
                NewsEntry newsEntry = new NewsEntry((JSONObject) jsonSearch.get(i));
                result.add(newsEntry);
            }
        } catch (Exception e) {
            throw new UpdateFailedException();
        }
        return result;
    }

    public static NewsEntry getSingleNew(Context context, String aid) throws UpdateFailedException {
        String url = DGCInternal.getUUCCUrl() + "getJsonOneArcById.php";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("aid", aid);
        params.put("mode", "0");

        JSONObject jsonData;
        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, params, RequestExecutor.FLAG_DEFAULT);
            JSONObject jobj = (JSONObject) JSONValue.parse(rawJson);
            // Here "content" is a single object; when it is absent, null is passed to the
            // NewsEntry constructor.
            jsonData = (JSONObject) jobj.get("content");
            NewsEntry result = new NewsEntry(jsonData);
            return result;
        } catch (Exception e) {
            throw new UpdateFailedException();
        }
    }

    public static ArrayList<NewsEntry> getMultipleNews(Context context, Game[] games, int page, int limit) throws UpdateFailedException {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null before iterating.
        if (games == null || games.length == 0) {
            return null;
        }

        JSONArray jsonSearch;
        ArrayList<NewsEntry> result = new ArrayList<NewsEntry>();

        String[] gameIds = new String[games.length];
        for (int i = 0; i < games.length; i++) {
            gameIds[i] = games[i].getId();
        }
        // Ids are joined with commas and URL-encoded, e.g. ids 12 and 34 become "12,34" and then
        // "12%2C34" before going into gid.
        String gameName = StringUtil.join(gameIds, ",");
        gameName = URLEncoder.encode(gameName);

        String url = DGCInternal.getUUCCUrl() + "getMJsonArcByIdX.php";
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("gid", gameName);
        params.put("mode", "1");
        // page and limit are sent as decimal strings with no range check.
        params.put("page", page + "");
        params.put("limit", limit + "");

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, params, RequestExecutor.FLAG_DEFAULT);
            // 此处返回的json数据本身就是一个数组[]
            jsonSearch = (JSONArray) JSONValue.parse(rawJson);

            for (int i = 0; i < jsonSearch.size(); i++) {
                NewsEntry newsEntry = new NewsEntry((JSONObject) jsonSearch.get(i));
                // Each entry gets the first game, in array order, whose name occurs in its title
                // or keyword, e.g. with games "A" then "AB", a title containing "AB" is tagged
                // "A". Entries that match no game are added without setGame being called.
                for (Game game : games) {
                    if (newsEntry.getTitle().contains(game.getName()) || newsEntry.getGKeyword().contains(game.getName())) {
                        newsEntry.setGame(game);
                        break;
                    }
                }
                result.add(newsEntry);
            }

        } catch (Exception e) {
            throw new UpdateFailedException();
        }
        return result;
    }

}
