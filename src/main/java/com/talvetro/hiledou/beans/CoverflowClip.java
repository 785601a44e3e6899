/*
 * Describes a cacheable coverflow entry with id, priority, image URL, action and title, parsed
 * from JSON. Instances sort by ascending priority through compareTo. The cache key embeds the id,
 * and a reload copies the five parsed fields but keeps the locally set coverflowClipKey.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedList;
import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import org.json.simple.JSONObject;

public class CoverflowClip extends CachedList<CachedModel> implements Comparable<CoverflowClip>{

	private static final long serialVersionUID = 1173650309438186682L;

	private long id;
	private long priority;
	private String imageUrl;
	private String action;
	private String title;
	private String coverflowClipKey;

	public CoverflowClip(){
		
	}
	
	public CoverflowClip(JSONObject jobj) {
		// "id" and "priority" must be numeric strings, or construction throws
		// NumberFormatException.
		this.id = Long.parseLong((String) jobj.get("id"));
		this.priority = Long.parseLong((String) jobj.get("priority"));
		this.imageUrl = (String) jobj.get("image_url");
		// The action comes from the plural "actions" key.
		this.action = (String) jobj.get("actions");
		this.title = (String) jobj.get("title");
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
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

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public int compareTo(CoverflowClip another) {
	    // Orders by priority in ascending order using comparisons, so large values cannot overflow
	    // as a subtraction could. For example, priorities 3 and 7 give -1, and equal priorities
	    // give 0.
	    return this.getPriority() > another.getPriority() ? 1 : this.getPriority() < another.getPriority() ? -1  : 0;
	}

	public String getCoverflowClipKey() {
		return coverflowClipKey;
	}

	public void setCoverflowClipKey(String coverflowClipKey) {
		this.coverflowClipKey = coverflowClipKey;
	}

	@Override
	public String createKey(String id) {
        // For example, id "42" gives "CoverflowClip_42".
        return "CoverflowClip_" + id;
	}

	@Override
    public boolean reloadFromCachedModel(ModelCache modelCache,
            CachedModel cachedModel) {
		this.id = ((CoverflowClip)cachedModel).id;
		this.priority = ((CoverflowClip)cachedModel).priority;
		this.imageUrl = ((CoverflowClip)cachedModel).imageUrl;
		this.action = ((CoverflowClip)cachedModel).action;
		this.title = ((CoverflowClip)cachedModel).title;
        return false;
	}

}
