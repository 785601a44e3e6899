/*
 * Fetches recommended games, coverflow clips and brick tiles from the hiledou server and turns the
 * JSON replies into bean lists. Each URL is DGCInternal's server base plus a path, and each
 * request is a GET run through getRawJson. Game replies are unwrapped along result, then a type
 * key, then list; the type key picks the ledou or zaiyan block. Parse and shape failures come back
 * as UpdateFailedException.
 */
package com.talvetro.hiledou.models;

import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.beans.BrickGroup;
import com.talvetro.hiledou.beans.CoverflowClip;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Console;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class IntelligentRecmdModel {
	/**
	 * Page size for the paged getters. It is not final, so changing it shifts both the limit and
	 * the offset of later page requests.
	 */
	public static int RECORD_PER_PAGE = 20;
	/**
	 * Limit for the unpaged getters, which send only a limit and no offset.
	 */
	public static final int MAX_IR_GAME_NUMS = 20;
	private static final String SUFFIX_URL_RECOMD_ZAIYAN = "index/main?source=zaiyan&type=1";
	private static final String SUFFIX_URL_RECOMD_LEDOU = "index/main?source=talvetro&type=1";
	
	/**
	 * Keys under result that select the block holding the game list. They are passed to the
	 * parsers as whatType.
	 */
	private static final String TYPE_LEDOU = "recommends"; 
	private static final String TYPE_ZAIYAN = "zaiyan";
	
	/**
	 * 取得正式推荐游戏
	 * @throws UpdateFailedException
	 */
	public static List<Game> getLedouIRGames() throws UpdateFailedException {
		String url = DGCInternal.getInstance().getHiledouServer()
				+ SUFFIX_URL_RECOMD_LEDOU + "&limit=" + MAX_IR_GAME_NUMS;
		String rawJson = getRawJson(url);
		return parseGamesByJson(rawJson, TYPE_LEDOU);
	}

	/**
	 * 取得预推荐游戏
	 * 
	 * @throws UpdateFailedException
	 */
	public static List<Game> getZaiyanIRGames() throws UpdateFailedException {
		String url = DGCInternal.getInstance().getHiledouServer()
				+ SUFFIX_URL_RECOMD_ZAIYAN + "&limit=" + MAX_IR_GAME_NUMS;
		String rawJson = getRawJson(url);
		return parseGamesByJson(rawJson, TYPE_ZAIYAN);
	}
	
	/**
	 * 根据页码获得对应的游戏
	 * 
	 * @param page
	 * @throws UpdateFailedException 
	 */
	public static List<Game> getZaiyanIRGames(int page) throws UpdateFailedException {
		// Pages are 1-based. Page 3 with 20 per page gives limit=20&offset=40, and page 1 gives
		// offset 0.
		String url = DGCInternal.getInstance().getHiledouServer()
				+ SUFFIX_URL_RECOMD_ZAIYAN + "&limit=" + RECORD_PER_PAGE + "&offset="
				+ (page - 1) * RECORD_PER_PAGE;
		return parseGamesByUrl(url, TYPE_ZAIYAN);
	}
	
	/**
	 * 根据页码获得对应的游戏
	 * 
	 * @param page
	 * @throws UpdateFailedException 
	 */
	public static List<Game> getLedouIRGames(int page) throws UpdateFailedException {
		String url = DGCInternal.getInstance().getHiledouServer()
				+ SUFFIX_URL_RECOMD_LEDOU + "&limit=" + RECORD_PER_PAGE + "&offset="
				+ (page - 1) * RECORD_PER_PAGE;
		return parseGamesByUrl(url, TYPE_LEDOU);
	}

	/**
	 * Synchronous GET with no extra parameters and default flags. The reply text is handed back
	 * unparsed.
	 */
	private static final String getRawJson(String url) {
		String rawJson = RequestExecutor.makeSyncRequestGet(url, null,
				RequestExecutor.FLAG_DEFAULT);
		return rawJson;
	}

	/**
	 * Expects a top-level object whose result is an array. Each element becomes a CoverflowClip,
	 * and the list is sorted by CoverflowClip's own ordering before it is returned. Any failure,
	 * including a missing result, is rethrown with its cause attached.
	 */
	public static List<CoverflowClip> getAllClips() throws UpdateFailedException {
		Console.poke();
		JSONObject jobj = null;
		JSONArray arrayJson = null;
		List<CoverflowClip> clips = new ArrayList<CoverflowClip>();
		try {
			String url = DGCInternal.getInstance().getHiledouServer()
					+ "coverflows/push_game";
			String rawJson = getRawJson(url);
			JSONObject allResponse = (JSONObject) JSONValue.parse(rawJson);
			arrayJson = (JSONArray) allResponse.get("result");
			for (Object obj : arrayJson) {
				jobj = (JSONObject) obj;
				CoverflowClip clip = new CoverflowClip(jobj);
				clips.add(clip);
			}
		} catch (Exception e) {
			throw new UpdateFailedException(e);
		}
		Collections.sort(clips);
		return clips;
	}

	/**
	 * Groups bricks into rows for layout. newline says whether the next brick starts a fresh
	 * group: a brick with colspan above 1 always ends its group, while single-width bricks toggle
	 * the flag, so they pair up. Colspans 1,1,2,1 give the groups [1,1], [2], [1].
	 */
	public static List<BrickGroup> getAllBricks() throws UpdateFailedException {
		BrickGroup brickGroup;
		boolean newline = true;
		JSONObject jobj = null;
		JSONArray arrayJson = null;
		List<BrickGroup> bgs = new ArrayList<BrickGroup>();
		try {
			String url = DGCInternal.getInstance().getHiledouServer()
					+ "bricks";
			String rawJson = getRawJson(url);
			JSONObject allResponse = (JSONObject) JSONValue.parse(rawJson);
			arrayJson = (JSONArray) allResponse.get("result");
			int i = 0;
			brickGroup = null;
			for (Object obj : arrayJson) {
				boolean isFrist = false;
				// The first brick opens the first group and never triggers a push, because no
				// earlier group exists yet.
				if(i == 0){
					brickGroup = new BrickGroup();
					isFrist = true;
				}
				jobj = (JSONObject) obj;
				Brick clip = new Brick(jobj);
				if(newline && !isFrist){
					bgs.add(brickGroup);
					brickGroup = new BrickGroup();
					brickGroup.bricks = new ArrayList<Brick>();
				}
				if(clip.getColspan() > 1){
					newline = true;
				}else{
					if(newline){
						newline = false;
					}else{
						newline = true;
					}
					
				}
				// The group's colspan ends up as the colspan of its last brick.
				brickGroup.colspan = clip.getColspan();
				brickGroup.bricks.add(clip);
				i++;
			}
			// Adds the last open group, which the loop only pushes when a later brick arrives.
			if(brickGroup != null && bgs != null){
				bgs.add(brickGroup);
			}
		} catch (Exception e) {
			throw new UpdateFailedException(e);
		}
		return bgs;
	}

	/**
	 * Same steps as parseGamesByJson, but it fetches the text first. The thrown exception does not
	 * carry the original cause.
	 */
	private static final List<Game> parseGamesByUrl(String url, String whatType)
			throws UpdateFailedException {
		List<Game> games = new LinkedList<Game>();
		JSONObject jobj = null;
		JSONArray jArray = null;
		try {
			String rawJson = getRawJson(url);
			JSONObject allResponse = (JSONObject) JSONValue.parse(rawJson);
			jobj = (JSONObject) allResponse.get("result");
			jobj = (JSONObject) jobj.get(whatType);
			jArray = (JSONArray) jobj.get("list");
			for (Object obj : jArray) {
				Game game = new Game((JSONObject) obj);
				games.add(game);
			}
		} catch (Exception e) {
			throw new UpdateFailedException();
		}
		return games;
	}

	/**
	 * Walks result, then whatType, then list, and keeps server order in a LinkedList. A missing
	 * level or a wrong type raises an exception inside the try, which becomes
	 * UpdateFailedException.
	 */
	private static final List<Game> parseGamesByJson(String rawJson, String whatType)
			throws UpdateFailedException {
		List<Game> games = new LinkedList<Game>();
		JSONObject jobj = null;
		JSONArray jArray = null;
		try {
			JSONObject allResponse = (JSONObject) JSONValue.parse(rawJson);
			jobj = (JSONObject) allResponse.get("result");
			jobj = (JSONObject) jobj.get(whatType);
			jArray = (JSONArray) jobj.get("list");
			for (Object obj : jArray) {
				Game game = new Game((JSONObject) obj);
				games.add(game);
			}
		} catch (Exception e) {
			throw new UpdateFailedException();
		}
		return games;
	}
}
