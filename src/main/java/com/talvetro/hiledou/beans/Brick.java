/*
 * Describes one tile with an image, action, column span, priority, optional size and background
 * colour, parsed from JSON whose numeric values arrive as strings. It is cacheable, and a cache
 * reload copies the parsed fields. The key and bitmap fields are set only through their setters.
 */
package com.talvetro.hiledou.beans;

import android.graphics.Bitmap;
import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import org.json.simple.JSONObject;

@SuppressWarnings("boxing")
public class Brick extends CachedModel{
	private long id;
	private String title;
	private String imageUrl;
	private String action;
	private int colspan;
	private int priority;
	private String brickKey;
	private String bg_color;
	/**
	 * An in-memory image set only through setBitmap. Neither constructor nor reload touches it.
	 */
	private Bitmap bmp;

	private int width;
	private int height;
	
	public String getBrickKey() {
		return brickKey;
	}

	public void setBrickKey(String brickKey) {
		this.brickKey = brickKey;
	}

	@Override
	public String toString() {

		// For example, imageUrl "a.png", action "open", colspan 2 and priority 5 give
		// "a.png:open:2:5".
		return this.imageUrl+":"+this.action+":"+this.colspan+":"+this.priority;
	}
	
	public Brick(){
		
	}
	public Brick(JSONObject jobj) {
		// "id", "colspan" and "priority" must be numeric strings. A missing or non-numeric value
		// throws NumberFormatException out of the constructor.
		this.id = Long.parseLong((String) jobj.get("id"));
		this.title= (String) jobj.get("title");
		this.imageUrl = (String) jobj.get("image_url");
		this.action = (String) jobj.get("action");
		this.bg_color = (String) jobj.get("bg_color");
		this.colspan = Integer.parseInt((String) jobj.get("colspan"));
		this.priority = Integer.parseInt((String) jobj.get("priority"));
		// Width and height are optional and stay 0 when their keys are absent.
		if(jobj.get("width") != null){
			width = Integer.parseInt((String) jobj.get("width"));
		}
		if(jobj.get("height") != null){
			height = Integer.parseInt((String) jobj.get("height"));
		}
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getColspan() {
		return colspan;
	}

	public void setColspan(int colspan) {
		this.colspan = colspan;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getBg_color() {
		return bg_color;
	}

	public void setBg_color(String bg_color) {
		this.bg_color = bg_color;
	}
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	@Override
	public String createKey(String id) {
		// Ignores id and always returns the same "Brick_" prefix.
		return "Brick_";
	}

	/**
	 * Copies the nine parsed fields but not brickKey or bmp, so those keep this instance's values.
	 */
	@Override
    public boolean reloadFromCachedModel(ModelCache modelCache,
            CachedModel cachedModel) {
		this.id = ((Brick) cachedModel).id;
		this.title = ((Brick) cachedModel).title;
		this.imageUrl = ((Brick) cachedModel).imageUrl;
		this.action = ((Brick) cachedModel).action;
		this.colspan = ((Brick) cachedModel).colspan;
		this.priority = ((Brick) cachedModel).priority;
		this.bg_color = ((Brick) cachedModel).bg_color;
		this.width = ((Brick) cachedModel).width;
		this.height = ((Brick) cachedModel).height;
        return false;
	}

	public Bitmap getBitmap() {
		return bmp;
	}

	public void setBitmap(Bitmap bmp) {
		this.bmp = bmp;
	}
}
