package com.talvetro.hiledou.beans;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * 描述:用户主页（player/home 的 result）
 * 
 * 
 */
public class UserHome {
	public Player player;
	public Statistics statistics;
	public ArrayList<Player> last_visited;// 最近访客
	public CommonGames games;// 共同游戏
	public boolean is_follow;// 是否已关注

	public UserHome(JSONObject jObject) {
		this.player = new Player((JSONObject) jObject.get("player"));
		this.statistics = new Statistics((JSONObject) jObject.get("statistics"));
		this.last_visited = new ArrayList<Player>();
		for (Object visitor : (JSONArray) jObject.get("last_visited")) {
			last_visited.add(new Player((JSONObject) visitor));
		}
		this.games = new CommonGames((JSONObject) jObject.get("games"));
		// A missing "is_follow" counts as not followed.
		this.is_follow = Boolean.TRUE.equals(jObject.get("is_follow"));
	}

	/**
	 * 统计数据
	 */
	public static class Statistics {
		public long friends;// 好友数

		public Statistics(JSONObject jObject) {
			this.friends = (Long) jObject.get("friends");
		}
	}

	/**
	 * 共同游戏
	 */
	public static class CommonGames {
		public List<GameItem> list;

		public CommonGames(JSONObject jObject) {
			this.list = new ArrayList<GameItem>();
			for (Object game : (JSONArray) jObject.get("list")) {
				list.add(new GameItem((JSONObject) game));
			}
		}
	}
}
