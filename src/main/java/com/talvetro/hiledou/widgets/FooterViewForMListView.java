/*
 * Gives a MultiColumnListView from the PLA library a "load more" footer that asks for more data
 * whenever a scroll state change leaves the last row on screen. The constructor inflates the
 * footer, keeps its content hidden, prepares a spinning animation and registers a PLA scroll
 * listener. On reaching the bottom, unless isLastPage is set, the listener shows the footer with a
 * spinner and loading text and calls the OnFooterCallBack. The caller ends the loading display
 * through hiddenView, loadFailHideView or lastPageRemoveView, and resets everything with
 * restoreState before loading a new list.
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
import android.widget.TextView;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.talvetro.hiledou.lib.R;

public class FooterViewForMListView {

    // 用于检视是否到List底部
    public MultiColumnListView mListView;

    // 监视屏幕是否拉至底部的callback接口
    public OnFooterCallBack onFooterCallBack;

    // 更多
    public View footerView;
    public View lin_more;
    public TextView textView;
    public ImageView imageView;

    public boolean isHaveFooterView = false;
    /**
     * Raised only for the duration of requestData, so any scroll-state change handled inside that
     * call is skipped instead of requesting again.
     */
    public boolean isCallBack = false;
    /**
     * Set by lastPageRemoveView and cleared by restoreState; while true, the bottom of the list
     * triggers nothing.
     */
    public boolean isLastPage = false;

    /**
     * Slower than the single-column footer: 720 degrees every 1200 ms is 600 degrees per second.
     */
    static final int DEFAULT_ROTATION_ANIMATION_DURATION = 1200;

    private final Animation mRotateAnimation;

    public FooterViewForMListView(MultiColumnListView listView, Context mContext) {

        // 检视是否到List底部
        mListView = listView;

        isLastPage = false;

        // 更多（载入更多）
        footerView = LayoutInflater.from(mContext).inflate(R.layout.more_item, null);
        lin_more = footerView.findViewById(R.id.lin_more);
        textView = (TextView) footerView.findViewById(R.id.textView);
        imageView = (ImageView) footerView.findViewById(R.id.imageView);

        Interpolator interpolator = new LinearInterpolator();
        // Rotates around the image's own centre, since both pivots are half of the view's size.
        mRotateAnimation = new RotateAnimation(0, 720, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(interpolator);
        mRotateAnimation.setDuration(DEFAULT_ROTATION_ANIMATION_DURATION);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);

        // The footer row stays in the list, but its visible content is hidden until the first load
        // starts.
        lin_more.setVisibility(View.GONE);
        // Null data and isSelectable false stop the footer from acting as a selectable item.
        mListView.addFooterView(footerView, null, false);

        // 获取用于检视是否自动换页的 callback 接口
        mListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
                // The footer is counted in getCount, so this tests whether the footer row is
                // visible when the scroll state changes.
                if (view.getLastVisiblePosition() == view.getCount() - 1
                        && !isLastPage && !isCallBack) {
                    isCallBack = true;
                    lin_more.setVisibility(View.VISIBLE);
                    // Disabled while the request is pending; restoreState enables it again.
                    lin_more.setEnabled(false);
                    imageView.startAnimation(mRotateAnimation);
                    textView.setText(R.string.loading);
                    if (onFooterCallBack != null) {
                        onFooterCallBack.requestData();
                    }
                    // The flag is cleared right after the synchronous callback, while the loading
                    // display stays until the caller hides it.
                    isCallBack = false;
                }
            }

            // Scroll positions are ignored; only scroll state changes can trigger loading.
            @Override
            public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }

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
        // Unlike the hide methods, this uses INVISIBLE, so the footer keeps its height while
        // empty.
        lin_more.setVisibility(View.INVISIBLE);
        lin_more.setEnabled(true);
        isLastPage = false;
    }
}
