/*
 * Lists the player's notifications in a pull-to-refresh list loaded ten at a time, and lets the
 * user run a notification's action or delete one or all of them. The isRefresh flag, set by the
 * pull and end-of-list listeners, decides whether loadNotification replaces the adapter's data
 * from offset 0 or appends from the current count. Deletions go through UserModel, and their
 * results update the adapter and the empty view inside runnables posted to DGCInternal's main
 * handler. The player id comes from the "playerId" intent extra and is sent with every
 * notification request.
 */
package com.talvetro.hiledou.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.NotificationAdapter;
import com.talvetro.hiledou.beans.Notifications;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class UserNotificationActivity extends BaseActivity {
	
	private Header mHeaderBar;
	private NotificationAdapter mAdapter;
	private PullToRefreshListView mListView;
	/**
	 * Read once in onCreate and passed unchanged to every request, even if the extra was absent.
	 */
	private String playerId;
	private View contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listview_activity);
		mLoadingView = findViewById(R.id.loading_process);
		initialise();
		ShowLoadingView();
		playerId = getIntent().getStringExtra("playerId");
		loadNotification();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PAGE_ID", "GAMECENTER_PAGE_NOTIFICATION");
		SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
		
		DSTrackAPI.getInstance().trackEvent("h1");
	}

	private void initialise() {
		Console.poke();
		contentView = findViewById(R.id.content_layout);
		mHeaderBar = (Header) findViewById(R.id.title_bar);
		mHeaderBar.setLeftBtn(R.drawable.btn_back_dark,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mHeaderBar.setTitle(R.string.msg_info);
		mListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListView);
		mAdapter = new NotificationAdapter(this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (!isCanClick()) {
					return;
				}
				// A tracking event with the notification id is sent on every allowed tap, but the
				// action runs only when its action string is non-empty.
				Notifications.Notification notification = (Notifications.Notification) parent.getItemAtPosition(position);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("msg_id", notification.id);
				DSTrackAPI.getInstance().trackEvent("h2", params);
				if (!StringUtil.isEmpty(notification.action)) {
					ActionHelper
							.doAction(UserNotificationActivity.this, notification.action);
				}
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The flag is set before loading, so a pull reloads from offset 0 and a scroll to
				// the last item appends.
				isRefresh = true;
				loadNotification();
			}
		});
		mListView
				.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
					@Override
					public void onLastItemVisible() {
						Console.poke();
						isRefresh = false;
						loadNotification();
					}
				});
	}

	/**
	 * Starts true, so the first load in onCreate replaces the adapter's data instead of appending
	 * to it.
	 */
	private boolean isRefresh = true;

	public void deleteAllMessage(final DialogInterface dialog){
		// Ids are joined with commas and no trailing comma. Example: ids a, b, c give "a,b,c". An
		// empty list sends an empty string.
		String nids = "";
		for(int i =0;i<mAdapter.notifications.size();i++){
			Notifications.Notification notification = (Notifications.Notification) mAdapter
					.getItem(i);
			nids += notification.id;
			if(i!=mAdapter.notifications.size()-1){
				nids+=",";
			}
		}
		UserModel.deleteNotifications(nids,new com.talvetro.hiledou.utils.Callback() {
			@Override
			public void onSuccess(String object) {
				DGCInternal.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						// The dialog is null when this is called from the context menu, so it is
						// dismissed only if one was passed.
						if(dialog!=null){
							dialog.dismiss();
						}
						// The local list is cleared only after the server reports success, and
						// then the empty-record view is shown.
						mAdapter.notifications.clear();
						mAdapter.notifyDataSetChanged();
						Toast t = Toast.makeText(UserNotificationActivity.this, R.string.delete_success,Toast.LENGTH_LONG);
						t.show();
						if (mAdapter.getCount() == 0) {
							contentView.findViewById(R.id.empty_record).setVisibility(View.VISIBLE);
						}
					}
				});
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				DGCInternal.getInstance().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						if(dialog!=null){
							dialog.dismiss();
						}
						Toast.makeText(UserNotificationActivity.this, R.string.delete_fail, Toast.LENGTH_LONG).show();
					}
				});
				
			}
		});
	}
	
	public String[] strs = {"删除该消息", "删除全部消息"};
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The menu item's row id is used as the adapter position for the single delete.
		int position = (int) menuInfo.id;
		switch (item.getItemId()) {
		case 0:
			if(mAdapter!=null){
				final Notifications.Notification notification = (Notifications.Notification) mAdapter
						.getItem(position);
				String nids = notification.id;
				UserModel.deleteNotifications(nids,new com.talvetro.hiledou.utils.Callback() {
					@Override
					public void onSuccess(String object) {
						DGCInternal.getInstance().getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								// The notification is removed by object identity, so the removal
								// still works if positions shift while the request is pending.
								mAdapter.notifications.remove(notification);
								mAdapter.notifyDataSetChanged();
								Toast t = Toast.makeText(UserNotificationActivity.this, R.string.delete_success,Toast.LENGTH_LONG);
								t.show();
								if (mAdapter.getCount() == 0) {
									contentView.findViewById(R.id.empty_record).setVisibility(View.VISIBLE);
								}
							}
						});
						
					}

					@Override
					public void onFail(ErrorMsg errorMsg) {
						DGCInternal.getInstance().getMainHandler().post(new Runnable() {
							@Override
							public void run() {
								Toast t = Toast.makeText(UserNotificationActivity.this,"删除失败，请重试!",Toast.LENGTH_LONG);
								t.show();
							}
						});
						
					}
				});
			}
			break;
			
		case 1:
			// The context-menu path has no dialog to dismiss, hence null.
			deleteAllMessage(null);
			break;
		default:
			break;
		}
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void ReloadData() {
		// Reloads with whatever isRefresh last held, so it may append rather than replace.
		ShowLoadingView();
		loadNotification();
		super.ReloadData();
	}
	
	private void loadNotification() {
		// Offset example: with 23 rows shown and isRefresh false, the request asks for 10 items
		// starting at offset 23. A refresh always starts at 0.
		int offset = 0;
		// The flag is copied now because a later pull or scroll can change isRefresh before this
		// response arrives.
		final boolean refresh = isRefresh;
		if (!isRefresh) {
			offset = mAdapter.getCount();
		}
		// The empty view is hidden while loading, then shown again only if the adapter is still
		// empty when the response comes back.
		showEmpty(contentView, false);
		UserModel.requestNotifications(playerId,10, offset,
				new com.talvetro.hiledou.utils.Callback() {
					@Override
					public void onSuccess(final String object) {
						mListView.onRefreshComplete();
						DissmissLoadingView();
						try {
							contentView.findViewById(R.id.empty_record).setVisibility(View.GONE);
							JSONObject jobj = (JSONObject) JSONValue.parse(object);
							JSONObject jObject = (JSONObject) jobj.get("result");
							Notifications notifications = new Notifications(jObject);
							if (notifications != null) {
								// After a refresh that returned items, the created time of the
								// first item is saved under NOTIFICATIONS_LASTTIME.
								if (refresh) {
									if (notifications.list.size() > 0) {
										DGCInternal.getInstance()
												.getEditor()
												.putLong(
														NOTIFICATIONS_LASTTIME,
														notifications.list
																.get(0).created)
												.commit();
									}
									mAdapter.setData(notifications.list);
								} else {
									mAdapter.addData(notifications.list);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Console.poke(e);
						}
						if (mAdapter.getCount() == 0) {
							showEmpty(contentView,true);
							((TextView)contentView.findViewById(R.id.tv_empty)).setText(R.string.empty_record_old);
						}
					}

					@Override
					public void onFail(ErrorMsg errorMsg) {
						// A failed load shows the empty view only when nothing is listed, so rows
						// already shown stay after a failed paging request.
						if (mAdapter.getCount() == 0) {
							showEmpty(contentView,true);
							((TextView)contentView.findViewById(R.id.tv_empty)).setText(R.string.empty_record);
						}
						mListView.onRefreshComplete();
						DissmissLoadingView();
					}
				});
	}

	/**
	 * Preference key for the newest notification time saved on refresh.
	 */
	public static final String NOTIFICATIONS_LASTTIME = "notifications_lasttime";
}
