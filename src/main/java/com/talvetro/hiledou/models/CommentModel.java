/*
 * Posts, lists and deletes comments across two backends: postComment sends a reply to the BBS
 * forum, while the other methods call the Hiledou server's game and game-set comment endpoints.
 * Writes run in the background and forward the raw response or error to an optional callback. List
 * reads run synchronously, map each JSON entry to a Comment or MyComment and, on any failure,
 * throw UpdateFailedException without the cause.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.Comment;
import com.talvetro.hiledou.beans.MyComment;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

@SuppressWarnings("unchecked")
public class CommentModel {

	public static void postComment(JSONObject jObject, String content, final Callback cb) {
		HashMap<String, String> data = new HashMap<>();
		// fid and tid are read from jObject and cast to String; a non-string value throws
		// ClassCastException, and an absent one puts "null" into the URL.
		String url = DGCInternal.getBBSUrl() + "forum.php?mod=post&action=reply&proto=9&replysubmit=yes&handlekey=fastpost&inajax=1&fromwhere=1&infloat=yes&fid="
				+ (String)jObject.get("fid")
				+ "&tid=" + (String)jObject.get("tid");
		if (jObject != null) {
			// The formhash from the same object is sent with the message as form data.
			data.put("formhash", (String)jObject.get("formhash"));
			Console.poke((String)jObject.get("formhash"));
			data.put("message", content);
			data.put("replysubmit", "yes");
		}
		// The request flags depend on whether DGCInternal has a current player: 1 with one, 16
		// without.
		int cache = 16;
		if (DGCInternal.getInstance().getCurrentPlayer() != null) {
			cache = 1;
		}
		RequestExecutor.makeRequestInBackgroundPost(url, data, cache, new Callback() {

			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}

			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}
		});
	}

	public static void addComment(String from,String playerId, String gameId, String content, final Callback cb) throws UpdateFailedException{
		String url = "";
		// from selects the endpoint and must be non-null, since equals is called on it.
		if (from.equals("GAME")) {
			url = DGCInternal.getInstance().getHiledouServer()
					+ "game_comments/add";
		} else if (from.equals("GAMESET")) {
			url = DGCInternal.getInstance().getHiledouServer()
					+ "gamesets/comment";
		}
		HashMap<String, String> params = new HashMap<>();
		params.put("id", gameId);
		params.put("player_id", playerId);
		params.put("comment", content);
		// Unlike postComment, this always uses the OAuth flag.
		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback(){

			@Override
			public void onSuccess(String object) {
				if (cb != null) {
					cb.onSuccess(object);
				}
			}

			@Override
			public void onFail(ErrorMsg error) {
				if (cb != null) {
					cb.onFail(error);
				}
			}});
	}

	public static List<Comment> getComments(String id,int offset,int limit) throws UpdateFailedException{
		List<Comment> comments = new LinkedList<Comment>();
		String s = DGCInternal.getInstance().getHiledouServer()
				+  "game_comments?id=" + id + "&offset=" + offset*limit + "&limit=" + limit;
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(s, null, RequestExecutor.FLAG_NEED_OAUTH);
			JSONArray arrayJson = (JSONArray) ((JSONObject) JSONValue.parse(rawJson)).get("result");
			// The total sits beside result at the top level and is copied to every comment as
			// text, so 37 becomes "37"; if it is absent, the text becomes "null".
			Long totalCount = (Long)((JSONObject) JSONValue.parse(rawJson)).get("total");
			Iterator<JSONObject> iter = arrayJson.iterator();
			Comment comment = null;
			while(iter.hasNext()) {
				comment = new Comment(iter.next());
				comment.total = totalCount + "";
				comments.add(comment);
			}
		}catch (Exception e) {
			throw new UpdateFailedException();
		}
		return comments;
	}

	public static List<Comment> getGameSetComments(String id,int offset,int limit) throws UpdateFailedException {
		List<Comment> comments = new LinkedList<>();
		String s = DGCInternal.getInstance().getHiledouServer()
				+  "gamesets/comment" + "?id=" + id + "&offset=" + offset*limit + "&limit=" + limit;
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(s, null, RequestExecutor.FLAG_NEED_OAUTH);
			// Game-set comments nest the list and total inside the result object, unlike game
			// comments, where both sit at the top level.
			JSONObject jsonResult = (JSONObject) ((JSONObject) JSONValue.parse(rawJson)).get("result");
			JSONArray arrayJson = (JSONArray) jsonResult.get("list");
			Long totalCount = (Long)jsonResult.get("total");
			Iterator<JSONObject> iter = arrayJson.iterator();
			Comment comment = null;
			while(iter.hasNext()) {
				comment = new Comment(iter.next());
				comment.total = totalCount + "";
				comments.add(comment);
			}
		} catch (Exception e) {
			throw new UpdateFailedException();
		}
		return comments;
	}

	public static List<MyComment> getMyComments(String uid,int offset,int limit) throws UpdateFailedException{
		List<MyComment> comments = new LinkedList<MyComment>();
		String s =  DGCInternal.getInstance().getHiledouServer()
				+ "game_comments/player_comment?player_id="+uid + "&offset=" + offset*limit + "&limit=" + limit;
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(s, null, RequestExecutor.FLAG_NEED_OAUTH);
			// A player's own comments carry no total, and each entry becomes a MyComment.
			JSONArray arrayJson = (JSONArray) ((JSONObject) JSONValue.parse(rawJson)).get("result");
			Iterator<JSONObject> iter = arrayJson.iterator();
			MyComment comment = null;
			while(iter.hasNext()) {
				comment = new MyComment(iter.next());
				comments.add(comment);
			}
			
		}catch (Exception e) {
			throw new UpdateFailedException();
		}
		return comments;
	}
	
	public static void deleteComment(String id,final Callback cb){
		String url = DGCInternal.getInstance().getHiledouServer()
				+ "game_comments/player_delete_comment";
		HashMap<String, String> params = new HashMap<>();
		// A null id sends the request without an id parameter.
		if(id != null){
			params.put("id", id);
		}
		// The caller's callback goes directly to the executor rather than through a wrapper.
		RequestExecutor.makeRequestInBackgroundGet(true, url, params,RequestExecutor.FLAG_NEED_OAUTH, cb);
	}
}
