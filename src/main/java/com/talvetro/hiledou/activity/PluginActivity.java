/*
 * Lists custom emoticon packets in a pull-to-refresh list and lets the user install or remove each
 * one. TaskUpdate fetches the packets from PacketModel in the background. It then marks each
 * packet installed if its name is in the local plugin table, and passes the list to
 * PluginPacketAdapter. onCreate always starts a fetch. Pull-to-refresh and the no-network retry
 * button start one only when isLoading is false. Each row's button either deletes the packet
 * locally or downloads its file list and stores it as a CustomPlugin.
 */
package com.talvetro.hiledou.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.CustomPlugin;
import com.talvetro.hiledou.beans.Plugin;
import com.talvetro.hiledou.beans.PluginPacket;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.models.PacketModel;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.Header;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Set;

public class PluginActivity extends BaseActivity {

	private PullToRefreshListView mListView;
	public PluginPacketAdapter packetAdapter;
	private View noNetView;
	public static final int LOAD_PACKAGE = 8;
	private TaskUpdate task;
	/**
	 * True from the moment a fetch starts until onPostExecute resets it. Pull-to-refresh and the
	 * retry button set it before executing, and doInBackground sets it again.
	 */
	private boolean isLoading = false;private View contentView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plugin);
		
		mLoadingView = findViewById(R.id.loading_process);
		Header header = (Header) findViewById(R.id.header);
		header.setTitle("自定义表情");
		mListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListview);
		contentView=findViewById(R.id.content_layout);
		packetAdapter = new PluginPacketAdapter(this);
		mListView.setAdapter(packetAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isLoading) {
					isLoading = true;
					// Cancelling an unfinished earlier task means AsyncTask will not run its
					// onPostExecute, so it cannot overwrite the new result.
					if (task != null && !task.isCancelled()) {
						task.cancel(true);
					}
					task = new TaskUpdate();
					task.execute();
				}
			}
		});
		noNetView = findViewById(R.id.no_network_view);
		View btn = noNetView.findViewById(R.id.network_refresh);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// While still offline the button does nothing. When online but a fetch is already
				// running, it only shows the loading state over the no-network view.
				if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
					if (!isLoading) {
						noNetView.setVisibility(View.GONE);
						mListView.setVisibility(View.VISIBLE);
						isLoading = true;
						if (task != null && !task.isCancelled()) {
							task.cancel(true);
						}
						task = new TaskUpdate();
						task.execute();
					}else{
						ShowNonetLoading(noNetView);
					}
				}
			}
		});
		// When offline, the no-network view replaces the list, but the initial fetch below still
		// runs.
		if (!NetUtil.isConnecting(Hiledou.getInstance_2())) {
			noNetView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
		}
		task = new TaskUpdate();
		task.execute();
	}

	private class TaskUpdate extends AsyncTask<View, Void, Void> {
		/**
		 * Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
		 * thread after the background step finishes.
		 */
		List<PluginPacket> packets;

		@Override
		protected Void doInBackground(View... arg0) {
			isLoading = true;
			packets = PacketModel.madeAllPacketList();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			DissmissLoadingView();
			isLoading = false;
			if (packetAdapter != null && mListView != null) {
				// A null or empty result leaves the adapter's earlier data as it was. Only a
				// non-empty list replaces it.
				if (packets != null && packetAdapter != null && packets.size() != 0) {
					// Installed state is matched by packet_name against the stored names, not by
					// id.
					Set<String> names = DataBase.getInstance().getTablePlugin()
							.getNames();
					for (PluginPacket item : packets) {
						item.installed = names.contains(item.packet_name);
					}
					packetAdapter.setData(packets);
					packetAdapter.notifyDataSetChanged();
				}
				// The count is zero only while the adapter has never received data and is not
				// marked failed. This happens when the very first fetch returns nothing usable.
				if(packetAdapter!=null && packetAdapter.getCount()==0){
					showEmpty(contentView, true);
				}
				if(mListView!=null){
					// Stops the pull-to-refresh animation whether or not data arrived.
					mListView.onRefreshComplete();
				}
			}
		}
	}

	public class PluginPacketAdapter extends BaseAdapter {
		private Activity mActivity;

		public PluginPacketAdapter(Activity activity) {
			mActivity = activity;
		}

		private boolean mFailed;
		private boolean mEmpty;

		/**
		 * Failed gives one error row and null data gives no rows. An empty list gives one "no
		 * data" row and sets mEmpty. Otherwise there is one row per packet. Holder.setData reads
		 * mEmpty, so it relies on getCount having run first.
		 */
		@Override
		public int getCount() {
			if (mFailed)
				return 1;
			else if (mData == null)
				return 0;
			else if (mData != null && mData.size() == 0) {
				mEmpty = true;
				return 1;
			} else {
				mEmpty = false;
				return mData.size();
			}
		}

		@Override
		public PluginPacket getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// The Holder constructor stores itself as the row view's tag, so a recycled view gives
			// back its holder.
			if (convertView == null) {
				holder = new Holder();
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder.setData(position);
			return holder.parent;
		}

		private List<PluginPacket> mData;

		public void setData(List<PluginPacket> data) {
			// A null list counts as a load failure.
			mFailed = data == null;
			mData = data;
			notifyDataSetChanged();
		}

		public void setFailed(boolean failed) {
			this.mFailed = failed;
			notifyDataSetChanged();
		}

		public void updateData(List<PluginPacket> data) {
			// A null list is ignored when data already exists, so the previous rows stay visible.
			// For example, with three packets loaded, updateData(null) changes nothing.
			if (data != null || mData == null)
				setData(data);
		}

		class Holder {
			View parent;
			View dataLayout;
			ImageView icon;
			TextView name;
			Button submit;
			TextView error;
			PluginPacket plugin;

			Holder() {
				parent = mActivity.getLayoutInflater().inflate(
						R.layout.plugin_package_item, null);
				parent.setTag(this);
				dataLayout = parent.findViewById(R.id.data_layout);
				icon = (ImageView) parent.findViewById(R.id.icon);
				name = (TextView) parent.findViewById(R.id.name);
				submit = (Button) parent.findViewById(R.id.submit);
				error = (TextView) parent.findViewById(R.id.error);
				submit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (plugin != null) {
							if (plugin.installed) {
								// Removal only touches the local table, keyed by id, and flips the
								// label at once, with no network call.
								DataBase.getInstance().getTablePlugin()
										.deletePlugin(plugin.id);
								plugin.installed = (false);
								submit.setText(plugin.installed ? "删除" : "下载");
							} else {
								ShowLoadingView();
								// Captured at click time, because the holder's plugin field is
								// reassigned if this row is recycled before the callback returns.
								final PluginPacket target = plugin;
								PacketModel.madeFileList(plugin.id,
										new PacketModel.PacketCallBack() {

											@Override
											public void onSuccess(
													List<Plugin> items) {
												// Only a non-empty file list is stored. On an empty
												// list or a failure the packet stays uninstalled and
												// only the loading view is dismissed.
												if (items != null
														&& items.size() != 0) {
													CustomPlugin custom = new CustomPlugin(
															target, items);
													DataBase.getInstance()
															.getTablePlugin()
															.insertOrUpdate(
																	custom);
													target.installed = (true);
													submit.setText(plugin.installed ? "删除"
															: "下载");
												}
												DissmissLoadingView();
											}

											@Override
											public void OnFail(com.talvetro.hiledou.utils.Callback.ErrorMsg msg) {
												DissmissLoadingView();
											}
										});
							}
						}
					}
				});
			}

			void setData(int pos) {
				// Packet rows show only when the adapter is neither failed nor empty. Otherwise
				// the single row shows the matching message.
				if (!mFailed && !mEmpty) {
					dataLayout.setVisibility(View.VISIBLE);
					error.setVisibility(View.GONE);
					plugin = getItem(pos);
					Picasso.Instance().load(plugin.packet_icon)
							.placeholder(R.drawable.game_default).into(icon);
					name.setText(plugin.packet_name);
					submit.setText(plugin.installed ? "删除" : "下载");
				} else {
					dataLayout.setVisibility(View.GONE);
					error.setVisibility(View.VISIBLE);
					if (mFailed)
						error.setText("数据加载失败,请重试!");
					else
						error.setText("没有数据哦!");

				}
			}
		}
	}
}
