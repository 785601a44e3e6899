/*
 * Adds a non-selectable "load more" footer to a ListView and turns reaching the list's last row
 * into a data request. The constructor inflates the footer, hides its content, builds an endlessly
 * spinning animation and installs a scroll listener. When a scroll state change finds the last
 * position visible and isLastPage is false, the listener shows the footer with a spinner and
 * loading text and calls the registered OnFooterCallBack. The caller then ends the loading display
 * with hiddenView, loadFailHideView or lastPageRemoveView, and restoreState clears the last-page
 * flag for a new list.
 */
package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talvetro.hiledou.lib.R;

public class FooterView {

    // 用于检视是否到List底部
    public ListView mListView;

    // 监视屏幕是否拉至底部的callback接口
    public OnFooterCallBack onFooterCallBack;

    // 更多
    public View footerView;
    public View lin_more;
    public TextView textView;
    public ImageView imageView;

    public boolean isHaveFooterView = false;
    /**
     * True only while requestData runs, so a nested scroll-state change during the callback cannot
     * start a second request.
     */
    public boolean isCallBack = false;
    /**
     * Once lastPageRemoveView sets this, reaching the bottom stops triggering loads until
     * restoreState clears it.
     */
    public boolean isLastPage = false;

    static final int DEFAULT_ROTATION_ANIMATION_DURATION = 1000;

    private final Animation mRotateAnimation;

    public FooterView(ListView listView, Context mContext) {

        // 检视是否到List底部
        mListView = listView;

        isLastPage = false;

        // 更多（载入更多）
        footerView = LayoutInflater.from(mContext).inflate(R.layout.more_item, null);
        lin_more = footerView.findViewById(R.id.lin_more);
        textView = (TextView) footerView.findViewById(R.id.textView);
        imageView = (ImageView) footerView.findViewById(R.id.imageView);

        Interpolator interpolator = new LinearInterpolator();
        // Two full turns around the icon's centre per cycle; with the linear interpolator, the
        // 1000 ms duration and infinite restart, the icon spins at a steady 720 degrees per second
        // until cleared.
        mRotateAnimation = new RotateAnimation(0, 720, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(interpolator);
        mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);

        lin_more.setVisibility(View.GONE);
        // Null data and isSelectable false keep the footer row from being selected or clicked like
        // an ordinary item.
        mListView.addFooterView(footerView, null, false);

        // 获取用于检视是否自动换页的 callback 接口
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Checked on every scroll state change, including when scrolling stops; getCount
                // includes the footer, so the last position is the footer row itself.
                if (view.getLastVisiblePosition() == view.getCount() - 1
                        && !isLastPage && !isCallBack) {
                    isCallBack = true;
                    lin_more.setVisibility(View.VISIBLE);
                    lin_more.setEnabled(false);
                    imageView.startAnimation(mRotateAnimation);
                    textView.setText(R.string.loading);
                    if (onFooterCallBack != null) {
                        onFooterCallBack.requestData();
                    }
                    // Reset as soon as the synchronous callback returns; the spinner and loading
                    // text stay until the caller hides them.
                    isCallBack = false;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    /**
     * callback接口
     */
    public interface OnFooterCallBack {
        public void requestData();
    }

    /**
     * 获取拉至底部的 callback 接口，检视是否自动换页
     * 
     * @param cb
     */
    public void setScrollStateToFooterCallBack(OnFooterCallBack cb) {
        onFooterCallBack = cb;
    }

    /**
     * 最后一页，隐藏更多
     */
    public void lastPageRemoveView() {
        lin_more.setVisibility(View.GONE);
        isLastPage = true;
    }

    /**
     * 取消显示界面loading
     */
    public void loadFailHideView() {
        imageView.clearAnimation();
        lin_more.setVisibility(View.GONE);
    }

    /**
     * 隐藏更多
     */
    public void hiddenView() {
        imageView.clearAnimation();
        lin_more.setVisibility(View.GONE);
    }

    /**
     * 还原为最初始的界面
     */
    public void restoreState() {
        imageView.clearAnimation();
        // INVISIBLE keeps the row's space, unlike GONE, and re-enabling undoes the disabling
        // applied when loading started.
        lin_more.setVisibility(View.INVISIBLE);
        lin_more.setEnabled(true);
        isLastPage = false;
    }
}
