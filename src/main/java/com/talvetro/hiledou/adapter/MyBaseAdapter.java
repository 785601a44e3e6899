/*
 * Base list adapter that gives its subclasses a shared click debounce and resource triples for
 * download states. Its own list members report an empty list with no views, for subclasses to
 * override.
 */
package com.talvetro.hiledou.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.internal.DGCInternal;

public class MyBaseAdapter extends BaseAdapter {

	/**
	 * Each RES_ array holds, in order, a drawable, a color and a string resource for one download
	 * state, read by index 0, 1 and 2.
	 */
	public static final int[] RES_WAITING = { R.drawable.icon_suspend,
			R.color.download_state_suspend, R.string.waiting_game };

	public static final int[] RES_TOINSTALL = { R.drawable.icon_install,
			R.color.download_state_install, R.string.toinstall_game };

	public static final int[] RES_UPDATE = { R.drawable.icon_update,
			R.color.download_state_update, R.string.update_game };

	public static final int[] RES_START = { R.drawable.icon_start,
			R.color.download_state_start, R.string.start_game };

	public static final int[] RES_DOWNLOAD = { R.drawable.icon_download,
			R.color.download_state_default, R.string.download_game };

	public static final int[] RES_UNZIPPING = { R.drawable.icon_unzip,
			R.color.download_state_unzip, R.string.unzipping_game };

	public static final int[] RES_INSTALLING = { R.drawable.icon_install,
			R.color.download_state_install, R.string.installing_game };

	public static final int[] RES_GOON = { R.drawable.icon_download,
			R.color.download_state_suspend, R.string.goon_game };
	

	/**
	 * 是否可以点击
	 */
	public boolean isCanClick() {
		boolean isCanClick = false;
		// DGCInternal.gClickTime is static, so the debounce spans every adapter. A click at 1000
		// ms is accepted and stamps the time. One at 1300 ms is refused (300 < 500) without
		// restamping, and one at 1600 ms is accepted.
		if ((System.currentTimeMillis() - DGCInternal.gClickTime) < 500) {
			isCanClick = false;
		} else {
			DGCInternal.gClickTime = System.currentTimeMillis();
			isCanClick = true;
		}
		return isCanClick;
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

}
