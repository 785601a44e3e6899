/*
 * Builds a cacheable activity record from a JSON object and can later refill itself from a cached
 * copy of the same type. The constructor reads each field on its own, so a missing or malformed
 * key affects only that field. Numeric fields are parsed from each value's string form, so a JSON
 * number and a quoted number both work. The nested "game" object becomes a Game, and the cache
 * reload copies every field across, including that Game reference.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * 描述:活动实体
 * 
 * 
 */
public class ActivitiesBean extends CachedModel implements Serializable {
	public int card_left;
	public int card_total;
	public Game game;
	public String id;
	public String title;
	public String icon_url;
	public String content;
	public String action;
	public String description;
	public String remark;
	public String type;
	public String game_id;
	public String service_id;
	public long start_time;
	public long end_time;
	public long created;
	/**
	 * Returns null for any id, unlike the sibling beans, which return a prefix string.
	 */
	@Override
	public String createKey(String id) {
		return null;
	}

	@SuppressWarnings("boxing")
	public ActivitiesBean(JSONObject jObject) {

		// Each key sits in its own try block. If "id" is missing, get returns null, toString
		// throws, the stack trace is printed, and id stays null while the remaining keys are still
		// read.
		try {
			this.id = jObject.get("id").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.title = jObject.get("title").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.icon_url = jObject.get("icon_url").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.content = jObject.get("content").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.action = jObject.get("action").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.description = jObject.get("description").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.remark = jObject.get("remark").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.type = jObject.get("type").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.game_id = jObject.get("game_id").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.service_id = jObject.get("service_id").toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Going through toString accepts either a Long or a String value. For example, 120 and
			// "120" both give 120. An unparsable value leaves the field at 0.
			this.start_time = Long.parseLong(jObject.get("start_time").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.end_time = Long.parseLong(jObject.get("end_time").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.created = Long.parseLong(jObject.get("created").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.card_left= Integer.parseInt(jObject.get("card_left").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			this.card_total = Integer.parseInt(jObject.get("card_total").toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This line is outside any try block, so an exception from it leaves the constructor and
		// no object is created.
		this.game = new Game((JSONObject) jObject.get("game"));
	}
	 
	/**
	 * Casts the cached model to ActivitiesBean, so it must be one. The same Game instance is
	 * shared rather than rebuilt.
	 */
	@Override
    public boolean reloadFromCachedModel(ModelCache modelCache,
            CachedModel cachedModel) {
		ActivitiesBean cacheObj = (ActivitiesBean) cachedModel;
		this.id = cacheObj.id;
		this.title= cacheObj.title;
		this.icon_url= cacheObj.icon_url;
		this.content= cacheObj.content;
		this.action= cacheObj.action;
		this.description= cacheObj.description;
		this.remark= cacheObj.remark;
		this.type=cacheObj.type;
		this.game_id= cacheObj.game_id;
		this.service_id= cacheObj.service_id;
		this.start_time= cacheObj.start_time;
		this.end_time= cacheObj.end_time;
		this.created= cacheObj.created;
		this.card_left=cacheObj.card_left;
		this.card_total=cacheObj.card_total;
		this.game=cacheObj.game;
        return false;
	}

}
