package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talvetro.hiledou.R;

/**
 * Entries of the user centre grid. getItem gives the label, which UserActivity dispatches on, so
 * the labels must stay exactly these words. A visitor sees only the entries about that player.
 */
public class UserCenterAdapter extends BaseAdapter {

	private static final String[] ITEMS_ME = { "消息", "关注", "粉丝", "评论", "动态", "帐户设置", "联系客服" };
	private static final String[] ITEMS_OTHER = { "动态", "关注", "粉丝", "评论" };

	private Activity mActivity;
	private String[] mItems;

	public UserCenterAdapter(Activity activity, boolean isMe) {
		mActivity = activity;
		mItems = isMe ? ITEMS_ME : ITEMS_OTHER;
	}

	@Override
	public int getCount() {
		return mItems.length;
	}

	@Override
	public Object getItem(int position) {
		return mItems[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.user_center_item, parent, false);
		}
		((TextView) convertView).setText(mItems[position]);
		return convertView;
	}
}
