/*
 * Follows, unfollows and checks a game on the server by building an authenticated GET URL from the
 * configured server base, a follows/ action and the game id. add and remove share doAccess, which
 * reports success when the JSON error_code is 0. check instead reads a result field and returns
 * true only when it equals 1. Any failure in the request or in parsing is rethrown as
 * UpdateFailedException.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/** 游戏收藏 */
public class FollowModel {

	public static boolean add(Context context, String uid, Game game)
			throws UpdateFailedException {
		// No separator is inserted, so for id 42 the URL is the server base followed directly by
		// "follows/add/42", and the base must supply any trailing slash.
		StringBuilder serviceUrl = new StringBuilder();
		serviceUrl.append(DGCInternal.getInstance().getHiledouServer());
		serviceUrl.append("follows/add/");
		serviceUrl.append(game.getId());
		return doAccess(serviceUrl.toString());
	}

	public static boolean remove(Context context, String uid, Game game)
			throws UpdateFailedException {
		StringBuilder serviceUrl = new StringBuilder();
		serviceUrl.append(DGCInternal.getInstance().getHiledouServer());
		serviceUrl.append("follows/remove/");
		serviceUrl.append(game.getId());
		return doAccess(serviceUrl.toString());
	}

	public static boolean check(Context context, String uid, Game game)
			throws UpdateFailedException {
		StringBuilder serviceUrl = new StringBuilder();
		serviceUrl.append(DGCInternal.getInstance().getHiledouServer());
		serviceUrl.append("follows/check/");
		serviceUrl.append(game.getId());
		try {
			String response = RequestExecutor.makeSyncRequestGet(
					serviceUrl.toString(), null, RequestExecutor.FLAG_NEED_OAUTH);
			JSONObject obj = (JSONObject) JSONValue.parse(response);
			Object resultObj = obj.get("result");
			// Parsing the field's string form means both a JSON number 1 and a string "1" yield
			// true; a missing field throws and is wrapped.
			int result = Integer.parseInt(resultObj.toString());
			return result == 1;
		} catch (Exception e) {
			throw new UpdateFailedException(e);
		}
	}

	private static boolean doAccess(String serviceUrl)
			throws UpdateFailedException {
		try {
			String response = RequestExecutor.makeSyncRequestGet(serviceUrl,
					null, RequestExecutor.FLAG_NEED_OAUTH);
			JSONObject obj = (JSONObject) JSONValue.parse(response);
			// The cast relies on json-simple returning integers as Long; a missing error_code or a
			// value of another type throws and becomes UpdateFailedException.
			long errno = (Long) obj.get("error_code");
			return (errno == 0);
		} catch (Exception e) {
			throw new UpdateFailedException(e);
		}
	}
}
