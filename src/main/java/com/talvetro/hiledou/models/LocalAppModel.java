/*
 * Answers questions about apps on the device and keeps a shared in-memory list of local games.
 * mListLocalGames is filled lazily from LibApplication by getAllInstalledGamesCache(Context),
 * replaced by refreshAllInstalledGamesCache and reset by clear. The lookups that take no Context
 * read the cache as it is and treat null as no games. Other helpers read the PackageManager
 * directly, send local versions to the server for update checks, report installed games, and
 * reorder or filter game lists in place.
 */
package com.talvetro.hiledou.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.Console;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class LocalAppModel {
	/**
	 * Shared cache, where null means not loaded yet. Loading and refreshing hold the class lock,
	 * but clear and the no-argument getter do not.
	 */
	private static List<GameLocal> mListLocalGames;


	/**
	 * Checks the PackageManager, not the game cache, and counts only non-system apps, so a system
	 * app reports false.
	 */
	public static boolean isInstalled(Context context,String packageName){
		ApplicationInfo app;
		app = findApplicationInfo(context, packageName);

		return app != null;
	}
	
	/**
	 * Returns null when the cache has not been loaded or no game matches. Matching on package name
	 * is exact and case-sensitive.
	 */
	public static GameLocal extractLocalInstalledGame( String packageName)
	{
		List<GameLocal> gamesCache = getAllInstalledGamesCache();
		if(gamesCache != null)
		{
			for(GameLocal game : gamesCache)
			{
				if(game.getPackageName().equals(packageName)){
					return game;
				}
			}
		}
		return null;
	}
	
	public static boolean isGameInstalled(String packageName)
	{
		List<GameLocal> gamesCache = getAllInstalledGamesCache();
		if(gamesCache != null)
		{
			for(GameLocal game : gamesCache)
			{
				if(game.getPackageName().equals(packageName)){
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Linear scan over the non-system app list, which is fetched fresh on each call.
	 */
	public static ApplicationInfo findApplicationInfo(Context context,String packageName){
		ApplicationInfo app = null;
		List<ApplicationInfo> apps = getAllInstalledPackageName(context);
		for(ApplicationInfo info :  apps){
			if(info.packageName.equals(packageName)){
				app = info;
				break;
			}
		}
		return app;
	}

    /**
     * Sends each game's package name, version name and version code as a JSON array in the form
     * field data. It returns the games the server lists under result, each built with Game(jobj,
     * true). The list is locked while it is serialized, so a thread that also locks it cannot
     * change it midway. Exceptions are swallowed, and the caller gets the games parsed so far,
     * possibly none.
     */
    public static List<Game> getNeedUpdateGames(Context context,List<GameLocal> games){
    	String url = DGCInternal.getInstance().getHiledouServer() + "games/version_check";
    	HashMap<String, String> params = new HashMap<String, String>();
    	JSONArray jsonArray = new JSONArray();
    	synchronized (games) {
    		for(AbstractGame game : games){
        		JSONObject jobj = new JSONObject();
        		jobj.put("package_name", game.getPackageName());
        		jobj.put("version_name", game.getVersionName());
        		jobj.put("version_code", game.getVersionCode());
        		jsonArray.add(jobj);
        	}
		}
    	
    	params.put("data", jsonArray.toJSONString());
    	ArrayList<Game> gs = new ArrayList<Game>();
    	try {
    		String rawJson = RequestExecutor.makeSyncRequestPost(url, params, RequestExecutor.FLAG_DEFAULT);
        	JSONObject allResponse = (JSONObject) JSONValue.parse(rawJson);
        	JSONArray arrayJson = (JSONArray)		allResponse.get("result");
        	JSONObject jobj = null;
        	for (Object obj : arrayJson) {
    			jobj = (JSONObject) obj;
    			Game game = new Game(jobj, true);
    			gs.add(game);
    		}
		} catch (Exception e) {
		}
    	return  gs;
    }

    /**
     * Builds the same payload as getNeedUpdateGames but posts it asynchronously. cb receives the
     * raw reply text on success and is not called on failure.
     */
    public static void getNeedUpdateGamesInBackground(Context context,List<GameLocal> games, final Callback cb){
    	String url = DGCInternal.getInstance().getHiledouServer() + "games/version_check";
    	HashMap<String, String> params = new HashMap<String, String>();
    	JSONArray jsonArray = new JSONArray();
    	synchronized (games) {
    		for(AbstractGame game : games){
        		JSONObject jobj = new JSONObject();
        		jobj.put("package_name", game.getPackageName());
        		jobj.put("version_name", game.getVersionName());
        		jobj.put("version_code", game.getVersionCode());
        		jsonArray.add(jobj);
        	}
		}
    	
    	params.put("data", jsonArray.toJSONString());
    	
    	try {
			 RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_DEFAULT,new Callback() {

				@Override
				public void onSuccess(String object) {
					cb.onSuccess(object);
				}

				@Override
				public void onFail(Callback.ErrorMsg errorMsg) {
					Console.poke(errorMsg.toString());
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
	/**
	 * Returns empty text when the package is unknown or has no version name.
	 */
	public static String getAppVersion(String packageName) {
		String version = "";
		try {
			PackageInfo pInfo = LibApplication.getInstance().getPackageManager()
					.getPackageInfo(packageName, 32768);
			if (pInfo.versionName != null) {
				version = pInfo.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}
	
	/**
	 * Returns -1 when the package is not found.
	 */
	public static int getVersionCode(String packageName) {
		int version = -1;
		try {
			version = LibApplication.getInstance().getPackageManager()
					.getPackageInfo(packageName, 32768).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		return version;
	}

	/**
	 * Keeps only apps without FLAG_SYSTEM set.
	 */
	public static List<ApplicationInfo>  getAllInstalledPackageName(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> result = new ArrayList<ApplicationInfo>();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo app : packages) {
			if (!isSystemPackage(app)) {
				result.add(app);
			}
		}
		return result;
	}
	
	/**
	 * Reloads even if a list is already cached.
	 */
	public static synchronized void refreshAllInstalledGamesCache(Context context){
		mListLocalGames = getAllExistsGames();
	}
	
	public static synchronized List<GameLocal> getAllInstalledGamesCache(Context context){
		if(mListLocalGames == null){
			mListLocalGames = getAllExistsGames();
		}
		return mListLocalGames;
	}
	
	public static List<GameLocal> getAllInstalledGamesCache(){
		return mListLocalGames;
	}
	

	private static boolean isSystemPackage(ApplicationInfo app) {
		return (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}


	public static List<GameLocal>  getAllUnVerifyPkg(){
		return LibApplication.getInstance().getAllUnVerifyPkg();
	}
	
	private static List<GameLocal> getAllExistsGames() {
		return LibApplication.getInstance().getAllExistsGames();
	}

	/**
	 * Makes the next getAllInstalledGamesCache(Context) call reload the list.
	 */
	public static void clear(){
		mListLocalGames = null;
	}
	
	/**
	 * Posts installed package names joined by semicolons with OAuth; for example, a, b, c becomes
	 * a;b;c. The reply is only passed to Console.poke, and exceptions are ignored.
	 */
	public static void report(Context context){
		List<GameLocal> installedGames = getAllInstalledGamesCache(context);
		HashMap<String, String> data = new HashMap<String, String>();
		StringBuilder qstr = new StringBuilder();
		for(int i = 0; i < installedGames.size(); i++){
			qstr.append(installedGames.get(i).getPackageName());
			if( i < installedGames.size() - 1){
				qstr.append(";");
			}
		}
		data.put("data", qstr.toString());
		try {
			String rawJson = RequestExecutor.makeSyncRequestPost(
					DGCInternal.getInstance().getHiledouServer() + "game/filter",
					data, RequestExecutor.FLAG_NEED_OAUTH);
			Console.poke(rawJson);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Reorders localGames in place. Games found in the recently-launched table come first, in the
	 * table's row order, followed by the rest in their original order. Local [A,B,C] with rows
	 * [C,A] becomes [C,A,B]. Package names match ignoring case, and an empty or missing table
	 * leaves the list untouched.
	 */
	public static void gameSortByRecentlyLaunched(List<GameLocal> localGames){
		List<HashMap<String,String>> datas = DataBase.getInstance().getRecentlyLaunchedGameTable().getAllData();
		List<GameLocal> tempGameList = new ArrayList<GameLocal>();
		List<GameLocal> recentlyLaunchedGames = new ArrayList<GameLocal>();
		// clone
		tempGameList.addAll(localGames);
	
		if(datas == null || datas.size() == 0){
			return;
		}
		// sort
		for(HashMap<String, String> map:datas){
			for(GameLocal game: localGames){
				if(map.get("packageName").equalsIgnoreCase(game.getPackageName())){
					tempGameList.remove(game);
					recentlyLaunchedGames.add(game);
				}
			}
		}
		localGames.clear();
		localGames.addAll(recentlyLaunchedGames);
		localGames.addAll(tempGameList);
	}
	
	/**
	 * Removes, in place, each recommended game whose package name matches an installed game,
	 * ignoring case. Recommendations [X,Y] with Y installed leave [X]. The installed list is
	 * loaded first if it is not cached.
	 */
	public static void removeRecommendDuplicate(Context context, List<Game> ledouIRList){
		List<GameLocal> localGames = getAllInstalledGamesCache(context);
		List<Game> tempGameList = new ArrayList<Game>();
	
		// clone  
		tempGameList.addAll(ledouIRList);
		if(tempGameList == null){
			return;
		}
		// drop games that are already installed
		for(Game game: ledouIRList){
			for(GameLocal localGame: localGames ){
				if(game.getPackageName().equalsIgnoreCase(localGame.getPackageName())){
					tempGameList.remove(game);
					break;
				}
			}
		}
		
		ledouIRList.clear();
		ledouIRList.addAll(tempGameList);
	}
}
