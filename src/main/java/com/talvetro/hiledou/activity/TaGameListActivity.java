/*
 * Shows the games played by the player whose playerId comes in the intent, as a paged
 * pull-to-refresh list with a footer for loading more. Pulling down reloads page 1 and replaces
 * the list; reaching the footer loads the next page and appends it. Each result is regrouped into
 * rows of four games for the adapter. isLoadingData stops overlapping requests from the list
 * callbacks, and onStart also starts a load each time the activity becomes visible.
 */
package com.talvetro.hiledou.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.TaGameAdapter;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TaGameListActivity extends BaseActivity {
	private View view;
	private PullToRefreshListView mListView;
	private TaGameAdapter mAdapter;
	public FooterView footerView;
	public ArrayList<List<Game>> mGames = new ArrayList<List<Game>>();
	public ArrayList<Game> mGameInfos = new ArrayList<Game>();
	private int currentPage = 1;
	private String playerId;
	private boolean isRefresh = true;
	public boolean isLoadingData = false;
	private TaskUpdate task;

	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.game_list_header);
			mLoadingView = findViewById(R.id.loading_process);
			playerId = getIntent().getStringExtra("playerId");
			// Without a playerId the views are never bound, so the load started by onStart stops
			// at the null-adapter check in onPostExecute.
			if (playerId != null && !"".equals(playerId)) {
				ShowLoadingView();
				initialise();
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("PAGE_ID", "GAMECENTER_PAGE_ME_GAMEBOX");
                SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
			}
		}

		private void initialise() {
			Header header = (Header) findViewById(R.id.header);
			header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			header.setTitle(R.string.ta_game);
			view = findViewById(R.id.content_layout);
			mListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListview);
			mAdapter = new TaGameAdapter(this);
			mListView.setAdapter(mAdapter);
			mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
						@Override
						public void onRefresh(PullToRefreshBase<ListView> refreshView) {
							if (!isLoadingData) {
								isRefresh = true;
								new TaskUpdate().execute();
							}
						}
					});
			footerView = new FooterView(mListView.getRefreshableView(), this);
			footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {

						@Override
						public void requestData() {
							if (!isLoadingData) {
								isRefresh = false;
								task = new TaskUpdate();
								task.execute();
							}
						}
					});
			// If rows are already present, the footer is put back into its normal state.
			if (mGames != null && mGames.size() != 0) {
				footerView.restoreState();
			}
		}

		private class TaskUpdate extends AsyncTask<View, Void, Void> {
			private List<Game> games;
			private boolean isNetException = false;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				isLoadingData = true;

				// Runs on the main thread before the fetch: a refresh restarts at page 1, a footer
				// request moves to the next page.
				if (isRefresh) {
					currentPage = 1;
				} else {
					currentPage++;
				}
			}

			@Override
			protected Void doInBackground(View... arg0) {
				try {
					isLoadingData = true;
					showEmpty(view, false);
					games = GameModel.getTaPlayedGames(getApplicationContext(), playerId, currentPage);
				} catch (UpdateFailedException e) {
					Console.poke(e);
					isNetException = true;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				isLoadingData = false;
				// A failed append rolls the page back. For example, page 2 goes to 3, the request
				// fails, and the page returns to 2, so the next footer request retries page 3.
				if (isNetException && !isRefresh) {
					currentPage--;
				}
				if (mAdapter == null || mListView == null) {
					return;
				}
				DissmissLoadingView();
				// An empty result means the last page was reached, unless it came from a network
				// error, in which case the footer shows the load failure instead.
				if (games == null || games.size() == 0) {
					if (footerView != null) {
						if (!isNetException) {
							footerView.lastPageRemoveView();
						} else {
							footerView.loadFailHideView();
						}

					}
				} else {
					// mGames is always rebuilt from the whole of mGameInfos. Only a refresh drops
					// the earlier games; a footer load keeps them and appends.
					mGames.clear();
					if (isRefresh) {
						mGameInfos.clear();
					}

					mGameInfos.addAll(games);
					// 每4个游戏分为一行
					List<Game> gs = null;
					// Groups games four per row. For example, 9 games give rows [1–4], [5–8] and
					// [9]: i = 9 starts a new row (9 % 4 == 1), and because it is the last index
					// that partial row is added.
					for (int i = 1; i < mGameInfos.size() + 1; i++) {
						Game g = mGameInfos.get(i - 1);
						if (i % 4 == 1) {
							gs = new ArrayList<Game>();
						}
						gs.add(g);
						if (i % 4 == 0) {
							mGames.add(gs);
						} else if (i == mGameInfos.size() && i % 4 != 0) {
							mGames.add(gs);
						}
					}

					mAdapter.setData(mGames);
					// A page shorter than RECORD_PER_PAGE is treated as the final page, so the
					// footer stops offering more.
					if (footerView != null && games.size() < GameModel.RECORD_PER_PAGE) {
						footerView.lastPageRemoveView();
					} else if (footerView != null) {
						footerView.restoreState();
					}
				}
			// The empty view is shown whenever the adapter has no rows, including after a failed
			// first load.
			if (mAdapter.getCount() == 0) {
				showEmpty(view, true);
			}
			if (mListView != null) {
				mListView.onRefreshComplete();
			}
			}
		}

		@Override
		protected void onStart() {
			super.onStart();
			// Reloads on every onStart; isRefresh is left as the last request set it, so this is
			// either a refresh or another page load.
			new TaskUpdate().execute();
		}
}
