/*
 * Shows a paged, pull-to-refresh list of Weibo posts for the Player passed in the intent extra
 * "player". onStart and the footer's scroll callback append the next page, using the adapter's
 * current row count as the offset. A pull-down refresh reloads from offset 0 and replaces the
 * rows. isLoadingData is set before each request and cleared in both callbacks, so only one
 * request runs at a time. The footer is removed once a page comes back shorter than
 * WeiboModel.PAGE_SIZE.
 */
package com.talvetro.hiledou.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.WeiboAdapter;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Weibo;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.WeiboModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class WeiboListActivity extends BaseActivity {

	private PullToRefreshListView mListView;
	private View mEmptyRecord;

	private WeiboAdapter mWeiboAdapter;
	private View view;
	private TaskUpdate task;

	private int currentPage = 1;

	public FooterView footerView;

	/**
	 * Set to true on every pull-down; only TaskUpdate.onPreExecute reads it, to choose between
	 * resetting and advancing currentPage.
	 */
	private boolean isRefresh = true;

	/**
	 * Guards loadWeiboWall against overlapping requests; it is public so it can be read outside
	 * this class.
	 */
	public boolean isLoadingData = false;

	/**
	 * Stays null when the intent has no "player" extra, and then loadWeiboWall never sends a
	 * request.
	 */
	private Player player = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_list_header);
		mLoadingView = findViewById(R.id.loading_process);
		mEmptyRecord = findViewById(R.id.empty_record);
		// The empty placeholder stays hidden until a response leaves the adapter with no rows.
		showEmpty(mEmptyRecord, false);
		player = (Player) getIntent().getSerializableExtra("player");
		ShowLoadingView();
		initialise();

		HashMap<String, String> param = new HashMap<String, String>();
		param.put("PAGE_ID", "GAMECENTER_PAGE_ME_GAMEBOX");
		SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", param);

	}

	private void initialise() {
		Header header = (Header) findViewById(R.id.header);
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		header.setTitle("最新动态");
		view = findViewById(R.id.content_layout);
		mListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListview);
		mWeiboAdapter = new WeiboAdapter(this);
		mListView.setAdapter(mWeiboAdapter);
		mListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						isRefresh = true;
						// isClear true makes the request use offset 0 and replace the adapter's
						// rows rather than append to them.
						loadWeiboWall(player, true);
					}
				});
		footerView = new FooterView(mListView.getRefreshableView(), this);
		footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {
			public void requestData() {
				// The footer can ask for data repeatedly while the list scrolls; this skips the
				// call while a request is still in flight.
				if (!isLoadingData) {
					loadWeiboWall(player, false);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, appending from the current count: the first start loads offset 0,
		// and returning to the screen fetches the next page.
		loadWeiboWall(player, false);
	}

	public void loadWeiboWall(Player player, final boolean isClear) {
		if (player != null && !isLoadingData) {
			int offset = 0;
			if (!isClear) {
				// Appending continues from the rows already shown, e.g. 20 rows gives offset 20.
				offset = mWeiboAdapter.getCount();
			}
			isLoadingData = true;
			WeiboModel.requestWeiboWall(player.uid, WeiboModel.PAGE_SIZE, offset,
					new Callback() {
						@Override
						public void onSuccess(String data) {
							try {

								DissmissLoadingView();
								JSONObject returnObject = (JSONObject) JSONValue
										.parse(data);
								JSONArray array = (JSONArray) returnObject
										.get("result");
								List<Weibo> weiboList = new ArrayList<Weibo>();
								// An element that is not a JSON object throws ClassCastException,
								// which the catch below turns into a parse-error toast.
								for (Object str : array) {
									weiboList.add(new Weibo((JSONObject) str));
								}
								// An empty page leaves the adapter untouched, so an empty refresh
								// keeps the old rows and only drops the footer.
								if (weiboList == null || weiboList.size() == 0) {
									footerView.lastPageRemoveView();
								} else {
									if (isClear) {
										mWeiboAdapter.setData(weiboList);
									} else {
										mWeiboAdapter.addData(weiboList);
									}
									if(mWeiboAdapter.getCount()==0){
										view.setVisibility(View.GONE);
										showEmpty(mEmptyRecord, true);
										((TextView)mEmptyRecord.findViewById(R.id.tv_empty)).setText("暂时没有任何信息");
									}else{
										showEmpty(mEmptyRecord, false);
									}
									// A short page marks the end; e.g. if PAGE_SIZE were 10, a
									// page of 7 removes the footer, while a full page of 10
									// restores it for the next load.
									if (footerView != null
											&& weiboList.size() < WeiboModel.PAGE_SIZE) {
										footerView.lastPageRemoveView();
									} else {
										footerView.restoreState();
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
								DGCInternal.getInstance().makeToast(
										R.string.error_server_parse);
							}
							// This runs after the try block, so a parse failure still releases the
							// loading flag and ends the refresh animation.
							isLoadingData = false;
							mListView.onRefreshComplete();
						}

						@Override
						public void onFail(Callback.ErrorMsg error) {
							DissmissLoadingView();
							DGCInternal.getInstance().makeToast(error.msg);
							isLoadingData = false;
							mListView.onRefreshComplete();
						}
					});
		}

	}

	private class TaskUpdate extends AsyncTask<View, Void, Void> {

		@Override
		protected Void doInBackground(View... params) {
			try {
				showEmpty(view, false);
				loadWeiboWall(player, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			isLoadingData = false;
			DissmissLoadingView();
			mListView.onRefreshComplete();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A refresh restarts the page count at 1, and any other load advances it by one.
			if (isRefresh) {
				currentPage = 1;

			} else {
				currentPage++;
			}
		}

	}

}
