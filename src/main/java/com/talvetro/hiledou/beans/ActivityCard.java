/*
 * Holds an activation-code record, filled either through setters or from a JSON object whose keys
 * differ from the field names. Its creation time is stamped when the object is built, and it is
 * read back as a formatted string. The class is Serializable with a fixed version id.
 */
package com.talvetro.hiledou.beans;

import com.talvetro.hiledou.utils.Utils;

import java.io.Serializable;

import org.json.simple.JSONObject;

/**
 * 激活码数据实体
 *
 *
 */
public class ActivityCard implements Serializable  {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable as long as this value is
	 * unchanged.
	 */
	private static final long serialVersionUID = 10000000L;
	/**
	 * Stays 0 unless the JSON carries a "type" key or setType is called.
	 */
	private int type = 0;
	private String cardNO;
	private String name;
	private String packageName;
	private String apkUrl;
	private String iconUrl;
	private String gameIconUrl;
	private String guide;
	private long createTime;
	private String actNo;



	/**
	 * Leaves every reference field null and createTime at 0 until the setters run.
	 */
	public ActivityCard() {
	}

	/**
	 * 构造函数
	 * @param jsonObject
	 */
	public ActivityCard(JSONObject jsonObject) {
		this.cardNO = (String) jsonObject.get("cardNO");
		this.name = (String) jsonObject.get("name");
		this.packageName = (String) jsonObject.get("packageName");
		this.apkUrl = (String) jsonObject.get("apkUrl");
		// The JSON keys here are snake_case ("icon_url", "game_icon_url"), and the activity id
		// further down comes from "activityId".
		this.iconUrl = (String) jsonObject.get("icon_url");
		this.gameIconUrl = (String) jsonObject.get("game_icon_url");
		this.guide = (String) jsonObject.get("guide");
		// The creation time is the local clock at parse time, not a value from the JSON.
		this.createTime = System.currentTimeMillis();
		if (jsonObject.get("type") != null) {
			// "type" must be a numeric String. A non-String value fails the cast, and a string
			// such as "x" throws NumberFormatException out of the constructor.
			this.type = Integer.parseInt((String) jsonObject.get("type"));
		}
		this.actNo = (String) jsonObject.get("activityId");
	}

	/**
	 * 获取激活id
	 *  
	 * @return
	 */
	public String getActNo() {
		return actNo;
	}

	/**
	*  设置激活id
	 * @param actNo
	*/
	public void setActNo(String actNo) {
		this.actNo = actNo;
	}

	/**
	 * 获取状态
	 * @return
	 */
	public int getType() {
		return type;
	}

	/**
	 * 设置状态
	 * @param type
	 */
	public void setType(int type) {
		this.type = type;
	}	

	/**
	 * 获取激活码
	 * @return
	 */
	public String getCardNO() {
		return cardNO;
	}

	/**
	 * 设置激活码
	 * @param cardNO
	 */
	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	/**
	 * 获取游戏名称
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置游戏名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 获取游戏包名
	 * @return
	 */
	public String getPackageName() {
		return packageName;
	}

	/**
	 * 设置游戏包名
	 * @param packageName
	 */
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * 获取游戏下载链接
	 * @return
	 */
	public String getApkUrl() {
		return apkUrl;
	}

	/**
	 * 设置游戏下载连接
	 * @param apkUrl
	 */
	public void setApkUrl(String apkUrl) {
		this.apkUrl = apkUrl;
	}

	/**
	 * 获取游戏图片链接
	 * @return
	 */
	public String getIconUrl() {
		return iconUrl;
	}

	/**
	 * 设置游戏图片链接
	 * @param iconUrl
	 */
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * 获取激活码创建时间
	 * @return
	 */
	public String getCreateTime() {
		// Returns text produced by Utils.simpleDateFormat rather than the raw milliseconds that
		// setCreateTime takes.
		return Utils.simpleDateFormat.format(Long.valueOf(createTime));
	}

	/**
	 * 设置激活码创建时间
	 * @param createTime
	 */
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	/**
	 * 获取激活码使用指南
	 * @return
	 */
	public String getGuide() {
		return guide;
	}

	/**
	 * 设置激活码使用指南
	 * @param guide
	 */
	public void setGuide(String guide) {
		this.guide = guide;
	}

	/**
	 * 获取游戏图片连接
	 * @return
	 */
	public String getGameIconUrl() {
		return gameIconUrl;
	}

	/**
	 * 设置游戏图标连接
	 * @param gameIconUrl
	 */
	public void setGameIconUrl(String gameIconUrl) {
		this.gameIconUrl = gameIconUrl;
	}
}
