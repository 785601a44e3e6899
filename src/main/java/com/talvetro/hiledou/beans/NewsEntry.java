package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

/**
 * 描述:游戏资讯实体
 * 
 * 
 */
public class NewsEntry {
	private String id;
	private String title;
	private String body;
	private long publishDate;// 发布时间（秒）
	private String gKeyword;// 游戏关键字
	private Game game;

	/**
	 * publish_date may be a JSON number or a numeric string.
	 */
	public NewsEntry(JSONObject jObject) {
		this.id = (String) jObject.get("id");
		this.title = (String) jObject.get("title");
		this.body = (String) jObject.get("body");
		this.publishDate = Long.parseLong(jObject.get("publish_date").toString());
		this.gKeyword = (String) jObject.get("g_keyword");
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public long getPublishDate() {
		return publishDate;
	}

	public String getGKeyword() {
		return gKeyword;
	}

	public void setGame(Game game) {
		this.game = game;
	}
}
