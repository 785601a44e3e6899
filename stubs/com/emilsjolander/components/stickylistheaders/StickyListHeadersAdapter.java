// Stand-in for the StickyListHeaders library's adapter interface: a ListAdapter that groups its items under headers.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

	/** 返回 position 所在分组的头部视图 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/** 同一分组的各项返回同一个 id, 相邻两项 id 不同即开始新的分组 */
	long getHeaderId(int position);
}
