package com.talvetro.hiledou.adapter;

import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.UserNotificationActivity;
import com.talvetro.hiledou.beans.Notifications;
import com.talvetro.hiledou.utils.DateUtils;
import com.talvetro.hiledou.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the message list. A long press on a row opens the delete menu: item 0 deletes that
 * message and item 1 deletes all, titled by the activity's strs; the activity handles the choice.
 */
public class NotificationAdapter extends BaseAdapter implements View.OnCreateContextMenuListener {

	public List<Notifications.Notification> notifications = new ArrayList<Notifications.Notification>();
	private UserNotificationActivity mActivity;

	public NotificationAdapter(UserNotificationActivity activity) {
		mActivity = activity;
	}

	public void setData(List<Notifications.Notification> list) {
		notifications.clear();
		notifications.addAll(list);
		notifyDataSetChanged();
	}

	public void addData(List<Notifications.Notification> list) {
		notifications.addAll(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public Object getItem(int position) {
		return notifications.get(position);
	}

	/**
	 * The id is the position, because the activity uses the context menu's id as the index.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.notification_item, parent, false);
		}
		// The list itself creates the menu, so the menu info carries the row's id.
		parent.setOnCreateContextMenuListener(this);
		Notifications.Notification n = notifications.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(n.title);
		((TextView) convertView.findViewById(R.id.content)).setText(n.content);
		((TextView) convertView.findViewById(R.id.time)).setText(DateUtils.formatUnitTime(n.created).toString());
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
		if (StringUtil.isEmpty(n.icon)) {
			icon.setImageResource(R.drawable.game_default);
		} else {
			Picasso.Instance().load(n.icon).placeholder(R.drawable.game_default).into(icon);
		}
		return convertView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(0, 0, 0, mActivity.strs[0]);
		menu.add(0, 1, 1, mActivity.strs[1]);
	}
}
