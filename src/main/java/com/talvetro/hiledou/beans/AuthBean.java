/*
 * Holds the single string read from a JSON object's "url" key.
 */
package com.talvetro.hiledou.beans;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class AuthBean implements Serializable {
	public String url;
public AuthBean(JSONObject jobj){
	this.url = (String) jobj.get("url");
}
}
