package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

/**
 * 描述:推荐页数据项
 * 
 * 
 */
public class Recommend {

	/**
	 * Nothing in the app reads a recommend item's content, so no key is taken from it.
	 */
	public Recommend(JSONObject jObject) {
	}
}
