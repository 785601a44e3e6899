/*
 * Static client calls to the game server: each method builds a URL from DGCInternal's server base
 * plus a path and query, fetches it through RequestExecutor, and turns the JSON reply into beans
 * such as Game, GamePKGS or OpenServerGame. Most list methods hand off to one of the parse
 * helpers, which differ only in where the array sits in the reply and which bean each element
 * becomes. Every parse helper wraps any request, parse or cast failure in UpdateFailedException.
 * Page-based calls turn a 1-based page into an offset with RECORD_PER_PAGE, while others take a
 * raw offset. Two calls, verifyAppPkg and addDownloadStatistics, go out in the background and
 * report through a Callback or not at all.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.beans.GamePKGS;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.beans.OpenServerGame;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class GameModel {

    /**
     * Page size shared by the paged requests here, used both as the limit and as the step in
     * offset arithmetic; it is not final, so changing it shifts the paging of every caller that
     * reads it. getCategoryGamesByType and getRelateGames put their limits directly in the URL
     * instead.
     */
    public static int RECORD_PER_PAGE = 20;

    /**
     * Sends every locally recorded, not-yet-verified package in one POST and returns the server's
     * GamePKGS answer; returns null without any request when LocalAppModel reports a null or empty
     * list.
     */
    public static GamePKGS verifyAllAppPkgs(Context context, String datetime) throws UpdateFailedException {
        List<GameLocal> unVerifyGames = LocalAppModel.getAllUnVerifyPkg();
        if (unVerifyGames== null || unVerifyGames.size() == 0) {
            return null;
        }

        HashMap<String, String> params = new HashMap<String, String>();
        StringBuilder qstr = new StringBuilder();

        // Joins package names with commas and no trailing separator, e.g. ["a.b", "c.d"] becomes
        // "a.b,c.d".
        for (int i = 0; i < unVerifyGames.size(); i++) {
            qstr.append(unVerifyGames.get(i).getPackageName());
            if (i < unVerifyGames.size() - 1) {
                qstr.append(",");
            }
        }

        params.put("query", qstr.toString());
        params.put("timestamp", datetime);

        String url = DGCInternal.getInstance().getHiledouServer() + "games/verify";

        // Goes through parseGamePKG, so the request is a synchronous POST and any failure surfaces
        // as UpdateFailedException.
        return parseGamePKG(url, params);

    }

    /**
     * Asynchronous single-package form of verifyAllAppPkgs: same endpoint and parameters, but the
     * raw JSON string is handed to cb unparsed, and errors arrive through cb.onFail instead of as
     * an exception.
     */
    public static void verifyAppPkg(Context context, String pkg, String datetime, final Callback cb) {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("query", pkg);
        params.put("timestamp", datetime);

        String url = DGCInternal.getInstance().getHiledouServer() + "games/verify";

        // The anonymous Callback only relays both outcomes to cb, so cb runs on whichever thread
        // RequestExecutor calls back on.
        RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_DEFAULT, new Callback() {

            @Override
            public void onSuccess(String object) {
                cb.onSuccess(object);
            }

            @Override
            public void onFail(ErrorMsg errorMsg) {
                cb.onFail(errorMsg);
            }
        });
    }

    public static List<Game> getHotGames(Context context, int page) throws UpdateFailedException {
        // Offset comes from the 1-based page: page 1 gives offset 0, page 3 gives (3 - 1) * 20 =
        // 40 with the default page size; page 0 or below gives a negative offset.
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("game?order=desc&type=1&sort=player_count")
                .append("&limit=").append(RECORD_PER_PAGE)
                .append("&offset=").append((page - 1) * RECORD_PER_PAGE)
                .toString();

        return parseGames(url, null);
    }

    /**
     * Same paging as getHotGames; only the sort key differs, release_date instead of player_count.
     */
    public static List<Game> getNewGames(Context context, int page) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("game?order=desc&type=1&sort=release_date")
                .append("&limit=").append(RECORD_PER_PAGE)
                .append("&offset=").append((page - 1) * RECORD_PER_PAGE)
                .toString();

        return parseGames(url, null);
    }

    /**
     * url arrives as a server-relative path and is replaced by the full URL with release_date
     * sorting and a page-based offset. The reply nests its array under result.list, which is why
     * parseGames2 is used rather than parseGames.
     */
    public static List<Game> getBangdanGames(Context context, String url, int page) throws UpdateFailedException {
        url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append(url).append("?order=desc&type=1&sort=release_date")
                .append("&limit=").append(RECORD_PER_PAGE)
                .append("&offset=").append((page - 1) * RECORD_PER_PAGE)
                .toString();

        return parseGames2(url, null);
    }

    /**
     * Unlike the query-string builders above, paging and the category filter go to RequestExecutor
     * as a parameter map, with field=category_id and value set to the category's id; the offset
     * follows the same (page - 1) rule.
     */
    public static List<Game> getCategoryGames(Context context, Category category, int page) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("game").toString();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("offset", new StringBuilder().append(((page - 1) * RECORD_PER_PAGE)).toString());
        params.put("limit", new StringBuilder().append(RECORD_PER_PAGE).toString());
        params.put("value", new StringBuilder().append(category.getId()).toString());
        params.put("field", "category_id");

        return parseGames(url, params);
    }

    /**
     * Takes a raw offset rather than a page, and type is placed into the URL unencoded as the sort
     * key.
     */
    public static List<Game> getCategoryGamesByType(Category category, String type, int offset) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("game?order=desc&field=category_id&limit=20&type=1&sort=").append(type)
                .append("&offset=").append(offset)
                .append("&value=").append(category.getId())
                .toString();

        return parseGames(url, null);
    }

    /**
     * Same request as the Category overload, for callers that hold only the id string.
     */
    public static List<Game> getCategoryGamesByType(String categoryID, String type, int offset) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("game?order=desc&field=category_id&limit=20&type=1&sort=").append(type)
                .append("&offset=").append(offset)
                .append("&value=").append(categoryID)
                .toString();

        return parseGames(url, null);
    }

    /**
     * Reads the array at result.keyword and returns it as Object[]; a wrong JSON shape or failed
     * cast is turned into UpdateFailedException. Offset and limit travel as path segments, e.g.
     * keywords/index/0/10.
     */
    public static Object[] getSearchKeyWords(int offset, int limit) throws UpdateFailedException {
        String json = RequestExecutor.makeSyncRequestGet(
                new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                        .append("keywords/index/").append(offset).append("/").append(limit).toString(),
                null, RequestExecutor.FLAG_DEFAULT);

        JSONArray keyword = null;
        try {
            Map jsonMap = (Map) JSONValue.parse(json);
            Map resultMap = (Map) jsonMap.get("result");
            keyword = (JSONArray) resultMap.get("keyword");

        } catch (Exception e) {
            throw new UpdateFailedException();
        }

        return keyword.toArray();
    }

    /**
     * Fetches one game from games/view/ plus the id and a trailing /0, e.g. games/view/1234/0,
     * through the one-argument Game constructor; any failure is rethrown as UpdateFailedException
     * with the original exception as cause.
     */
    public static Game getGame(Context context, long gameId) throws UpdateFailedException {
        Game game = null;
        try {
            String rawJson =
                    RequestExecutor.makeSyncRequestGet(new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                            .append("games/view/").append(gameId).append("/0").toString(),
                            null, RequestExecutor.FLAG_DEFAULT);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONObject jobj = (JSONObject) response.get("result");

            game = new Game(jobj);
        } catch (Exception e) {
            throw new UpdateFailedException(e);
        }
        return game;
    }

    public static Game getGameProfile(Context context, long gameId) throws UpdateFailedException {
        Game game = null;
        try {
            String rawJson =
                    RequestExecutor.makeSyncRequestGet(new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                            .append("games/view/").append(gameId).append("/1").toString(),
                            null, RequestExecutor.FLAG_DEFAULT);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONObject jobj = (JSONObject) response.get("result");

            // The profile variant asks for the /1 form, builds the Game with the two-argument
            // constructor and then sets the id from gameId itself, e.g. 1234 becomes "1234", so
            // the returned game carries the requested id.
            game = new Game(jobj, true);
            game.setId(new StringBuilder().append(gameId).toString());
        } catch (Exception e) {
            throw new UpdateFailedException(e);
        }
        return game;
    }

    /**
     * Games played by the given player; player_id and the page-derived offset and limit travel as
     * request parameters.
     */
    public static List<Game> getTaPlayedGames(Context context, String playerId, int page) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("game/played").toString();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("player_id", playerId);
        params.put("offset", new StringBuilder().append(((page - 1) * RECORD_PER_PAGE)).toString());
        params.put("limit", new StringBuilder().append(RECORD_PER_PAGE).toString());

        return parseGames(url, params);
    }

    /**
     * Follow paths end in a /1 segment after offset and limit, and replies wrap each game under a
     * Game key, hence parseFollowGames; getFollowGamesAll builds exactly the same URL.
     */
    public static List<Game> getFollowGamesProfile(Context context, String playerId, int offset, int limit) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("follows/index/").append(playerId).append("/").append(offset).append("/").append(limit).append("/1")
                .toString();

        return parseFollowGames(url);
    }

    public static List<Game> getFollowGamesAll(Context context, String playerId, int offset, int limit) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("follows/index/").append(playerId).append("/").append(offset).append("/").append(limit).append("/1")
                .toString();

        return parseFollowGames(url);
    }

    /**
     * Path form Gamesets/getGames/id/offset/limit/1 with a raw offset: gameset id 5 and offset 40
     * give Gamesets/getGames/5/40/20/1.
     */
    public static List<Game> getGameSetGames(Context context, GameSet gameset, int offset) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("Gamesets/getGames/").append(gameset.getId()).append("/").append(offset).append("/").append(RECORD_PER_PAGE).append("/1")
                .toString();

        return parseGames(url, null);
    }

    /**
     * path is a server-relative endpoint chosen by the caller; offset, page size and a trailing 1
     * are appended as segments, e.g. path "rec" with offset 0 gives rec/0/20/1.
     */
    public static List<Game> getRecommendGames(Context context, String path, int offset) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append(path).append("/").append(offset).append("/").append(RECORD_PER_PAGE).append("/1")
                .toString();

        return parseGames(url, null);
    }

    /**
     * Name search through the parameters field=name, value=strSearch and type=1; the offset here
     * is page * RECORD_PER_PAGE, so page 0 gives 0 and page 2 gives 40.
     */
    public static List<Game> searchGames(Context context, String strSearch, int page) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("game").toString();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("field", "name");
        params.put("value", strSearch);
        params.put("offset", new StringBuilder().append((RECORD_PER_PAGE * page)).toString());
        params.put("limit", new StringBuilder().append(RECORD_PER_PAGE).toString());
        params.put("type", "1");

        return parseGames(url, params);
    }

    /**
     * Shared parser for replies whose result is a JSON array of game objects: each element becomes
     * a Game in reply order, an empty array gives an empty list, and any failure (request, parse,
     * missing result, non-object element) becomes UpdateFailedException without a cause. The
     * request is always a GET flagged FLAG_NEED_OAUTH.
     */
    public static List<Game> parseGames(String url, HashMap<String, String> params) throws UpdateFailedException {
        List<Game> games = new LinkedList<Game>();

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, params, RequestExecutor.FLAG_NEED_OAUTH);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONArray arrayJson = (JSONArray) response.get("result");
            // The cast to List<JSONObject> is unchecked, so the element type is only enforced as
            // each jobj is assigned; a non-object element throws ClassCastException here and is
            // caught below.
            for (JSONObject jobj : (List<JSONObject>) arrayJson) {
                Game game = new Game(jobj);
                games.add(game);
            }
        } catch (Exception e) {
            throw new UpdateFailedException();
        }

        return games;
    }

    /**
     * Same as parseGames except that the array sits one level deeper, at result.list.
     */
    public static List<Game> parseGames2(String url, HashMap<String, String> params) throws UpdateFailedException {
        List<Game> games = new LinkedList<Game>();

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, params, RequestExecutor.FLAG_NEED_OAUTH);

            Map response = (Map) JSONValue.parse(rawJson);
            Map response2 = (Map) response.get("result");
            JSONArray arrayJson = (JSONArray) response2.get("list");
            for (JSONObject jobj : (List<JSONObject>) arrayJson) {
                Game game = new Game(jobj);
                games.add(game);
            }
        } catch (Exception e) {
            throw new UpdateFailedException();
        }

        return games;
    }

    /**
     * Unlike the GET parsers, this sends a synchronous POST with FLAG_DEFAULT after trimming the
     * URL; the result object becomes a single GamePKGS.
     */
    public static GamePKGS parseGamePKG(String url, HashMap<String, String> param) throws UpdateFailedException {

        try {
            String rawJson = RequestExecutor.makeSyncRequestPost(url.trim(), param, RequestExecutor.FLAG_DEFAULT);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONObject jObject = (JSONObject) response.get("result");
            GamePKGS gamePKGS = new GamePKGS(jObject);

            return gamePKGS;

        } catch (Exception e) {
            throw new UpdateFailedException();
        }

    }

    /**
     * Follow replies wrap each game: every array element is an object whose Game key holds the
     * game data, and only that inner object is passed to Game.
     */
    public static List<Game> parseFollowGames(String url) throws UpdateFailedException {
        List<Game> games = new LinkedList<Game>();

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONArray arrayJson = (JSONArray) response.get("result");

            for (JSONObject jobj : (List<JSONObject>) arrayJson) {
                Game game = new Game((JSONObject) jobj.get("Game"));
                games.add(game);
            }
        } catch (Exception e) {
            throw new UpdateFailedException();
        }

        return games;
    }

    /**
     * Reads result.list into OpenServerGame items, with the same GET, OAuth flag and failure
     * handling as parseGames.
     */
    public static List<OpenServerGame> parseOpenServerGames(String url) throws UpdateFailedException {
        List<OpenServerGame> games = new LinkedList<OpenServerGame>();

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);

            Map response = (Map) JSONValue.parse(rawJson);

            JSONObject result = (JSONObject) response.get("result");

            JSONArray arrayJson = (JSONArray) result.get("list");

            for (JSONObject jobj : (List<JSONObject>) arrayJson) {
                OpenServerGame game = new OpenServerGame(jobj);
                games.add(game);
            }
        } catch (Exception e) {
            throw new UpdateFailedException();
        }

        return games;
    }

    /**
     * Reports a download in the background with a null callback, so the caller learns nothing of
     * success or failure. The player_id pair is added only when DGCInternal has a current player:
     * id "42" with uid 7 gives games/download?id=42&player_id=7, without a player just
     * games/download?id=42.
     */
    public static void addDownloadStatistics(String id) {
        Player player = DGCInternal.getInstance().getCurrentPlayer();
        String playerId = "";
        if (player != null) {
            playerId = "&player_id=" + player.uid;
        }
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("games/download?id=").append(id).append(playerId).toString();
        RequestExecutor.makeRequestInBackgroundGet(url, null, RequestExecutor.FLAG_DEFAULT, null);
    }

    /**
     * Related games use a fixed window of 12 from offset 0, independent of RECORD_PER_PAGE.
     */
    public static List<Game> getRelateGames(String gid) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("games/relate?").append("id=").append(gid).append("&limit=12&offset=0")
                .toString();

        return parseGames(url, null);
    }

    /**
     * Takes a raw offset, with RECORD_PER_PAGE as the limit.
     */
    public static List<Game> getNetGames(int offset) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("games/net_game?limit=").append(RECORD_PER_PAGE).append("&offset=").append(offset)
                .toString();

        return parseGames(url, null);
    }

    /**
     * Splits one reply into two lists, result.net then result.local, each parsed in its own try so
     * a failure in one does not stop the other. Failures are only printed, so the outer list may
     * hold two, one or no lists; when the net part fails, the local list lands at index 0, so
     * callers cannot rely on position alone.
     */
    public static List<List<Game>> getSearchHotGamesList() {

        List<List<Game>> gamesList = new ArrayList<List<Game>>();

        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("hot_list/games")
                .toString();

        // net game
        List<Game> templist = new ArrayList<Game>();
        // The request is made once, outside both try blocks, and its reply is parsed twice, once
        // per section.
        String rawJson = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);

        try {
            Map response = (Map) JSONValue.parse(rawJson);
            JSONArray arrayJsonNet = (JSONArray) ((Map) response.get("result")).get("net");
            for (JSONObject jobj : (List<JSONObject>) arrayJsonNet) {
                Game game = new Game(jobj);
                templist.add(game);
            }
            // Added only after every element parsed, so a section that fails part-way is dropped
            // entirely rather than returned short.
            gamesList.add(templist);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // local game
        try {
            Map response = (Map) JSONValue.parse(rawJson);
            JSONArray arrayJsonLocal = (JSONArray) ((Map) response.get("result")).get("local");
            List<Game> templist1 = new ArrayList<Game>();

            for (JSONObject jobj : (List<JSONObject>) arrayJsonLocal) {
                Game game = new Game(jobj);
                templist1.add(game);
            }
            gamesList.add(templist1);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return gamesList;
    }

    /**
     * Returns suggestion words for a typed prefix; errors are printed and the words collected so
     * far are returned, an empty list if the request or parse fails before the loop.
     */
    public static List<String> getGuessWords(String prefixstr) {

        List<String> list = new ArrayList<String>();
        String tempPreStr = "";
        try {
            // The prefix is URL-encoded as UTF-8 because it is placed straight into the query
            // string, e.g. "a b" becomes "a+b".
            tempPreStr = URLEncoder.encode(prefixstr, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String s = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("games/guess_words?word=").append(tempPreStr)
                .toString();

        try {
            String rawJson = RequestExecutor.makeSyncRequestGet(s, null, RequestExecutor.FLAG_NEED_OAUTH);

            Map response = (Map) JSONValue.parse(rawJson);
            JSONArray arrayJson = (JSONArray) response.get("result");
            // Each element is kept as its toString form, so numbers or nested values in the array
            // come back as text.
            for (Object jobj : arrayJson) {
                list.add(jobj.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return list;
    }

    /**
     * Playing and promoted games are single parseGames calls with no paging.
     */
    public static List<Game> getPlayingGames() throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("games/playing?type=1").toString();
        return parseGames(url, null);
    }

    public static List<Game> getNoSearchResultGames() throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer()).append("games/promote").toString();
        return parseGames(url, null);
    }

    /**
     * Takes a raw offset with RECORD_PER_PAGE as the limit; the reply's result.list becomes
     * OpenServerGame items through parseOpenServerGames.
     */
    public static List<OpenServerGame> getOpenServerGames(int offset) throws UpdateFailedException {
        String url = new StringBuilder().append(DGCInternal.getInstance().getHiledouServer())
                .append("news/service?offset=").append(offset).append("&limit=").append(RECORD_PER_PAGE).append("&t=")
                .toString();

        return parseOpenServerGames(url);
    }
}
