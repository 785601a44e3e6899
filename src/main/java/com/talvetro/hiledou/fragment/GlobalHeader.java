/*
 * Renders the shared top bar as a layout that inflates its own contents and handles its search,
 * notification and more buttons itself. The more button lazily builds one QuickAction menu and
 * reuses it, and that menu calls back onCheckNewVersion, which asks HomeActivity to check for a
 * new version. Callers set the title, which also unhides the bar, hide the bar, and set the
 * notification badge text.
 */
package com.talvetro.hiledou.fragment;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.activity.SearchActivity;
import com.talvetro.hiledou.activity.UserNotificationActivity;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.widgets.quickaction.QuickAction;

public class GlobalHeader extends RelativeLayout implements View.OnClickListener, QuickAction.CheckUpdateListener {

	private TextView mNotifyNum;
	private TextView title;

	private QuickAction mAction;

	/**
	 * This constructor does not inflate the layout, so title and mNotifyNum stay null and no
	 * button gets a listener.
	 */
	public GlobalHeader(Context context) {
		super(context);
	}

	public GlobalHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGlobalHeader();
	}

	public GlobalHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initGlobalHeader();
	}

	private void initGlobalHeader() {
		// Inflating with this view as the attached root makes the header the direct container of
		// the inflated children.
		View view = LayoutInflater.from(getContext()).inflate(R.layout.global_header, this, true);
		view.findViewById(R.id.btnSearch).setOnClickListener(this);
		view.findViewById(R.id.btnNotification).setOnClickListener(this);
		view.findViewById(R.id.btnMore).setOnClickListener(this);
		mNotifyNum = (TextView) view.findViewById(R.id.notify_num);
		title = (TextView) view.findViewById(R.id.title);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSearch:
			DSTrackAPI.getInstance().trackEvent("23");
			Intent it = new Intent(getContext(), SearchActivity.class);
			it.putExtra("SEARCH_FROM", "SEARCH_FROM_HOMEPAGE");
			getContext().startActivity(it);
			break;
		case R.id.btnNotification:
			DSTrackAPI.getInstance().trackEvent("24");
			Player player = DGCInternal.getInstance().getCurrentPlayer();
			Intent intent = new Intent();
			// The badge is hidden as soon as notifications are opened; playerId is empty when
			// there is no current player.
			mNotifyNum.setVisibility(View.GONE);
			intent.putExtra("playerId", player == null ? "" : player.uid);
			intent.setClass(getContext(), UserNotificationActivity.class);
			getContext().startActivity(intent);
			break;
		case R.id.btnMore:
			// The menu is created on the first tap and reused afterwards, with this header
			// registered as its update listener.
			if (mAction == null) {
				mAction = new QuickAction(getContext(), R.layout.menu_more);
				mAction.setCheckUpdateListener(this);
			}
			mAction.show(v);
			break;
		}
	}

	public void setTitle(String name) {
		if (title != null) {
			// Setting a title also shows a header that hide() removed from the layout.
			if (getVisibility() != View.VISIBLE)
				setVisibility(View.VISIBLE);
			title.setText(name);
		}
	}

	public void hide() {
		if (getVisibility() != View.GONE)
			setVisibility(View.GONE);
	}

	public void setMsg(String num) {
		// "0" hides the badge and any other string is shown as given; a null num throws
		// NullPointerException.
		if (num.equals("0")) {
			mNotifyNum.setVisibility(View.GONE);
		} else {
			mNotifyNum.setVisibility(View.VISIBLE);
			mNotifyNum.setText(num + "");
		}
	}

	@Override
	public void onCheckNewVersion() {
		// Only a HomeActivity host handles the request; other contexts ignore it.
		if (getContext() instanceof HomeActivity) {
			((HomeActivity) getContext()).checkNewVersion(true);
		}
	}
}
