/*
 * Runs the "my games" box screen: a paged grid of installed and downloading games, an
 * editor-recommendation strip, and buttons for mute, memory clearing and edit mode. The grid list
 * is built by merging installed games, pending updates and downloads in getGames and
 * UpdateCheckTask, then handed to the adapter. The fragment registers itself with DownloadModel so
 * download and install callbacks refresh single tiles or rebuild the list. The recommendation list
 * is restored from a cache keyed by ID_IRECMDS_LEDOU, then refreshed by a network task. Callbacks
 * guard on isAdded and on mPager or mAdapter, which onDestroyView sets to null.
 */
package com.talvetro.hiledou.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.mdroid.cache.CachedList;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.BaseFragment;
import com.talvetro.hiledou.Hiledou;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.GameInfoActivity;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.adapter.MyGameAdapter;
import com.talvetro.hiledou.adapter.RecmdGameAdapter;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.exceptions.UpdateFailedException;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.managers.UpdateManager;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.DownloadModelImpl;
import com.talvetro.hiledou.models.GameTraceEventModel;
import com.talvetro.hiledou.models.IntelligentRecmdModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.NetUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.FooterView;
import com.talvetro.hiledou.widgets.HorizontalListView;
import com.talvetro.hiledou.widgets.quickaction.ClearMemoryPopup;
import com.talvetro.hiledou.widgets.quickaction.GameBoxMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BoxFragment extends BaseFragment implements DownloadModel.Listener {
	
	private ViewPager mPager;
	private MyGameAdapter mAdapter;
	/**
	 * Column count from the last layout pass; 0 means not yet computed, so the next layout always
	 * recomputes it.
	 */
	private int mNumColumns = 0;
	private List<AbstractGame> mApps;
	/**
	 * Package whose page should be shown once the adapter and list can resolve it; changePage
	 * stores it when it cannot act yet and clears it after moving the pager.
	 */
	private String mServicePackageName;
	private GameBoxMenu mGameMenu;
	private UpdateCheckTask mUpdateCheckTask;
	private Dialog mDownloadDialog;
	/**
	 * Written by UpdateCheckTask on its background thread and read by getGames and onInstalled to
	 * link installed games to their pending updates.
	 */
	private List<Game> mUpdateGames;
	private boolean mUpdateSystemInfo;
	public boolean isLoading = false;
	private View lineView;
	public FooterView footerView;
	private View editorRecmdView;
	
	private final static String ID_IRECMDS_LEDOU = "ir_ledou";
	/**
	 * The same instance is handed to ledouIRecmdAdapter and is never reassigned, so every refresh
	 * uses clear and addAll and then notifies the adapter.
	 */
	private List<Game> mLedouIRList = new ArrayList<Game>();	
	private RecmdGameAdapter ledouIRecmdAdapter;
	
	/**
	 * Recomputes how many icons fit in the pager's height after each layout. For example, pager
	 * height 800, decor height 80 and icon size 120 give floor(720 / 120) = 6. Only a change in
	 * that count resets the adapter and retries any pending page jump.
	 */
	ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		
		@Override
		public void onGlobalLayout() {
			final float iconThumbnailSize = getResources().getDimensionPixelSize(R.dimen.icon_thumbnail_size);
			final int decorHeight = mPager.findViewById(R.id.decor).getHeight();
			final int numColumns = (int)Math.floor((mPager.getHeight() - decorHeight) / iconThumbnailSize);
			
			if (mAdapter != null && mNumColumns != numColumns) {
				mNumColumns = numColumns;
				mAdapter.setCount(mNumColumns, 4);
				
				changePage(mServicePackageName);
			}
		}
	};
	private boolean firstLoading = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeDownloadListener in onDestroy, so callbacks arrive for the whole
		// fragment lifetime, including while no view exists.
		DownloadModel.getInstance().addDownloadListener(this);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.box, container, false);
		mLoadingView = v.findViewById(R.id.loading_process);
		initialise(v);
		initIntelligentRecmdView(v);
		return v;
	}
	
	/**
	 * Wires the "more" link and the horizontal recommendation list. Item clicks open the game's
	 * info page and send a tracking event carrying the channel, the clicked position and the game
	 * id. The click is ignored while the list is empty.
	 */
	private final void initIntelligentRecmdView(View view) {
		TextView moreEditorRecmd = (TextView) view.findViewById(R.id.more_editor_recmd_tv);
		moreEditorRecmd.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toMoreIRecmdGame(getActivity(), (byte) 18);
				Utils.addTrack("t5");
			}
		});
		HorizontalListView editorRecmdView = (HorizontalListView) view.findViewById(R.id.editor_recmd_hlv);
		editorRecmdView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mLedouIRList != null && mLedouIRList.size() > 0) {
					toGameInfo(getActivity(), mLedouIRList.get(position), GameInfoActivity.PAGE_ID[2]);
					
					HashMap<String, String> args = new HashMap<String, String>();
					args.put("channel", DGCInternal.getInstance().getChannelId());
					args.put("edit_id", new StringBuilder().append(position).toString());
					args.put("game_id", mLedouIRList.get(position).getId());
					DSTrackAPI.getInstance().trackEvent("t4", args);
				}
			}
		});
		ledouIRecmdAdapter = new RecmdGameAdapter(getActivity(), mLedouIRList, (byte) 17);
		editorRecmdView.setAdapter(ledouIRecmdAdapter);
	}
	
	/**
	 * 保存编辑推荐游戏列表至缓存
	 * @param games 编辑推荐游戏列表
	 */
	private final void saveLedouIR2Cache(List<Game> games) {
		CachedList<Game> list = new CachedList<Game>(ID_IRECMDS_LEDOU);
		list.addAll(games);
		list.save(Hiledou.getInstance_2().getModelCache());
	}
	
	private void initialise(View v) {
		mPager = (ViewPager)v.findViewById(R.id.pager);
		mAdapter = new MyGameAdapter(this);
		mAdapter.setEmptyView(v.findViewById(R.id.empty));
		mPager.setAdapter(mAdapter);
		// Removed again in onDestroyView, before mPager is set to null.
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
		lineView = v.findViewById(R.id.line_gamebox_view);
		editorRecmdView = v.findViewById(R.id.editor_recmd_gamebox);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setSilectView();
		setClearMemView();
		setEditModelView();
		
		// Keeps the polling thread below alive. onStop clears it, and the loop ends after its
		// current two-second sleep.
		mUpdateSystemInfo = true;
		
		// Refreshes the memory indicator every 2000 ms. The view work is posted to the UI thread
		// because the loop runs on a background thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (mUpdateSystemInfo) {
					post(new Runnable() {
						public void run() {
							setClearMemView();
						}
					});
					
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {}
				}
			}
		}).start();
	}
	
	@Override
	public void onStop() {
		mUpdateSystemInfo = false;
		super.onStop();
	}
	
	private void post(Runnable runnable) {
		getActivity().runOnUiThread(runnable);
	}
	
	/**
	 * Sets the mute icon from the stored mute state and attaches the toggle handler; it does
	 * nothing when the view is gone.
	 */
	private void setSilectView() {
		View view = getView();
		
		if (view != null) {
			boolean mute = DGCInternal.getInstance().isStreamMute();
			if (mute) {
				((TextView) view.findViewById(R.id.silence)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_silenceoff_selector, 0, 0);
			} else {
				((TextView) view.findViewById(R.id.silence)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_silenceon_selector, 0, 0);	
			}
			view.findViewById(R.id.silence).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
				     DSTrackAPI.getInstance().trackEvent("u7");
				     
					setSilentMode();
				}
			});
		}
	}
	
	/**
	 * Labels the edit button from the adapter's current delete mode. A click toggles the mode and
	 * then relabels from the new state, so the label always follows the adapter. The tracking
	 * event is sent only when entering edit mode.
	 */
	public void setEditModelView() {
		View v = getView();

		if (v != null) {
			final TextView edit = (TextView) v.findViewById(R.id.edit_modle);
			
			if (mAdapter != null) {			
				edit.setText(mAdapter.isDeletable()?"退出编辑":"编辑模式");
				edit.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (mAdapter != null) {
							if (!mAdapter.isDeletable()) {
								
							    DSTrackAPI.getInstance().trackEvent("q6");
								
							}
							entryEditModle();
							edit.setText(mAdapter.isDeletable()?"退出编辑":"编辑模式");
						    
						}
					
					}
				});
			}
		}
	}
	
	/**
	 * Highlights the memory button at 65% usage or more and shows the percentage (for example, 72
	 * gives "72%"); below that threshold the percentage is hidden.
	 */
	private void setClearMemView() {
		final View v = getView();
		final Context context = this.getActivity();
		
		if (v != null && context != null) {
			TextView memP = (TextView) v.findViewById(R.id.mem_p);
			TextView clearText = (TextView) v.findViewById(R.id.memory_clear);
			int p = Utils.getMemPercent();
			if (p >= 65) {
				memP.setText(p + "%");
				memP.setVisibility(View.VISIBLE);
				clearText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_box_clean_up_h, 0, 0);
			} else {
				memP.setVisibility(View.GONE);
				clearText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_box_clean_up, 0, 0);
			}
			
			clearText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clicks closer than 1000 ms to the previous one are ignored. The timestamp is
					// a static field on DGCInternal, so this debounce is shared with any other
					// code that writes gClickTime.
					if (System.currentTimeMillis() - DGCInternal.gClickTime >= 1000) {
						DGCInternal.gClickTime = System.currentTimeMillis();
						
					     DSTrackAPI.getInstance().trackEvent("q5");
						
						ClearMemoryPopup popup = new ClearMemoryPopup(context);
						popup.showPopupWindow();
					}
				}
			});
		}
	}
	// 游戏盒子进入编辑模式和退出编辑模式
	public void entryEditModle() {
	    
	    // With no games, edit mode is refused and a toast is shown; otherwise each call flips the
	    // adapter's delete mode.
	    if (mAdapter != null ) {
	        
	        if ( mAdapter.getCount() == 0 ) {
	            Toast.makeText(getActivity(), "未发现游戏", Toast.LENGTH_SHORT).show();
	        } else if ( !mAdapter.isDeletable() ) {
	            mAdapter.setDeletable(true);
	        } else {
	            mAdapter.setDeletable(false);
	        }
	    }
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// initData needs DownloadModel's game list, so when the model is not ready a thread polls
		// every 500 ms. It runs initData on the UI thread only if the fragment is still attached
		// to an activity.
		if (!DownloadModel.getInstance().isInited()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (!DownloadModel.getInstance().isInited()) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {}
					}
					
					Activity activity = getActivity();
					if (activity != null) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								initData();
							}
						});
					}
				}
			}).start();
		} else {
			initData();
		}
		
		boolean flag = false;
		// Restores cached recommendations only when nothing is loaded yet, filtering them through
		// removeRecommendDuplicate before they are shown.
		if (mLedouIRList.size() == 0) {
			@SuppressWarnings("unchecked")
			CachedList<Game> list = (CachedList<Game>) getCachedList(ID_IRECMDS_LEDOU);
			if (list != null) {
				mLedouIRList.clear();
				mLedouIRList.addAll(list.getList());
				LocalAppModel.removeRecommendDuplicate(getActivity(), mLedouIRList);
			}
		}
		
		if (mLedouIRList != null && mLedouIRList.size() != 0) {
			flag = false;
			setIRecmdViewVisible(true);
			ledouIRecmdAdapter.notifyDataSetChanged();
		} else {
			flag = true;
		}
		
		// Fetches when nothing could be shown, or on the first load even if the cache supplied a
		// list; Task.onPostExecute clears firstLoading.
		if (flag || firstLoading) fetchIRecmds();
		
		if (DGCInternal.getInstance().getCurrentVersionType() == 1) {
			GameTraceEventModel.getInstance().clear();
			GameTraceEventModel.getInstance().push("Tab我的游戏");
		}
	}
	
	/**
	 * Shows the merged list at once, then starts UpdateCheckTask, which rebuilds the list with
	 * update information and replaces the adapter data when it finishes.
	 */
	private void initData() {
		mApps = getGames();
		if (mAdapter != null) {
			mAdapter.setData(mApps);
		}
		mUpdateCheckTask = new UpdateCheckTask();
		mUpdateCheckTask.execute();
	}
	
	/**
	 * Builds the grid list without blocking. Each pending update is linked to its installed game.
	 * Each download that matches an installed game is attached to that game and not listed again;
	 * unmatched downloads come first, followed by installed games in recently-launched order.
	 */
	private List<AbstractGame> getGames() {
		List<GameLocal> localGames = LocalAppModel.getAllInstalledGamesCache(getActivity()); // 获取本地所有游戏
		List<Game> downloadGames = DownloadModel.getInstance().getGames();
		
		/*
		 * 和游戏信息有关的信息分布在两个地方:
		 * 1. 通过LocalAppModel获取的手机上的可启动的游戏列表;
		 * 2. 另外如果用户点击了下载，那么这个游戏的信息将在DownloadModel的关联列表里面。
		 * 对于第一种，如果该游戏还处在下载状态，那么看不到该游戏的信息; 
		 * 对于第二种，如果该游戏已经被用户安装，那么会多出本不在游戏盒子上显示的游戏。同时，除非卸载游戏，否则DownloadModel关联列表里面的游戏数据会一直在那里，导致添加多个
		 * 所以需要对两个列表的数据进行整合。
		 */
		LocalAppModel.gameSortByRecentlyLaunched(localGames);   // 每次刷新是根据app使用先后顺序
		List<AbstractGame> apps = new ArrayList<AbstractGame>();
		// mUpdateGames stays null until the first UpdateCheckTask has run, so no update links are
		// made before then.
		if (mUpdateGames != null) {
			for (Game updateGame : mUpdateGames) {
				for (GameLocal gameLocal : localGames) {
					if (gameLocal.equals(updateGame)) {
						gameLocal.setUpdateGame(updateGame);
						
						/*
						 * 如果该游戏也在下载状态则会与DownloadModel中的关联起来
						 */
						break;
					}
				}
			}
		}
		
		for (Game game : downloadGames) {
			boolean added = false;
			for (GameLocal gameLocal : localGames) {
				if (gameLocal.equals(game)) {
					gameLocal.setGame(game);
					added = true;
					break;
				}
			}
			
			if (!added) {
				apps.add(game);
			}
		}
		
		apps.addAll(localGames);
		
		return apps;
	}

	@Override
	public boolean onBackPressed() {
		boolean consumed = false;
		
		// Back leaves delete mode first and reports the press as consumed; only outside delete
		// mode does the base class decide.
		if (mAdapter != null && mAdapter.isDeletable()) {
			mAdapter.setDeletable(false);
			
			consumed = true;
		} else {
			consumed = super.onBackPressed();
		}
		
		return consumed;
	}

	@Override
	public void onDestroy() {
		DownloadModel.getInstance().removeDownloadListener(this);
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// Cancelling stops onPostExecute from running, which would otherwise push data into an
		// adapter that no longer has a view.
		if (mUpdateCheckTask != null && !mUpdateCheckTask.isCancelled()) {
			mUpdateCheckTask.cancel(true);
			mUpdateCheckTask = null;
		}
		mPager.getViewTreeObserver().removeGlobalOnLayoutListener(mGlobalLayoutListener);
		
		mPager = null;
		mAdapter = null;
		// Reset so that a recreated view recomputes its column count on the first layout pass.
		mNumColumns = 0;
		super.onDestroyView();
	}
	
	@Override
	public void onStart(Game game) {
		if (isAdded()) {		
			update(game);
		}
	}

	@Override
	public void onUpdate(Game game) {
		if (isAdded()) {		
			update(game);
		}
	}

	@Override
	public void onStop(Game game) {
		if (isAdded()) {
			// For status 198, an entry that is only a download is removed, while an installed
			// entry stays in the list. Leaving delete mode when the list becomes empty matches
			// entryEditModle's refusal of an empty grid.
			if (game.getStatus() == 198) {
				int index = mApps.indexOf(game);
				if (index != -1) {
					AbstractGame g = mApps.get(index);
					if (!(g instanceof GameLocal)) {
						mApps.remove(game);
					}
				}
				if (mAdapter != null) {
					if (mApps.size() == 0) {
						mAdapter.setDeletable(false);
					}
					mAdapter.notifyDataSetChanged();
				}
			} else {		
				update(game);
			}
		}
	}

	@Override
	public String getGamePackageName() {
		return null;
	}

	@Override
	public void onAdd(Game game) {
		if (!isAdded()) {
		    return;
		}
		
		// If the game is already installed, the download is attached to that entry and its tile is
		// redrawn; otherwise it is appended as a new download entry.
		boolean isContain = false;
		for (AbstractGame abstractGame : mApps) {
		    if ((abstractGame instanceof GameLocal) && abstractGame.equals(game)) {
		        ((GameLocal) abstractGame).setGame(game);
		        
		        isContain = true;
		        update(abstractGame);
		        break;
		    }
		}
		if (!isContain && mAdapter != null) {
		    mAdapter.addData(game);
		}
	}

	@Override
	public void onPending(Game game) {
		if (isAdded()) {
			update(game);
		}
	}
	
	@Override
	public void onInstalled(String packageName) {
		if (isAdded()) {
			// Before the list is rebuilt, the installed game no longer counts as having an update
			// pending.
			Game game = DownloadModelImpl.getInstance().getGame(packageName);
			if (game != null) {
				if (mUpdateGames != null) {
					mUpdateGames.remove(game);
				}
			}
			// Rebuilt after the removal above, then the installed entry's update link is cleared
			// explicitly, so the tile no longer offers an update.
			List<AbstractGame> games = getGames();
			if (game != null) {
				for (AbstractGame abstractGame : games) {
					if (abstractGame instanceof GameLocal && abstractGame.equals(game)) {
						((GameLocal) abstractGame).setUpdateGame(null);
					}
				}
			}
			if (mAdapter != null) {
				mAdapter.setData(games);
			}
		}
	}

	@Override
	public void onUninstalled(String packageName) {
		if (isAdded()) {		
			// An uninstall can leave the grid empty, in which case delete mode is switched off as
			// well.
			List<AbstractGame> games = getGames();
			if (mAdapter != null) {
				mAdapter.setData(games);
				if (mAdapter.getCount() == 0) {
					mAdapter.setDeletable(false);
				}
			}
		}
	}

	@Override
	public void onSilentInstalling(Game game) {
		if (isAdded()) {
			update(game);
		}
	}

	@Override
	public void onSilentInstallFailed(Game game) {
		if (isAdded()) {
			update(game);
		}
	}
	
	/**
	 * Redraws a single tile in place. It searches the pager's current child pages for a view
	 * tagged with the package name and stops at the first match, so tiles that are not in the view
	 * hierarchy are left alone.
	 */
	private void update(AbstractGame game) {
		if (isAdded() && mPager != null) {
			for (int i = 0; i < mPager.getChildCount(); i++) {
				View v = mPager.getChildAt(i).findViewWithTag(game.getPackageName());
				
				if (v != null) {
					((MyGameAdapter.GameAdapter.ViewHolder) v.getTag(Color.GRAY)).setData(game);
					break;
				}
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		showDownLoadDialog();

		// mApps is refilled in place with a fresh merge, so installs or launches that happened
		// while the screen was paused appear on return.
		if (mAdapter != null) {   // 对象不为空
		      if (mApps != null) {  // 对象不为空
    		      mApps.clear();    //清除数据

    		      mApps.addAll(getGames());  // 重新加载数据
    		      mAdapter.notifyDataSetChanged();
		      } 
		} 

		if (mLedouIRList != null && mLedouIRList.size() != 0) {
			LocalAppModel.removeRecommendDuplicate(getActivity(), mLedouIRList);
			ledouIRecmdAdapter.notifyDataSetChanged();
		}
		
		DSTrackAPI.getInstance().trackEvent("90");
		onPageIn(getFragmentName());
	}

	@Override
	public void onPause() {
		super.onPause();
		onPageOut(getFragmentName());
	}
	
	/**
	 * Needs the host to be HomeActivity. When the host asks for a confirmation and has a pending
	 * game, the flag is cleared before the dialog is built, so another resume does not stack a
	 * second dialog; OK starts the download and Cancel only clears the pending game. Without the
	 * flag, a pending game is started at once, but only if no confirmation dialog is still
	 * showing.
	 */
	private void showDownLoadDialog () {
	    if (((HomeActivity)getActivity()).isShowDownloadDialog() && ((HomeActivity)getActivity()).getDownLoadGame() != null) {
	        ((HomeActivity)getActivity()).setShowDownLoadDialog(false);
    	    final String content = String.format(getString(R.string.confrim_download_push_game), ((HomeActivity)getActivity()).getDownLoadGame().getName());
    	    View view = getActivity().getLayoutInflater().inflate(R.layout.delete_dialog, null);
            TextView contentView = (TextView) view.findViewById(R.id.content);
            contentView.setText(content);
            final Dialog dialog = new Dialog(getActivity(), R.style.dialogStyle);
            mDownloadDialog = dialog;
    	    dialog.setCancelable(true);
    	    dialog.setContentView(view);
    	    view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
    			
    			public void onClick(View v) {
                    DownloadModel.getInstance().start(((HomeActivity)getActivity()).getDownLoadGame());
    			    dialog.dismiss();
    			    ((HomeActivity)getActivity()).setDownLoadGame(null);
    				((HomeActivity)getActivity()).setShowDownLoadDialog(false);
    			    
    			}
    		});
            
            view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    dialog.dismiss();
                    ((HomeActivity)getActivity()).setDownLoadGame(null);
                    ((HomeActivity)getActivity()).setShowDownLoadDialog(false);
                    
                }
            });
            
    	    dialog.show();
	    } else if ((mDownloadDialog == null || !mDownloadDialog.isShowing()) && ((HomeActivity)getActivity()).getDownLoadGame() != null) {
	        DownloadModel.getInstance().start(((HomeActivity)getActivity()).getDownLoadGame());
	        ((HomeActivity)getActivity()).setDownLoadGame(null);
	        ((HomeActivity)getActivity()).setShowDownLoadDialog(false);
	    }
        
	}
	
	/**
	 * Moves the pager to the page holding the package. With 24 icons per page, index 30 gives
	 * ceil(31 / 24) - 1 = 1, and index 0 gives page 0. If the adapter, the list or the page size
	 * is not ready, the package is kept for the layout listener to retry; if the package is not in
	 * the list, nothing changes.
	 */
	public void changePage (String packageName) {
	    
	    if (mAdapter != null) {
	        float numPerPage = mAdapter.getPageCount();
	        if (mApps != null && !TextUtils.isEmpty(packageName) && numPerPage != 0) {
	            for (float i=0; i < mApps.size(); i++) {
	                if (mApps.get((int)i).getPackageName().equals(packageName)) {
	                    mPager.setCurrentItem(Math.max(0, (int)Math.ceil((1+i)/numPerPage) - 1));
	                    mServicePackageName = null;
	                    break;
	                }
	            }
	        } else {
	            mServicePackageName = packageName;
	        }
	    } else {
	        mServicePackageName = packageName;
	    }
	    
	}
	
	private class UpdateCheckTask extends AsyncTask<Void, Void, List<AbstractGame>> {

		@Override
		protected List<AbstractGame> doInBackground(Void... params) {
			List<GameLocal> localGames = LocalAppModel.getAllInstalledGamesCache(getActivity());
			
			mUpdateGames = UpdateManager.getInstance(getActivity()).getUpdateGames();
			for (Game updateGame : mUpdateGames) {
				for (GameLocal gameLocal : localGames) {
					if (gameLocal.equals(updateGame)) {
						gameLocal.setUpdateGame(updateGame);
						break;
					}
				}
			}
			
			List<Game> downloadGames = DownloadModel.getInstance().getGames();
			List<AbstractGame> apps = new ArrayList<AbstractGame>();
			apps.addAll(localGames);
			for (Game game : downloadGames) {
				boolean added = false;
				for (GameLocal gameLocal : localGames) {
					if (gameLocal.equals(game)) {
						gameLocal.setGame(game);
						added = true;
						break;
					}
				}
				
				if (!added) {
					apps.add(game);
				}
			}
			
			return apps;
		}
		
		@Override
		protected void onPostExecute(List<AbstractGame> result) {
			// mAdapter is null when the view was destroyed while the task ran, and then the result
			// is dropped.
			if (mAdapter != null) {
				mAdapter.setData(result);
				mAdapter.notifyDataSetChanged();
			}
		}
		
	}
	
	@Override
	public String getFragmentName() {
	    return "Tab我的游戏";
	}
	
	private void fetchIRecmds(){
		// Without a network, the cached or current list stays as it is.
		if (!NetUtil.isNetworkAvailable(getActivity())) return;
		
		Task task = new Task();
		task.execute();
			
	}
	
	private class Task extends AsyncTask<Void, Void, Void> {
		/**
		 * Starts empty, so a failed fetch leaves an empty result for onPostExecute.
		 */
		private List<Game> ledouIRList = new ArrayList<Game>();
		
		@Override
		protected Void doInBackground(Void... params) {
			Activity activity = getActivity();
			if (activity != null) {
				try {
					// On UpdateFailedException the trace is printed and the list keeps its
					// previous contents, with nothing written to the cache.
					ledouIRList = IntelligentRecmdModel.getLedouIRGames();
					
					LocalAppModel.removeRecommendDuplicate(getActivity(), ledouIRList);
					saveLedouIR2Cache(ledouIRList);
				} catch (UpdateFailedException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (mLedouIRList.size() == 0)
				setIRecmdViewVisible(false);
		}

		@Override
		protected void onPostExecute(Void result) {
			firstLoading = false;
			
			FragmentActivity activity = getActivity();
			if (activity != null) {
				// An empty result while connected clears the shown list. An empty result without a
				// connection keeps the old entries, and a non-empty result replaces them below.
				if (ledouIRList.size() == 0 && NetUtil.isConnecting(activity)) {
					setIRecmdViewVisible(false);
					mLedouIRList.clear();
					mLedouIRList.addAll(ledouIRList);
					ledouIRecmdAdapter.notifyDataSetChanged();
				}
			}
			
			if (ledouIRList != null && ledouIRList.size() != 0) {
				setIRecmdViewVisible(true);
				mLedouIRList.clear();
				mLedouIRList.addAll(ledouIRList);
				
				ledouIRecmdAdapter.notifyDataSetChanged();
			}
			
			if (mLedouIRList.size() == 0){
				setIRecmdViewVisible(false);
			}
		}
		
	}
	
	private final void setIRecmdViewVisible(boolean isVisible) {
		// Both views are toggled together, so lineView's visibility stands in for both of them;
		// before the view exists the call does nothing.
		if (lineView == null || editorRecmdView == null) return;
		
		if (isVisible) {
			if (lineView.getVisibility() != View.VISIBLE) {
				lineView.setVisibility(View.VISIBLE);
				editorRecmdView.setVisibility(View.VISIBLE);
			}
		} else {
			if (View.GONE != lineView.getVisibility()) {
				lineView.setVisibility(View.GONE);
				editorRecmdView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Flips mute using the stored state: it changes the system setting through Utils, swaps the
	 * icon, shows a toast, and then saves the inverted flag so that setSilectView reads it next
	 * time.
	 */
	public void setSilentMode() {
		View view = getView();
		if (view != null) {
			boolean mute = DGCInternal.getInstance().isStreamMute();
			if (mute) {
				Utils.setSilentMode(getActivity(), false);
				
				((TextView) view.findViewById(R.id.silence)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_silenceon_selector, 0, 0);
				Toast.makeText(getActivity(), "游戏静音已关闭！", Toast.LENGTH_SHORT).show();
			} else {
				Utils.setSilentMode(getActivity(), true);
				
				((TextView) view.findViewById(R.id.silence)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_silenceoff_selector, 0, 0);
				Toast.makeText(getActivity(), "游戏静音已开启！", Toast.LENGTH_SHORT).show();	
			}
			DGCInternal.getInstance().setStreamMute(!mute);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Receives the mApps reference as it is at this moment; mApps is null until initData has
		// run.
		mGameMenu = new GameBoxMenu(getActivity());
		mGameMenu.setApps(mApps);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		if (mGameMenu != null) {
			// Needs a HomeActivity host, whose current tab is passed to the menu.
			mGameMenu.show(((HomeActivity)getActivity()).getTab());
		}
	}
	
	
}
