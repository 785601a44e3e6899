/*
 * Reads the "name" and "email" boolean flags from a JSON object, and each flag stays false when
 * its key is absent.
 */
package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

/**
 * 账号校验结果实体
 * 
 * 
 */
public class AccountVerify{
	public boolean email;
	public boolean name;

	@SuppressWarnings("boxing")
	public AccountVerify(JSONObject jObject) {
		if(jObject.get("name") != null)this.name = (Boolean) jObject.get("name");
		if(jObject.get("email") != null)this.email = (Boolean) jObject.get("email");
	}
}
