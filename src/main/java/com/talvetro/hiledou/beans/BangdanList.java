/*
 * Parses a titled list of entries, with a default index, from JSON into BangdanBean objects,
 * keeping the array's order.
 */
package com.talvetro.hiledou.beans;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class BangdanList {
	public long defaultIdx;
	public ArrayList<BangdanBean> bangdans;
	public String title;
	
	public BangdanList(JSONObject jObject) {

		this.bangdans=new ArrayList<BangdanBean>();
		// "default" is required: if it is missing, toString throws and construction fails.
		this.defaultIdx = Long.parseLong(jObject.get("default").toString());
		this.title= (String) jObject.get("title");
		JSONArray List =  (JSONArray) jObject.get("list"); 
		// "list" must be present and each element must be a JSONObject. An empty array gives an
		// empty list.
		for (Object obj:List) {
			BangdanBean player= new BangdanBean((JSONObject) obj);
			 this.bangdans.add(player);
		}
	
	}

	/**
	 * Inner, non-static class, so each instance is tied to an enclosing BangdanList.
	 */
	public class BangdanBean{
		public String id;
		public String url;
		public String title;
		
		public BangdanBean(JSONObject jobj){
			this.id=(String)jobj.get("id");
			this.title=(String)jobj.get("title");
			this.url=(String)jobj.get("url");
		}
	}
}
