/*
 * Parses a player's game comment and any developer replies from JSON. Every field is taken as a
 * string, and the replies become a list of ServiceReply objects built in array order.
 */
package com.talvetro.hiledou.beans;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * 游戏评论实体
 * 
 * 
 */
public class Comment {
	public List<ServiceReply> replys;
	public String avatar;
	public String comment;
	public String created;
	public String device_model;
	public String gameId;
	public String id;
	public String nickname;
	public String playerId;
	public String total;

	public Comment() {}
	
	public Comment(JSONObject jobj) {
		this.id = ((String) jobj.get("id"));
		this.gameId = ((String) jobj.get("game_id"));
		this.playerId = ((String) jobj.get("player_id"));
		this.nickname = ((String) jobj.get("nickname"));
		this.avatar = ((String) jobj.get("avatar"));
		this.created = ((String) jobj.get("created"));
		this.comment = ((String) jobj.get("comment"));
		if (jobj.get("device_model") != null)
			this.device_model = (String) jobj.get("device_model");

		// replys is never null after this constructor. Without a "service_reply" key, it is an
		// empty list.
		this.replys = new LinkedList<ServiceReply>();
		if (jobj.get("service_reply") != null) {
			JSONArray arrayJson = (JSONArray) jobj.get("service_reply");
			// Each array element must be a JSONObject. A null element yields a ServiceReply whose
			// fields are all null.
			Iterator arrayIt = arrayJson.iterator();
			while (arrayIt.hasNext()) {
				ServiceReply reply = new ServiceReply(
						(JSONObject) arrayIt.next());
				replys.add(reply);
			}
		}
	}
	/**
	 * 开发者回复实体
	 * 
	 * 
	 */
	public class ServiceReply {
		public String comment;
		public String created;
		public String id;
		public String nickname;
		/**
		 * 构造器
		 * 
		 * @param jobj
		 */
		public ServiceReply(JSONObject jobj) {
			// A null JSON object leaves all four fields null instead of failing.
			if (null != jobj) {
				this.id = (String) jobj.get("id");
				this.comment = (String) jobj.get("comment");
				this.created = (String) jobj.get("created");
				this.nickname = (String) jobj.get("nickname");
			}
		}
	}
}
