/*
 * LinearLayout that reports size changes to a listener together with the height it had when first
 * drawn. onDraw records that height once, and onSizeChanged hands it over as the fifth argument.
 * Before the first draw that argument is 0.
 */
package com.talvetro.hiledou.face;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class ResizeLinearLayout extends LinearLayout {
    public static final String LISTVIEW_TAG = "tag";
    private OnSizeChangedListener mSizeChangedListener;
    /**
     * Height captured at the first onDraw; after that it is only read.
     */
    public int h;
    private boolean isOpenKeyboard = true;
    private boolean mFirst = true;
	public ResizeLinearLayout(Context context) {
		super(context);
		// Without this, a LinearLayout skips onDraw, and h would never be recorded.
		setWillNotDraw(false);
	}

	public ResizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	    // True only when the new height equals the recorded first-draw height.
	    isOpenKeyboard = h==this.h;
		if(mSizeChangedListener != null) {
            mSizeChangedListener.sizeChanged(w, h, oldw, oldh,this.h);
        }
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	public void setOnSizeChangedListener(OnSizeChangedListener l) {
		mSizeChangedListener = l;
	}
	
	public interface OnSizeChangedListener{
		void sizeChanged(int w, int h, int oldw, int oldh,int oh);
	}

    @Override
    protected void onDraw(Canvas canvas) {
        if(mFirst){
            mFirst = false;
            h = getHeight();
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ev.getAction();
        // Never intercepts, so children receive every touch event.
        return false;
    }
    
}
