package com.talvetro.hiledou.beans;

import org.json.simple.JSONObject;

/**
 * 描述:当前用户绑定的社交账号（新浪、人人、腾讯），未绑定的为 null
 * 
 * 
 */
public class Sns {
	private static final Sns instance = new Sns();

	private Sina sina;
	private Renren renren;
	private Tencent tencent;

	public static Sns getInstance() {
		return instance;
	}

	/**
	 * Replaces all three bindings from the sns/show result: the objects under "sina", "renren" and
	 * "tencent". null, or a missing key, leaves that account unbound.
	 */
	public void InitSns(JSONObject jObject) {
		sina = null;
		renren = null;
		tencent = null;
		if (jObject == null) {
			return;
		}
		if (jObject.get("sina") instanceof JSONObject) {
			sina = new Sina((JSONObject) jObject.get("sina"));
		}
		if (jObject.get("renren") instanceof JSONObject) {
			renren = new Renren((JSONObject) jObject.get("renren"));
		}
		if (jObject.get("tencent") instanceof JSONObject) {
			tencent = new Tencent((JSONObject) jObject.get("tencent"));
		}
	}

	public Sina getSina() {
		return sina;
	}

	public void setSina(Sina sina) {
		this.sina = sina;
	}

	public Renren getRenren() {
		return renren;
	}

	public void setRenren(Renren renren) {
		this.renren = renren;
	}

	public Tencent getTencent() {
		return tencent;
	}

	public void setTecent(Tencent tencent) {
		this.tencent = tencent;
	}

	/**
	 * 社交账号资料
	 */
	public static class Account {
		public String sns_name;// 昵称
		public String gender;
		public String avatar_url;

		Account(JSONObject jObject) {
			this.sns_name = (String) jObject.get("sns_name");
			this.gender = (String) jObject.get("gender");
			this.avatar_url = (String) jObject.get("avatar_url");
		}
	}

	public static class Sina extends Account {
		public Sina(JSONObject jObject) {
			super(jObject);
		}
	}

	public static class Renren extends Account {
		public Renren(JSONObject jObject) {
			super(jObject);
		}
	}

	public static class Tencent extends Account {
		public Tencent(JSONObject jObject) {
			super(jObject);
		}
	}
}
