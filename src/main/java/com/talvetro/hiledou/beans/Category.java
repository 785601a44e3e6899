/*
 * Holds a category's id, name, image URL, priority, count and a games-list string, parsed from
 * JSON where numbers arrive as strings. It can refill those six fields from a cached Category. The
 * public string constants are not used by this class itself.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import org.json.simple.JSONObject;

public class Category extends CachedModel {

	private static final long serialVersionUID = 8432641359714656319L;
	
	public static final String CATEGORY_ID = "CATEGORY_ID";
	public static final String CATEGORY_NAME = "CATEGORY_NAME";
	public static final String CATEGORY_NEW = "CATEGORY_NEW";
	public static final String CATEGORY_HOT = "CATEGORY_HOT";
	public static final String TYPE = "CATEGORY_TYPE";
	public static final String FROM = "FROM";
	
	public static final String TAG = "Category";

	private long id;
	private String name;
	private String imageUrl;
	private long priority;
	private long count;
	private String game_list;

	@Override
	public String toString() {
		// For example, id 12 and name "Puzzle" give "12:Puzzle".
		return Long.toString(this.id)+":"+this.name;
	}
	
	public Category(){
		
	}
	
	public Category(JSONObject jobj) {
		// A null JSON object leaves every field at its default.
		if (jobj != null) {
			// "id" is required and must be a numeric string. Otherwise parseLong throws and
			// construction fails.
			this.id = Long.valueOf(Long.parseLong((String) jobj.get("id")));
			this.name = (String) jobj.get("name");
			this.imageUrl = (String) jobj.get("image_url");
			// "priority" and "count" are optional. A non-numeric value is logged, and the field
			// stays 0 without stopping the rest of parsing.
			if (jobj.get("priority") != null) {
				try {
					this.priority = Long.parseLong((String) jobj.get("priority"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (jobj.get("count") != null) {
				try {
					this.count = Long.parseLong((String) jobj.get("count"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The JSON key is "games_list". It is stored in game_list and exposed through getGames
			// and setGames.
			if (jobj.get("games_list") != null) {
				this.game_list = (String) jobj.get("games_list");
			}
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	public long getPriority() {
		return priority;
	}

	public void setPriority(long priority) {
		this.priority = priority;
	}
	
	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}
	
	public String getGames() {
		return game_list;
	}
	
	public void setGames(String game_list) {
		this.game_list = game_list;
	}

	/**
	 * Ignores id and always returns "Category_".
	 */
	@Override
	public String createKey(String id) {
		return "Category_";
	}

	@Override
    public boolean reloadFromCachedModel(ModelCache modelCache,
            CachedModel cachedModel) {
		this.id = ((Category) cachedModel).id;
		this.name = ((Category) cachedModel).name;
		this.imageUrl = ((Category) cachedModel).imageUrl;
		this.priority = ((Category) cachedModel).priority;
		this.count = ((Category) cachedModel).count;
		this.game_list = ((Category) cachedModel).game_list;
        return false;
	}
}
