package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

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
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Layout passes with unchanged bounds are skipped, so children are only repositioned when
        // the size or position changes.
        if (changed) {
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
