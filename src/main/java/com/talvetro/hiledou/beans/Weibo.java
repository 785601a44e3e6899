package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

/**
 * 描述:好友动态（微博）实体
 * 
 * 
 */
public class Weibo {
	public String icon_url;// 作者头像
	public String content;// 内容（HTML）
	public long created;// 发布时间（秒）
	public String author_id;

	/**
	 * created and author_id may be JSON numbers or strings.
	 */
	public Weibo(JSONObject jObject) {
		this.icon_url = (String) jObject.get("icon_url");
		this.content = (String) jObject.get("content");
		this.created = Long.parseLong(jObject.get("created").toString());
		this.author_id = jObject.get("author_id").toString();
	}
}
