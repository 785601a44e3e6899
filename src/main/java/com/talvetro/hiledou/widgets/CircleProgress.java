/*
 * Combines a progress wheel, a status label and a status image into one RelativeLayout inflated
 * from a layout resource, and provides setters that restyle them. startStuff is the main update
 * path: it passes a raw progress value to the wheel, sets the image and text colour, shows a
 * percentage measured against a full range of 360, and notifies an optional listener. changeStyle
 * swaps the image, colour and label text from one resource-id array and then resets the wheel's
 * count. The three views are looked up once at construction, so the other methods depend on the
 * inflated layout containing the expected ids.
 */
package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.hiledou.lib.R;

public class CircleProgress extends RelativeLayout {

    /**
     * 进度条
     */
    private ProgressWheel delegate;

    /**
     * 文字说明
     */
    private TextView statusText;

    /**
     * 显示的控制图像
     */
    private ImageView statusGraph;

    /**
     * Optional; while null, startStuff still updates the views but notifies no one.
     */
    private OnProgressChangedListener listener;

    public CircleProgress(Context context) {

        super(context);
        // All three constructors end in the same setup, so the child views exist whichever
        // constructor the framework or caller uses.
        initCircleProgress();
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCircleProgress();
    }

    public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initCircleProgress();
    }

    /**
     * 初始化控件
     */
    private final void initCircleProgress() {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // With this layout as root and attachToRoot true, the inflated content is added under this
        // widget and the returned view is this widget, so the lookups below search its own
        // children.
        View view = mInflater.inflate(R.layout.circle_progress, this, true);
        statusText = (TextView) view.findViewById(R.id.progress_tv);
        delegate = (ProgressWheel) view.findViewById(R.id.progressbar);
        statusGraph = (ImageView) view.findViewById(R.id.progress_imageview);
    }

    /**
     * onProgressChanged receives the rounded percentage rather than the raw value;
     * onProgressCompleted takes its place when the raw value is exactly 360.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(int progress);

        void onProgressCompleted();
    }

    public void setListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * 设置UI样式
     * 
     * @param context
     * @param curProgress
     * @param drawableId
     * @param colorId
     */
    public void startStuff(Context context, int curProgress, int drawableId, int colorId) {
        delegate.setProgress(curProgress);
        statusGraph.setImageResource(drawableId);
        statusText.setTextColor(context.getResources().getColor(colorId));
        // The raw progress uses a 0-360 scale: 90 gives 90/360*100 = 25, and 100 gives 27.78,
        // which rounds to 28.
        int percentage = Math.round((float) curProgress / 360f * 100f);
        statusText.setText(percentage + "%");
        if (listener != null) {
            // Only an exact 360 counts as complete, and that call replaces onProgressChanged, so a
            // listener never gets a change event for 100 percent.
            if (360 == curProgress) {
                listener.onProgressCompleted();
            } else {
                listener.onProgressChanged(percentage);
            }
        }
        delegate.invalidate();
    }

    public void changeStyle(Context context, int[] resId) {
        // A null context, a null array or fewer than three ids leaves the widget unchanged; the
        // ids are read as drawable, colour and string in that order.
        if (resId != null && context != null && resId.length >= 3) {
            int drawableId = resId[0];
            int colorId = resId[1];
            int textId = resId[2];
            statusGraph.setImageResource(drawableId);
            statusText.setTextColor(context.getResources().getColor(colorId));
            statusText.setText(textId);
            reset();
        }
    }

    /**
     * 设置进度
     * 
     * @param curProgress
     */
    public void setProgress(int curProgress, boolean isInvalidate) {
        // Passing false requests no redraw here, so several updates can be made before the caller
        // invalidates once.
        delegate.setProgress(curProgress);
        if (isInvalidate)
            delegate.invalidate();
    }

    public void reset() {
        delegate.resetCount();
    }

    /**
     * 设置区间文字说明
     * 
     * @param id
     */
    public void setStatusText(int id) {
        statusText.setText(id);
    }

    /**
     * 设置文字颜色
     * 
     * @param context
     * @param id
     */
    public void setTextColor(Context context, int id) {
        // A null context silently skips the change; setStuffColor and changeStuffColor follow the
        // same rule.
        if (context != null)
            statusText.setTextColor(context.getResources().getColor(id));
    }

    /**
     * 设置圈圈颜色
     * 
     * @param context
     * @param id
     */
    public void setStuffColor(Context context, int id) {
        if (context != null)
            delegate.setBarColor(context.getResources().getColor(id));
    }

    /**
     * 设置显示图像
     * 
     * @param id
     */
    public void setStatusGraph(int id) {
        statusGraph.setImageResource(id);
    }

    /**
     * 仅改变圈圈颜色
     * 
     * @param context
     * @param id
     */
    public void changeStuffColor(Context context, int id) {
        if (context != null)
            delegate.changeBarPaintColor(context.getResources().getColor(id));
    }

}
