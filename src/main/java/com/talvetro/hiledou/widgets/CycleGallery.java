package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

/**
 * Gallery in which each fling moves one item, as a single DPAD key step, whatever its velocity.
 */
public class CycleGallery extends Gallery implements GestureDetector.OnGestureListener {

    /**
     * 初始化的item位置
     */
    public int cposition = 0;

    /**
     * 是否正向增加
     */
    public boolean increase = true;
    /**
     * 总item数 number of item
     */
    private int itemSize = 0;

    /**
     * Set when the adapter or its data changes, so that the next layout pass lays out the items
     * even though the bounds stayed the same.
     */
    private boolean mRelayout = false;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mRelayout = true;
        }

        @Override
        public void onInvalidated() {
            mRelayout = true;
        }
    };

    /**
     * gallery滑动
     * 
     * @param context
     * @param attrs
     */
    public CycleGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CycleGallery(Context context) {
        super(context);
    }

    /**
     * 获得最大child数
     * 
     * @return
     */
    public int getItemSize() {
        return itemSize;
    }

    /**
     * 设置最大child数
     * 
     * @param itemSize
     */
    public void setItemSize(int itemSize) {
        this.itemSize = itemSize;
    }

    /**
     * 由e2到e1
     * 
     * @param e1
     * @param e2
     * @return
     */
    private final boolean isScrollingLeft(MotionEvent e1, MotionEvent e2) {
        // True when the finger ended to the right of where it started.
        return e2.getX() > e1.getX();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (getAdapter() != null) {
            getAdapter().unregisterDataSetObserver(mObserver);
        }
        mRelayout = true;
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout passes with unchanged bounds are skipped, so children are only repositioned when
        // the size or position changes, or the adapter or its data has changed.
        if (changed || mRelayout) {
            mRelayout = false;
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        int kEvent;
        if (isScrollingLeft(e1, e2)) {
            increase = false;
            kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
        } else { // Check if scrolling right.
            increase = true;
            kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;

        }

        // From position 0, selection first jumps to itemSize so that a left step does not stop at
        // the start. setItemSize must have been called before flinging.
        if (this.getSelectedItemPosition() == 0) {
            this.setSelection(itemSize, true);
        }

        // Returning true consumes the fling, so Gallery's own velocity-based scrolling never runs.
        onKeyDown(kEvent, null);
        return true;

    }

}
