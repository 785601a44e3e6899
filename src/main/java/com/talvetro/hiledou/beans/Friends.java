/*
 * Parses a friend list: the timestamp, the total count and an "info" array turned into Player
 * objects.
 */
package com.talvetro.hiledou.beans;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * 好友列表
 * 
 */
public class Friends {

	public long timestamp;
	public ArrayList<Player> players;
	public long total_num;

	@SuppressWarnings("boxing")
	public Friends(JSONObject jObject) {
		// Both values must be Long. A missing key fails on unboxing.
		this.timestamp = (Long) jObject.get("timestamp");
		this.total_num = (Long) jObject.get("total_num");
		JSONArray List = (JSONArray) jObject.get("info");
		this.players = new ArrayList<Player>();

		// "info" must be present, and each element must be a JSONObject.
		for (Object obj : List) {
			Player player = new Player((JSONObject) obj);
			this.players.add(player);
		}

	}
}
