/*
 * A RelativeLayout that keeps keyed tags in its own lazily created map instead of the framework's
 * keyed tag storage, and that can inflate a layout resource into itself.
 */
package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps keyed tags in its own map, so setTag(key, data) and getTag(key)
 * accept any int as a key.
 */
public class ViewFixedTags extends RelativeLayout {
    private Map<Integer, Object> mTags;

    public ViewFixedTags(Context context) {
        super(context);
    }

    public ViewFixedTags(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewFixedTags(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTag(int key, Object tag) {
        if (mTags == null) {
            // The map is created on the first setTag call, so a view that never uses keyed tags
            // allocates none.
            mTags = new HashMap<Integer, Object>();
        }
        // Reusing a key replaces the earlier tag.
        mTags.put(key, tag);
    }

    @Override
    public Object getTag(int key) {
        // Returns null both before any tag is set and for a key that was never stored.
        return (mTags == null) ? null : mTags.get(key);
    }

    public ViewFixedTags init(int layoutRes) {
        // Passing this as the root attaches the inflated views as children of this layout;
        // returning this allows chaining after construction.
        inflate(getContext(), layoutRes, this);
        return this;
    }

}
