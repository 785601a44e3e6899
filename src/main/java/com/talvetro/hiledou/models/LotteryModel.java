/*
 * Reads the paged list of lottery games and grants a device a lottery chance on the hiledou
 * server. The game list comes from a synchronous OAuth GET whose result array becomes Game
 * objects. The chance request is an asynchronous POST whose outcome goes only to the caller's
 * callback.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LotteryModel {

	private static final String SUFFIX_URL_LOTTERY_GAME = "lottery/games";
	private static final String SUFFIX_URL_LOTTERY_CHANCE = "lottery/chance";
	/**
	 * Page size. Page n asks for offset (n-1)*20, so page 2 gives offset 20.
	 */
	private static int RECORD_PER_PAGE = 20;

	/**
	 * 获得当前游戏
	 * 
	 * @param page
	 * @throws UpdateFailedException
	 */
	public static List<Game> getLotteryGame(int page)
			throws UpdateFailedException {
		String url = DGCInternal.getInstance().getHiledouServer()
				+ SUFFIX_URL_LOTTERY_GAME + "?limit=" + RECORD_PER_PAGE + "&offset="
				+ (page - 1) * RECORD_PER_PAGE;
		// Prints the request URL for debugging, skipped only when DGCInternal.ENVIRONMENT is 2.
		if(DGCInternal.ENVIRONMENT != 2)
		System.out.println("getLotteryGame---request url = " + url);

		return parseGames(url, null);
	}

	/**
	 * Sends with FLAG_NEED_OAUTH alone. Any exception during the request or parsing becomes
	 * UpdateFailedException without its cause.
	 */
	private static List<Game> parseGames(String url,
			HashMap<String, String> params) throws UpdateFailedException {
		List<Game> games = new LinkedList<Game>();
		JSONObject jobj = null;
		JSONArray arrayJson = null;
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(url, params,
					RequestExecutor.FLAG_NEED_OAUTH);
			JSONObject jret = (JSONObject) JSONValue.parse(rawJson);
			arrayJson = (JSONArray) jret.get("result");
			for (Object obj : arrayJson) {
				jobj = (JSONObject) obj;
				Game game = new Game(jobj);
				games.add(game);
			}
		} catch (Exception e) {
			throw new UpdateFailedException();
		}
		return games;
	}

	/**
	 * 设置设备使之有抽奖机会
	 * 
	 * @param udid
	 */
	public static void setLotteryChance(String udid, Callback callback) {
		if(DGCInternal.ENVIRONMENT != 2)
		System.out.println("setLotteryChance---uuid = " + udid);
		
		String url = DGCInternal.getInstance().getHiledouServer()
				+ SUFFIX_URL_LOTTERY_CHANCE;
		
		HashMap<String, String> params = new HashMap<String, String>();
		// The device id travels as the udid form field, and the reply is delivered only through
		// callback.
		params.put("udid", udid);
		RequestExecutor.makeRequestInBackgroundPost(url, params,
				RequestExecutor.FLAG_DEFAULT, callback);
	}
}
