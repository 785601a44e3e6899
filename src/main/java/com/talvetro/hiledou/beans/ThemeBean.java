package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import org.json.simple.JSONObject;

/**
 * 描述:聊吧热门主题
 * 
 * 
 */
public class ThemeBean extends CachedModel {
	private static final long serialVersionUID = 1L;

	public String tid;// 主题id
	public String forumname;// 版块名
	public String subject;// 标题
	public String message;// 内容

	public ThemeBean(JSONObject jObject) {
		this.tid = (String) jObject.get("tid");
		this.forumname = (String) jObject.get("forumname");
		this.subject = (String) jObject.get("subject");
		this.message = (String) jObject.get("message");
	}

	@Override
	public String createKey(String id) {
		return "ThemeBean_" + id;
	}

	@Override
	public boolean reloadFromCachedModel(ModelCache modelCache,
			CachedModel cachedModel) {
		this.tid = ((ThemeBean) cachedModel).tid;
		this.forumname = ((ThemeBean) cachedModel).forumname;
		this.subject = ((ThemeBean) cachedModel).subject;
		this.message = ((ThemeBean) cachedModel).message;
		return false;
	}
}
