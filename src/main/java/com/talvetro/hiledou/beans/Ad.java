/*
 * Holds an advertisement's id, image URL, action and priority, all read as strings from JSON, and
 * refills them from a cached Ad on reload.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import org.json.simple.JSONObject;

/**
 * 描述:广告实体
 * 
 * 
 */
public class Ad extends CachedModel {
	public String action;
	public String id;
	public String image_url;
	public String priority;
	@Override
	public String createKey(String id) {
		// Ignores id and always returns "ad_", so every Ad produces the same key.
		return "ad_";
	}

	public Ad(JSONObject jObject) {
		this.id = (String) jObject.get("id");
		this.image_url = (String) jObject.get("image_url");
		this.action = (String) jObject.get("action");
		this.priority = (String) jObject.get("priority");
	}

	@Override
    public boolean reloadFromCachedModel(ModelCache modelCache,
            CachedModel cachedModel) {
		this.id = ((Ad) cachedModel).id;
		this.image_url = ((Ad) cachedModel).image_url;
		this.action = ((Ad) cachedModel).action;
		this.priority = ((Ad) cachedModel).priority;

        // All four fields are copied from the cached Ad before returning false.
        return false;
	}

}
