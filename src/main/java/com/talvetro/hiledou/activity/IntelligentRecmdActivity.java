/*
 * Shows a paged, pull-to-refresh list of recommended games from one of two sources, chosen once
 * from the launching intent's KEY_FROM byte. Every load goes through refreshData: pull-down,
 * footer scroll, the no-network retry button and ReloadData. refreshData cancels any running
 * TaskUpdate and starts a new one, and the shared isRefresh flag tells that task whether to
 * restart at page 1 and replace the list or to fetch the next page and append it. The activity
 * also listens to DownloadModel and redraws only the row of the game whose download state changed.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.adapter.GameNewAdapter;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.GameModel;
import com.talvetro.hiledou.models.IntelligentRecmdModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.Header;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述： 智能排序 （乐逗推荐，用户猜你喜欢）
 */
public class IntelligentRecmdActivity extends BaseActivity implements DownloadModel.Listener{
	/**
	 * Values matched against the KEY_FROM extra; each picks the header title and the server query,
	 * and setupView passes GameNewAdapter the literal 12 or 13 for them.
	 */
	public static final byte TAG_EDITOR_RECMD = 0x12;// 乐逗推荐
	public static final byte TAG_GUESS_LIKE = 0x13;// 用户猜你喜欢

	public static final String KEY_FROM = "key_from";
	
	private byte value_from;// 来自何处

	private PullToRefreshListView ptrView;
	private List<Game> gameList = new ArrayList<Game>();
	private GameNewAdapter mAdapter;
	private FooterView footerView;
	
	private View contentView;
	
    private View noNetView;
	
	/**
	 * Page sent to the server; onPreExecute resets it to 1 for a refresh and increments it before
	 * a load-more fetch.
	 */
	private int currentPage = 1;
	/**
	 * Set in doInBackground and cleared in onPostExecute; pull-down and footer requests are
	 * ignored while it is true, but the retry button and ReloadData do not check it.
	 */
	private boolean isLoading = false;
	/**
	 * Written by every caller of refreshData just before the call and read by the next
	 * TaskUpdate's onPreExecute and onPostExecute.
	 */
	private boolean isRefresh = true;
		
	private TaskUpdate task;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (null != intent) {
			// Without the extra the screen falls back to the editor-recommended source.
			value_from = intent.getByteExtra(KEY_FROM, TAG_EDITOR_RECMD);// 默认为乐斗官方推荐
		}
		
		setContentView(R.layout.layout_ir_list);
		// Must run before init, which attaches listeners to the ptrView and footerView created
		// here.
		setupView();
		init();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Only switches to the no-network view when offline; nothing reloads when the connection
		// returns until the retry button is pressed.
		if (!NetUtil.isConnecting(this)) {
			noNetView.setVisibility(View.VISIBLE);
	        ptrView.setVisibility(View.GONE);
	        return;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering stops DownloadModel from calling update() on this finished activity.
		DownloadModel.getInstance().removeDownloadListener(this);
		
    	if (task != null && !task.isCancelled()) {
    		task.cancel(true);
    		task = null;
    	}
    	
        footerView = null;
        
        // onPostExecute returns early once mAdapter is null, so a task finishing after destruction
        // leaves the views alone.
        mAdapter = null;
	}

