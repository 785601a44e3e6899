package com.talvetro.hiledou.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.GameNewAdapter;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LotteryModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 抽奖游戏列表, opened from the lottery web page. Lists lottery/games page by page (pull to refresh,
 * footer for the next page). Rows are lottery rows of GameNewAdapter: downloading a game from
 * here records it, and installing it later gives the device a lottery chance.
 */
public class LotteryGameActivity extends BaseActivity implements DownloadModel.Listener {

	private static final int RECORD_PER_PAGE = 20;

	private View contentView;
	private PullToRefreshListView mListView;
	private GameNewAdapter mAdapter;
	private FooterView footerView;
	private List<Game> mGames = new ArrayList<Game>();
	/** 已加载的页数, 从1开始 */
	private int currentPage = 0;
	private boolean isRefresh = true;
	private boolean isLoadingData = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_list_header);
		mLoadingView = findViewById(R.id.loading_process);
		Header header = (Header) findViewById(R.id.header);
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		header.setTitle("抽奖游戏");
		contentView = findViewById(R.id.content_layout);
		mListView = (PullToRefreshListView) findViewById(R.id.pullToRefreshListview);
		mAdapter = new GameNewAdapter(this, mGames, GameNewAdapter.SPECIFY_ACTIVITY_LOTTERY);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				load(true);
			}
		});
		footerView = new FooterView(mListView.getRefreshableView(), this);
		footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {
			@Override
			public void requestData() {
				load(false);
			}
		});
		DownloadModel.getInstance().addDownloadListener(this);
		ShowLoadingView();
		load(true);
	}

	@Override
	protected void onDestroy() {
		DownloadModel.getInstance().removeDownloadListener(this);
		super.onDestroy();
	}

	@Override
	public void ReloadData() {
		ShowLoadingView();
		load(true);
		super.ReloadData();
	}

	/**
	 * A refresh loads page 1 and replaces the list; otherwise the page after the last loaded one
	 * is added. Nothing starts while a load is running.
	 */
	private void load(boolean refresh) {
		if (isLoadingData) {
			if (refresh) {
				mListView.onRefreshComplete();
			}
			return;
		}
		isRefresh = refresh;
		new TaskUpdate().execute();
	}

	private class TaskUpdate extends AsyncTask<Void, Void, List<Game>> {
		private int page;

		@Override
		protected void onPreExecute() {
			isLoadingData = true;
			page = isRefresh ? 1 : currentPage + 1;
			showEmpty(contentView, false);
		}

		@Override
		protected List<Game> doInBackground(Void... params) {
			try {
				return LotteryModel.getLotteryGame(page);
			} catch (UpdateFailedException e) {
				Console.poke(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Game> games) {
			isLoadingData = false;
			DissmissLoadingView();
			mListView.onRefreshComplete();
			if (games == null) {
				footerView.loadFailHideView();
			} else {
				currentPage = page;
				if (page == 1) {
					mGames.clear();
				}
				mGames.addAll(games);
				mAdapter.notifyDataSetChanged();
				// A short page is the last one.
				if (games.size() < RECORD_PER_PAGE) {
					footerView.lastPageRemoveView();
				} else {
					footerView.restoreState();
				}
			}
			if (mGames.isEmpty()) {
				showEmpty(contentView, true);
			}
		}
	}

	/**
	 * Applies a download event to the game's row when it is on screen.
	 */
	private void update(Game game) {
		View row = mListView.findViewWithTag(game.getPackageName());
		if (row != null) {
			((GameNewAdapter.Holder) row.getTag(GameNewAdapter.VIEW_TAG)).updateData(game);
		}
	}

	@Override
	public void onAdd(Game game) {
		update(game);
	}

	@Override
	public void onUpdate(Game game) {
		update(game);
	}

	@Override
	public void onStart(Game game) {
		update(game);
	}

	@Override
	public void onStop(Game game) {
		update(game);
	}

	@Override
	public void onPending(Game game) {
		update(game);
	}

	@Override
	public void onSilentInstalling(Game game) {
		update(game);
	}

	@Override
	public void onSilentInstallFailed(Game game) {
		update(game);
	}

	@Override
	public void onInstalled(String packageName) {
	}

	@Override
	public void onUninstalled(String packageName) {
	}

	@Override
	public String getGamePackageName() {
		return null;
	}
}
