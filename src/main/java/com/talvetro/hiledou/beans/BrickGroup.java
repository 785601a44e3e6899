/*
 * Groups Brick objects under one column span, as a cacheable model.
 */
package com.talvetro.hiledou.beans;

import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;

import java.util.ArrayList;
import java.util.List;

public class BrickGroup extends CachedModel{
	
	private static final long serialVersionUID = 1L;

	public int colspan;

	public List<Brick> bricks;

	public BrickGroup(){
		// Starts with an empty, non-null list.
		bricks = new ArrayList<Brick>();
	}
	@Override
	public String createKey(String id) {
		return "BrickGroup_";
	}

	@Override
    public boolean reloadFromCachedModel(ModelCache modelCache,
            CachedModel cachedModel) {
		this.colspan = ((BrickGroup)cachedModel).colspan;
		// Shares the cached group's list rather than copying it, so later changes through either
		// group show in both.
		this.bricks = ((BrickGroup)cachedModel).bricks;
        return false;
	}
}
