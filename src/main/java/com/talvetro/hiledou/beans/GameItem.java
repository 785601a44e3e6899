/*
 * Holds a game entry whose id, name, bundle id, URL and icon URL are read as strings from JSON.
 * Equality depends on the id alone.
 */
package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

/**
 * 描述:GameItem
 * 
 * 
 */
public class GameItem {
	public String bundle_id;
	public String icon_url;
	public String id;
	public String name;
	public String url;

	@Override
	public boolean equals(Object o) {
		// The argument is cast to GameItem. Two items are equal when their ids match, including
		// when both ids are null.
		assert o instanceof GameItem;
		String otherId = ((GameItem) o).id;
		return this.id == null ? otherId == null : this.id.equals(otherId);

	}
 
	@Override
	public String toString() {
		// For example, id "7" and name "Chess" give "7:Chess".
		return this.id + "" + ":" + this.name;
	}

	public GameItem(JSONObject jObject) {
		this.id = (String) jObject.get("id");
		this.name = (String) jObject.get("name");
		this.bundle_id = (String) jObject.get("bundle_id");
		this.url = (String) jObject.get("url");
		this.icon_url = (String) jObject.get("icon_url");
	}
}