	private void init() {
		DownloadModel.getInstance().addDownloadListener(this);
		
        // Offline, no task starts here and onResume shows the no-network view instead.
        if (NetUtil.isConnecting(this)) {
        	isRefresh = true;
        	refreshData();
        }     
        
		ptrView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (!isLoading) {
				    isRefresh = true;
				    refreshData();
				}
			}
		});
		
		footerView.setScrollStateToFooterCallBack(new FooterView.OnFooterCallBack() {
        	public void requestData() {
        		if (!isLoading) {
				    isRefresh = false;
				    refreshData();
        		}
        	}
        });
	}
	
	/**
	 * 标题
	 */
	private void setHeaderTitle(int resId) {
		Header header = (Header) findViewById(R.id.header_ir);
		header.setTitle(resId);
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
	}
	
	private void setupView() {
		// Any other KEY_FROM value matches neither branch, leaving mAdapter null and the header
		// without a title.
		if (TAG_EDITOR_RECMD == value_from) {// 乐斗官方推荐
			setHeaderTitle(R.string.header_ir_for_editor);
			mAdapter = new GameNewAdapter(this, gameList, 12);
		} else if (TAG_GUESS_LIKE == value_from) {// 用户猜你喜欢
			setHeaderTitle(R.string.header_ir_for_guess_like);
			mAdapter = new GameNewAdapter(this, gameList, 13);
		}
		
		contentView = findViewById(R.id.content_frmlayout);
		
		ptrView = (PullToRefreshListView) findViewById(R.id.ptr_ir);
		ptrView.setAdapter(mAdapter);
		
		noNetView = findViewById(R.id.no_network_view);
        noNetView.findViewById(R.id.network_refresh).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (NetUtil.isConnecting(Hiledou.getInstance_2())) {
            		noNetView.setVisibility(View.GONE);
    		        ptrView.setVisibility(View.VISIBLE);
    		        
    		        isRefresh = true;
    		        refreshData();
        		} else {
            	    ShowNonetLoading(noNetView);
        		}
            }
        });
        
		footerView = new FooterView(ptrView.getRefreshableView(), this.getApplicationContext());
        
        mLoadingView = findViewById(R.id.loading_process);
        
	}
	
	@Override
	public void ReloadData() {
		// Reuses whatever isRefresh was last set to, so it repeats the last kind of load: page 1
		// again after a refresh, or one more page after a load-more.
		refreshData();
	}
	
	private final void refreshData() {
    	// Cancelling first keeps only the newest task's result; the cancelled task's onCancelled
    	// ends the pull animation and hides the loading view.
    	if (task != null && !task.isCancelled()) {
    		task.cancel(true);
    	}
    	
    	task = new TaskUpdate();
    	task.execute();
    }
	
	private class TaskUpdate extends AsyncTask<View, Void, Void> {
		private boolean isNetException = false;
		private List<Game> games;
		// the page's size as the server sent it, before installed games are taken out
		private int sentSize;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isRefresh) {
		    	currentPage = 1;
		    	// The loading view appears only over an empty list; with rows already shown, the
		    	// pull-to-refresh header is the only indicator.
		    	if (gameList.size() == 0) {
		    		ShowLoadingView();
		    	}
			} else {
				currentPage++;
			}
		}
		
		@Override
		protected void onCancelled() {
			if (ptrView != null) {
				ptrView.onRefreshComplete();
			}
			DissmissLoadingView();
		}
		
		@Override
		protected Void doInBackground(View... params) {
			isLoading = true;
			showEmpty(contentView, false);
			try {
				if (TAG_EDITOR_RECMD == value_from) {// 乐斗官方推荐
					games = IntelligentRecmdModel.getLedouIRGames(currentPage);
				} else if (TAG_GUESS_LIKE == value_from) {// 用户猜你喜欢
					games = IntelligentRecmdModel.getZaiyanIRGames(currentPage);
				}
				sentSize = games.size();
				LocalAppModel.removeRecommendDuplicate(IntelligentRecmdActivity.this, games);
			} catch (UpdateFailedException e) {
				e.printStackTrace();
				// On failure games stays null, so onPostExecute leaves the list untouched and
				// hides the footer instead of removing it.
				isNetException = true;
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			DissmissLoadingView();
			isLoading = false;
			
			if (mAdapter == null || ptrView == null) {
				return;
			}
			
			/* 数据加载 */
			DissmissLoadingView();
			if (null != games && mAdapter != null && games.size() != 0) {
				if (isRefresh) {
					gameList.clear();
				}
				gameList.addAll(games);
				mAdapter.notifyDataSetChanged();
			}
			
			/* 最底部 */
			if (games != null && 
				mAdapter != null &&
				sentSize != 0 && 
				(footerView == null || 
				sentSize >= GameModel.RECORD_PER_PAGE)) {
				// The footer is kept ready for another page only when the server sent a full page,
				// counted before installed games were filtered out; a full page with two installed
				// games shows two fewer rows yet still allows loading more.
				if (footerView != null) {
					footerView.restoreState();
				}
			} else {
				// A short or empty page marks the last page and the footer is removed; after a
				// failed request it is only hidden.
				if (!isNetException) {
					// 去掉
					footerView.lastPageRemoveView();
				} else {
					// 隐藏
					footerView.loadFailHideView();
				}
			}
			
			/* 列表无数据 */
			if (mAdapter != null && mAdapter.getCount() == 0) {
				// Checked on the adapter rather than on games, so a failed load-more over existing
				// rows does not show the empty view.
				showEmpty(contentView, true);
			}
			
			/* 下拉列表 */
			if (ptrView != null) {
				ptrView.onRefreshComplete();
			}
		}
	}

	private void update(Game game) {
		if (isFinishing()) {
			return;
		}
		if (game != null) {
			// Rows are tagged with their game's package name, so only that visible row is rebound
			// and an off-screen game is skipped.
			View view = ptrView.findViewWithTag(game.getPackageName());
			if (view != null) {
				// The row keeps its holder under this fixed tag key.
				GameNewAdapter.Holder h = (GameNewAdapter.Holder) view.getTag(-7829368);
				h.updateData(game);
			}
		}
	}

	@Override
	public String getGamePackageName() {
		return null;
	}

	@Override
	public void onStart(Game game) {
		update(game);
	}

	@Override
	public void onUpdate(Game game) {
		update(game);
	}

	@Override
	public void onStop(Game game) {
		update(game);
	}
	
	@Override
	public void onAdd(Game game) {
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

	/**
	 * Install and uninstall events change nothing on this screen.
	 */
	@Override
	public void onInstalled(String packageName) {
	}

	@Override
	public void onUninstalled(String packageName) {
	}
}
