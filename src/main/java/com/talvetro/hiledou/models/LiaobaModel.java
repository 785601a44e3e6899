/*
 * Loads forum data: game-to-forum-part links, top themes, and two picture walls. Part links are
 * fetched from the BBS URL with OAuth, and the raw reply is stored in shared preferences under
 * liao_part. loadLiaobaPartCache later rebuilds the same map from that stored text, so the cache
 * only holds data after parseLiaobaPart has received a reply. Picture walls come from the hiledou
 * server's bricks endpoints, and each method rethrows failures as UpdateFailedException without
 * the cause.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.beans.GamePartLink;
import com.talvetro.hiledou.beans.ThemeBean;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LiaobaModel {
	/**
	 * Default page size for the one-argument getMeitulianmengWallPics.
	 */
	public static final int PAGE_LIMIT=20;
	public static HashMap<String, GamePartLink> getAllLiaobaPart(Context context) throws UpdateFailedException{
		String url = DGCInternal.getBBSUrl()
				+ "forum.php?mod=viewthread&proto=16&sky=gamelink";
		return parseLiaobaPart(url);
	}
	
	
	/**
	 * Maps each link by its gameId. If two entries share a gameId, the later one wins.
	 */
	public static HashMap<String, GamePartLink> parseLiaobaPart(String url) throws UpdateFailedException{
		JSONObject jobj = null;
		HashMap<String,GamePartLink> partLinks = new HashMap<String, GamePartLink>();
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(
					url, null, RequestExecutor.FLAG_NEED_OAUTH | RequestExecutor.FLAG_DEFAULT);
			// The reply is stored before it is parsed, so even a reply that then fails to parse
			// replaces the cached copy.
			DGCInternal.getInstance().getEditor().putString("liao_part", rawJson).commit();
			JSONObject jret = (JSONObject)JSONValue.parse(rawJson);
			jret = (JSONObject) jret.get("result");
			JSONArray arrayJson = (JSONArray) jret.get("arrUrl");
			for(Object obj : arrayJson){
				jobj = (JSONObject) obj;
				GamePartLink game = new GamePartLink(jobj);
				partLinks.put(game.gameId, game);
			}
		} catch (Exception e) {
			throw new  UpdateFailedException();
		}
		return partLinks;
	}
	
	/**
	 * Offline counterpart of parseLiaobaPart: it reads the stored reply and parses it the same
	 * way, through result and then arrUrl. If the stored text is not of that shape, it throws
	 * UpdateFailedException instead of returning an empty map.
	 */
	public static HashMap<String, GamePartLink> loadLiaobaPartCache() throws UpdateFailedException{
		JSONObject jobj = null;
		HashMap<String,GamePartLink> partLinks = new HashMap<String, GamePartLink>();
		try {
			String rawJson = DGCInternal.getInstance().getSharedPreferences().getString("liao_part", "");
			JSONObject jret = (JSONObject)JSONValue.parse(rawJson);
			jret = (JSONObject) jret.get("result");
			JSONArray arrayJson = (JSONArray) jret.get("arrUrl");
			for(Object obj : arrayJson){
				jobj = (JSONObject) obj;
				GamePartLink game = new GamePartLink(jobj);
				partLinks.put(game.gameId, game);
			}
		} catch (Exception e) {
			throw new  UpdateFailedException();
		}
		return partLinks;
	}
	
	/**
	 * Asks for page 1 of recent themes with pageSize entries. Unlike the other replies here, the
	 * array sits in a top-level list field rather than under result.
	 */
	public static List<ThemeBean> getTopLiaobaThemes(int pageSize) throws UpdateFailedException{
		List<ThemeBean> list = new ArrayList<ThemeBean>();
		String s = DGCInternal.getBBSUrl()+
				"api.php?mod=liaobaapi&proto=1316&lastpost=3600&page=1&"+ "pagesize=" + pageSize;
		JSONObject jobj = null;
		JSONArray arrayJson = null;
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(
					s, null, RequestExecutor.FLAG_NEED_OAUTH | RequestExecutor.FLAG_DEFAULT);
			JSONObject jret = (JSONObject)JSONValue.parse(rawJson);
			arrayJson = (JSONArray) jret.get("list");
			for(Object obj : arrayJson){
				jobj = (JSONObject) obj;
				ThemeBean bean = new ThemeBean(jobj);
				list.add(bean);
			}
		} catch (Exception e) {
			throw new  UpdateFailedException();
		}
		return list;
	}
	
	
	/**
	 * Returns the plaza wall bricks from the result array in server order, with no paging.
	 */
	public static List<Brick> getPlazaWallpics() throws UpdateFailedException{
		List<Brick> list = new ArrayList<Brick>();
		JSONObject jobj = null;
		JSONArray arrayJson = null;
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(
					DGCInternal.getInstance().getHiledouServer() + "bricks/square_list", null, RequestExecutor.FLAG_DEFAULT);
			jobj = (JSONObject)JSONValue.parse(rawJson);
			arrayJson = (JSONArray) jobj.get("result");
			for(Object obj : arrayJson){
				jobj = (JSONObject) obj;
				Brick clip = new Brick(jobj);
				list.add(clip);
			}
		} catch (Exception e) {
			throw new  UpdateFailedException();
		}
		return list;
	}
	
	/**get the meitulianmeng girls' wall pics
	 * @param offset index of the first pic
	 * @param limit max number of pics
	 * @return the wall pics
	 * @throws UpdateFailedException
	 */
	public static List<Brick> getMeitulianmengWallPics(int offset ,int limit) 
			throws UpdateFailedException{
		List<Brick> list = new ArrayList<Brick>();
		JSONObject jobj = null;
		JSONArray arrayJson = null;
		try {
			String rawJson = RequestExecutor.makeSyncRequestGet(
					DGCInternal.getInstance().getHiledouServer() + "bricks/mito_list?limit=" + 
			limit + "&offset=" + offset, null, RequestExecutor.FLAG_DEFAULT);
			jobj = (JSONObject)JSONValue.parse(rawJson);
			arrayJson = (JSONArray) jobj.get("result");
			for(Object obj : arrayJson){
				jobj = (JSONObject) obj;
				Brick clip = new Brick(jobj);
				list.add(clip);
			}
		} catch (Exception e) {
			throw new  UpdateFailedException();
		}
		return list;
	}
	
	/**
	 * Uses PAGE_LIMIT, so offset 40 fetches pics 40 to 59.
	 */
	public static List<Brick> getMeitulianmengWallPics(int offset ) 
			throws UpdateFailedException{
		return getMeitulianmengWallPics(offset, PAGE_LIMIT);
	}
	
}
