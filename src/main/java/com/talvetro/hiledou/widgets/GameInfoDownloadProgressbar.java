/*
 * Drives a one-game download control: initialise inflates its layout into this LinearLayout and
 * wires the text button, pause icon and delete icon to two click listeners. Callers push a Game
 * through updateDownloadProgressbar, which first picks the visible sub-views and then fills in
 * text, icons and progress from the state DownloadModel reports for the game's package name. The
 * download listener reads that same state again on each click and chooses to pause, install,
 * launch, start a download or ignore the click, logging events through DSTrackAPI and SkyNetAgent.
 * mGame is set only by an update whose game has a non-empty package name, so clicks before such an
 * update do nothing.
 */
package com.talvetro.hiledou.widgets;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.GameUtil;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

public class GameInfoDownloadProgressbar extends LinearLayout {
	/**
	 * Kept for the size Formatter, for running or deleting the game and for the no-Wi-Fi dialog.
	 */
	Context mContext;
	Game mGame;
	/**
	 * Sent as the "source" value of the fresh-download event; it stays 0 unless setFromPage is
	 * called before the click.
	 */
	private int fromPage;

	public GameInfoDownloadProgressbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initialise(context);
	}

	public GameInfoDownloadProgressbar(Context context) {
		super(context);
		mContext = context;
		initialise(context);
	}

	public GameInfoDownloadProgressbar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initialise(context);
	}

	View mProgressBarView;
	TextView mDownloadTextView;
	ProgressBar mDownloadProgressBar, mUnzipProgressBar;
	TextView mProgressTextView, mSpeedTextView;
	ImageView mPauseImageView;
	ImageView mDeleteImageView;

	/**
	 * Inflating with this as the root attaches the layout directly, so no addView is needed. The
	 * text button and the pause icon share one listener, so a click's effect depends only on the
	 * current download state, not on which view was tapped.
	 */
	public void initialise(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.game_download_progressbar, this);
		mProgressBarView = view.findViewById(R.id.ll_progressbar);
		mDownloadTextView = (TextView) view.findViewById(R.id.tv_download);
		mPauseImageView = (ImageView) view.findViewById(R.id.btn_pause);
		mDeleteImageView = (ImageView) view.findViewById(R.id.btn_delete);
		mProgressTextView = (TextView) view.findViewById(R.id.tv_progress);
		mSpeedTextView = (TextView) view.findViewById(R.id.tv_speed);
		mDownloadProgressBar = (ProgressBar) view.findViewById(R.id.pb_download);
		mUnzipProgressBar = (ProgressBar) view.findViewById(R.id.pb_unzip);

		mDownloadTextView.setOnClickListener(mDownloadBtnListener);
		mPauseImageView.setOnClickListener(mDownloadBtnListener);
		mDeleteImageView.setOnClickListener(mDeleteBtnListener);
	}

	/**
	 * Reads the state fresh from DownloadModel on every click rather than relying on the state
	 * drawn by the last update, so a stale display still leads to the correct action.
	 */
	View.OnClickListener mDownloadBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mGame != null){
				HashMap<String, String> param = new HashMap<String, String>();
				int state = DownloadModel.getInstance().getState(mGame.getPackageName());
				switch (state) {
				// waiting or downloading: pause
				case 190:
					DownloadModel.getInstance().stop(mGame);
					break;
				case 192 :
					DownloadModel.getInstance().stop(mGame);
					break;
				// downloaded, ready to install
				case 200:
				case 949:
				case 950:
				case 952:
				case 954:
					// Hands installing to the game itself, then logs the click. USER_ID falls back
					// to an empty string when no player is signed in, and the same fallback
					// applies to a missing category.
					mGame.excute(mContext);
					param.put("game_id", new StringBuilder(String.valueOf(mGame.getId())).toString());
					DSTrackAPI.getInstance().trackEvent("67", param);
					HashMap<String, String> params1 = new HashMap<String, String>();
					Player player = DGCInternal.getInstance().getCurrentPlayer();
					params1.put("USER_ID", player==null?"":player.uid);
					params1.put("GAME_NAME", mGame.getName());
					params1.put("GAME_CATEGORIES", mGame.getCategory()==null?"":mGame.getCategory().getName());
					SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD_INSTALL",params1);
					break;
				// unzipping or installing: ignore clicks
				case 948:
				case 953:
					break;
				// Any other state is treated by install status. Installed with a lower local
				// version code starts a download: local 3 against 5 downloads, while local 5
				// against 5 launches through GameUtil. A game that is not installed takes the
				// fresh-download branch below.
				default:
					if (LocalAppModel.isGameInstalled(mGame.getPackageName())) {
						int version = LocalAppModel.getVersionCode(mGame.getPackageName());
						if(version < mGame.getVersionCode()){
							DownloadModel.getInstance().start(mGame);
							DGCInternal.getInstance().makeToast("下载中,请稍候…");
							Player player1 = DGCInternal.getInstance().getCurrentPlayer();
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("USER_ID", player1==null?"":player1.uid);
							params.put("GAME_NAME", mGame.getName());
							params.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
							SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD",params);
							HashMap<String, String> params2 = new HashMap<String, String>();
							params2.put("USER_ID", player1==null?"":player1.uid);
							params2.put("GAME_NAME", mGame.getName());
							params2.put("GAME_CATEGORIES", mGame.getCategory()==null?"":mGame.getCategory().getName());
							SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD",params2);
							param.put("game_id", new StringBuilder(String.valueOf(mGame.getId())).toString());
							DSTrackAPI.getInstance().trackEvent("65", param);
						}else{
							param.put("game_id", new StringBuilder(String.valueOf(mGame.getId())).toString());
							DSTrackAPI.getInstance().trackEvent("66", param);
							GameUtil.excute(mContext, mGame);
						}
						
					} else {
						// The channel, game id and fromPage are logged before the Wi-Fi check, so
						// this event is sent even when the dialog is shown instead of a download.
						param.put("channel", DGCInternal.getInstance()
								.getChannelId());
						param.put("game_id", new StringBuilder(String.valueOf(mGame.getId())).toString());
						param.put("source", new StringBuilder(String.valueOf(fromPage)).toString());
						DSTrackAPI.getInstance().trackEvent("77",
								param);
						// With the no-Wi-Fi notice enabled, the download is left to
						// Utils.showNOWIFInotifyDialog, and no toast or SkyNetAgent events are
						// sent from here.
						if (DGCInternal.getInstance().isNoWIFInotify()) {
							Utils.showNOWIFInotifyDialog(mContext, mGame, null);
						} else {
							DownloadModel.getInstance().start(mGame);
							DGCInternal.getInstance().makeToast("下载中,请稍候…");
							Player player1 = DGCInternal.getInstance().getCurrentPlayer();
									HashMap<String, String> params = new HashMap<String, String>();
									params.put("USER_ID", player1==null?"":player1.uid);
									params.put("GAME_NAME", mGame.getName());
									params.put("DOWNLOAD_FROM_GAMEDETAIL", "DOWNLOAD_FROM_SEARCH");
									SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD",params);
									HashMap<String, String> params2 = new HashMap<String, String>();
									params2.put("USER_ID", player1==null?"":player1.uid);
									params2.put("GAME_NAME", mGame.getName());
									params2.put("GAME_CATEGORIES", mGame.getCategory()==null?"":mGame.getCategory().getName());
									SkyNetAgent.logEvent("EVENT_COMMON_SEARCH_GAME_DOWNLOAD",params2);
						}
					}
					break;
				}
			}
		}
	};

	/**
	 * Deletes through the game and logs the event; this listener itself does not refresh the
	 * views, which change only on the next updateDownloadProgressbar.
	 */
	View.OnClickListener mDeleteBtnListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mGame != null){
				mGame.delete(mContext);
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("game_id",
						new StringBuilder(String.valueOf(mGame.getId()))
								.toString());
				DSTrackAPI.getInstance().trackEvent("68",
						param);
			}
		}
	};

	/**
	 * Visibility is set before content so the panels that content writes into are already shown or
	 * hidden; each step queries DownloadModel on its own.
	 */
	public void updateDownloadProgressbar(Game game) {
		updateViewVisible(game);
		updateProgressbar(game);
	}

	/**
	 * Ignores a null game or an empty package name. Otherwise the model's copy is merged into the
	 * caller's game through update, so lengths and unzip progress come from DownloadModel.
	 */
	private void updateProgressbar(Game game) {
		if (game != null && !StringUtil.isEmpty(game.getPackageName())) {
			mGame = game;
			Game realGame = DownloadModel.getInstance().getGame(
					game.getPackageName());
			if (realGame != null) {
				game.update(realGame);
			}
			int status = DownloadModel.getInstance().getState(
					game.getPackageName());
			switch (status) {
			case 950:
			case 200:
			case 952:
			case 954:
			case 949:
				// Labels the button "安装" (install) with the install icon.
				if (mDownloadTextView != null) {
					mDownloadTextView.setText("安装");
					mDownloadTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_downloadbar_install, 0, 0, 0);
				}
				break;
			case 953:{
				mDownloadTextView.setText(R.string.installing);
				mDownloadTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			break; 
				
			// While unzipping, pause and delete are disabled and the text shows the percentage: an
			// unzip progress of 40 gives "解压中  40%" and fills the unzip bar to 40.
			case 948: {
				if (mProgressBarView != null) {
					mPauseImageView.setEnabled(false);
					mDeleteImageView.setEnabled(false);
					mProgressTextView.setText("解压中" + "  "
							+ game.getUnzipProgress() + "%");
					mSpeedTextView.setText("");
					mUnzipProgressBar.setProgress(game.getUnzipProgress());
				}
				break;
			}
			// Waiting shows "等待中" with no speed; the pause icon is set so a click leads to stop.
			case 190:
				mPauseImageView.setEnabled(true);
				mDeleteImageView.setEnabled(true);
				mProgressTextView.setText("等待中");
				mSpeedTextView.setText("");
				mPauseImageView.setImageResource(R.drawable.btn_download_bar_pause);
				break; 
			// Takes the model's game again to show current/total size with Formatter and the speed
			// per second; the bar uses getPercentInt.
			case 192:
				mPauseImageView.setEnabled(true);
				mDeleteImageView.setEnabled(true);
				Game g = DownloadModel.getInstance().getGame(
						game.getPackageName());
				mProgressTextView.setText(Formatter.formatFileSize(mContext,
						g.getCurrentLength()) + "/"
						+ Formatter.formatFileSize(mContext, g.getLength()));
				mSpeedTextView.setText(Formatter.formatFileSize(mContext,
						g.getSpeed()) + "/s");
				mDownloadProgressBar.setProgress(g.getPercentInt());
				mPauseImageView.setImageResource(R.drawable.btn_download_bar_pause);
				break;
			// The button is labelled by install status: "更新" (update) when the local version code
			// is lower, "启动" (launch) when it is not, and "下载" (download) when the game is not
			// installed.
			case -1: {		
				if(game != null && game.getPackageName() != null){
					if (LocalAppModel.isGameInstalled(game.getPackageName())) {
						if (mDownloadTextView != null){
							if(LocalAppModel.getVersionCode(game.getPackageName())<game.getVersionCode()){
								mDownloadTextView.setText("更新");
								mDownloadTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_downloadbar_update, 0, 0, 0);
							}else{
								mDownloadTextView.setText("启动");
								mDownloadTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_downloadbar_start, 0, 0, 0);
							}
						}
					} else {
						if (mDownloadTextView != null) {
							mDownloadTextView.setText("下载");
							mDownloadTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_downloadbar_download, 0, 0, 0);
							mPauseImageView
									.setImageResource(R.drawable.btn_download_bar_pause);
						}
					}
				}
			}
				break;
			// paused or failed download
			default: {		
				if (mProgressBarView != null) {
					mPauseImageView.setEnabled(true);
					mDeleteImageView.setEnabled(true);
					mProgressTextView.setText(Formatter.formatFileSize(
							mContext, realGame.getCurrentLength())
							+ "/"
							+ Formatter.formatFileSize(mContext, realGame.getLength()));
					mSpeedTextView.setText("");
					mPauseImageView.setImageResource(R.drawable.btn_download_bar_continue);
					mDownloadProgressBar.setProgress(realGame.getPercentInt());
				}
			}
				break; 
			}
		}
	}

	/**
	 * Chooses between the single text button and the progress panel, and within the panel between
	 * the download bar and the unzip bar. Installing (953) and -1 use the text button, while
	 * unknown states fall through to the download bar, as 190 and 192 do.
	 */
	private void updateViewVisible(Game game) {
		if (game != null && !StringUtil.isEmpty(game.getPackageName())) {
			Game realGame = DownloadModel.getInstance().getGame(
					game.getPackageName());
			if (realGame != null) {
				game.update(realGame);
			}
			int status = DownloadModel.getInstance().getState(
					game.getPackageName());
			switch (status) {
			case 950:
			case 200:
			case 952: 
			case 954:
			case 953:
			case 949:
			case -1:
				mProgressBarView.setVisibility(View.GONE);
				mDownloadTextView.setVisibility(View.VISIBLE);
				break;
			case 190:
			case 192:
				mProgressBarView.setVisibility(View.VISIBLE);
				mDownloadProgressBar.setVisibility(View.VISIBLE);
				mUnzipProgressBar.setVisibility(View.GONE);
				mDownloadTextView.setVisibility(View.GONE);
				break;
			case 948:
				mProgressBarView.setVisibility(View.VISIBLE);
				mDownloadProgressBar.setVisibility(View.GONE);
				mUnzipProgressBar.setVisibility(View.VISIBLE);
				mDownloadTextView.setVisibility(View.GONE);
				break;
			default:
				mProgressBarView.setVisibility(View.VISIBLE);
				mDownloadProgressBar.setVisibility(View.VISIBLE);
				mUnzipProgressBar.setVisibility(View.GONE);
				mDownloadTextView.setVisibility(View.GONE);
				break;
			}
		}
	}
	
	public void setFromPage (int from){
		this.fromPage = from;
	}
}
