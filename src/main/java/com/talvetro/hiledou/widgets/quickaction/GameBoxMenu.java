/*
 * Shows a popup menu with three batch download actions: update every listed game that has a newer
 * version, pause all running downloads, and resume all unfinished ones. The constructor inflates
 * the menu layout and routes each button to one shared click listener. That listener records a
 * tracking event, runs the matching action, then dismisses the popup 80 ms later on the main
 * handler. Update-all reads the game list passed to setApps and checks each update against the
 * download model before queuing it. show places the popup and picks its open animation from where
 * the anchor sits on screen.
 */
package com.talvetro.hiledou.widgets.quickaction;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.DownloadModelImpl;
import com.talvetro.hiledou.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GameBoxMenu extends PopupWindows implements PopupWindow.OnDismissListener {
	/**
	 * Animation choices for setAnimStyle; ANIM_AUTO, the constructor default, picks left, center
	 * or right from the anchor's horizontal position.
	 */
	public static final int ANIM_GROW_FROM_LEFT = 1;
	public static final int ANIM_GROW_FROM_RIGHT = 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;

	public static final int ANIM_AUTO = 5;

	/**
	 * Context used for the toasts and the no-WiFi dialogs raised by the batch actions.
	 */
	public Context mCoverFragment;

	private View mUpdateAllView;

	private View mPauseAllView;

	private View mDownloadAllView;

	private View mRootView;

	private int mAnimStyle;

	private int rootWidth = 0;

	private boolean mDidAction;

	private OnDismissListener mDismissListener;

	/**
	 * Shared by all three buttons; an id outside the three cases runs no action, yet the popup is
	 * still dismissed after the delay.
	 */
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.download_all:
				DSTrackAPI.getInstance().trackEvent("q3");
				downloadAllGames();
				break;
			case R.id.pause_all:
				DSTrackAPI.getInstance().trackEvent("u8");
				pauseAllGames();
				break;
			case R.id.update_all:
				DSTrackAPI.getInstance().trackEvent("q4");
				updateAllGames();
				break;
			}
			// The chosen action has already run synchronously above; only the dismissal is posted,
			// 80 ms later, on the main handler.
			DGCInternal.getInstance().getMainHandler()
					.postDelayed(new Runnable() {
						@Override
						public void run() {
							dismiss();
						}
					}, 80);
		}
	};
	/**
	 * Games shown by the caller; update-all treats null or empty as having nothing to update,
	 * which leads to the already-latest toast.
	 */
	private List<AbstractGame> mApps;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context
	 */
	public GameBoxMenu(Context context) {
		super(context);
		mCoverFragment = context;

		// ANIM_AUTO makes show choose the animation from the anchor position unless setAnimStyle
		// overrides it.
		setRootViewId(R.layout.menu_box);
		mAnimStyle = ANIM_AUTO;
	}

	private CheckUpdateListener checkUpdateListener;

	public void setCheckUpdateListener(CheckUpdateListener l) {
		checkUpdateListener = l;
	}

	/**
	 * Any layout passed in must contain update_all, pause_all and download_all views, since each
	 * is given the click listener without a null check.
	 */
	public void setRootViewId(int id) {
		mRootView = LayoutInflater.from(mContext).inflate(id, null);
		mUpdateAllView = mRootView.findViewById(R.id.update_all);// 全部更新
		mPauseAllView = mRootView.findViewById(R.id.pause_all);// 全部暂停
		mDownloadAllView = mRootView.findViewById(R.id.download_all);

		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(mRootView);

		// Focusable in touch mode so the root view can receive key events and the menu key handler
		// below can close the popup.
		mRootView.setFocusableInTouchMode(true);
		mRootView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the first down event of a menu key press closes a showing popup; repeats
				// and up events return false and pass on.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& event.getRepeatCount() == 0
						&& keyCode == KeyEvent.KEYCODE_MENU
						&& mWindow.isShowing()) {
					mWindow.dismiss();
					return true;
				}
				return false;
			}
		});

		mUpdateAllView.setOnClickListener(onClickListener);
		mPauseAllView.setOnClickListener(onClickListener);
		mDownloadAllView.setOnClickListener(onClickListener);
	}

	public PopupWindow getPopWindow() {
		return mWindow;
	}

	public void setApps(List<AbstractGame> apps) {
		mApps = apps;
	}

	// 全部更新
	private void updateAllGames() {

		// games collects updates to queue; updateSize counts updates the download model already
		// reports with status 190 or 192.
		List<Game> games = new ArrayList<Game>();
		int updateSize = 0;
		if (mApps != null && mApps.size() > 0) {
			for (int i = 0; i < mApps.size(); i++) {
				AbstractGame app = mApps.get(i);
				if (app instanceof GameLocal
						&& (((GameLocal) app).getUpdateGame() != null)) {
					Game ulgame = ((GameLocal) app).getUpdateGame();
					// The update is looked up by package name; a package the download model does
					// not know is always queued.
					Game game = DownloadModelImpl.getInstance().getGame(
							ulgame.getPackageName());
					if (game == null) {
						games.add(((GameLocal) app).getUpdateGame());
					} else {
						switch (game.getStatus()) {
						case 190:
						case 192:
							updateSize++;
							break;
						// These statuses leave the update neither queued nor counted.
						case 200:
						case 948:
						case 949:
						case 950:
						case 952:
						case 953:
						case 954:
							break;
						// Any other status, including ones not listed, queues the update again.
						default:
							games.add(((GameLocal) app).getUpdateGame());
						}
					}
				}
			}
		}

		// Example: three apps, one untracked, one at status 192 and one at status 200 give games
		// size 1 and updateSize 1, so the else branch queues the single update. The first toast
		// appears only when every found update is counted and none is queued.
		if (updateSize > 0 && games.size() == 0) {
			Toast.makeText(mCoverFragment, "更新中,请稍候!", Toast.LENGTH_SHORT).show();
		} else if (updateSize == 0 && games.size() == 0) {
			Toast.makeText(mCoverFragment, "所有游戏已是最新版本,无需更新!",
					Toast.LENGTH_SHORT).show();
		} else {
			// With the no-WiFi notice flag on, the list goes to a dialog instead of being started
			// directly.
			if(DGCInternal.getInstance().isNoWIFInotify()){
				Utils.showNOWIFInotifyDialog(mCoverFragment, games);
			}else{
				Utils.updateAllGames(games);
			}
			
		}

	}

	// 全部暂停
	public void pauseAllGames() {
		int dNum = DownloadModel.getInstance().getRunSize();
		// The whole download model is stopped only when at least one download is running;
		// otherwise a toast is shown.
		if (dNum > 0) {
			DownloadModel.getInstance().stop();
		} else {
			DGCInternal.getInstance().makeToast("当前无正在下载的游戏！");
		}

	}
	// 全部下载
	public void downloadAllGames() {
		int dNum = DownloadModel.getInstance().getRunSize();// 下载个数
		int pNum = DownloadModel.getInstance().getPauseSize();// 待下载个数
		// Example: 2 running and 0 paused shows the in-progress toast; 0 and 0 shows the
		// nothing-left toast; any paused count above zero, such as 1 running and 3 paused, reaches
		// startAll or the no-WiFi dialog.
		if (dNum > 0 && pNum == 0) {
			DGCInternal.getInstance().makeToast("正在下载中，请稍候！");
		} else if (dNum == 0 && pNum == 0) {
			DGCInternal.getInstance().makeToast("当前无未下载完全的游戏！");
		} else {
			if (DGCInternal.getInstance().isNoWIFInotify()){
				Utils.showNOWIFInotifyDialog(mCoverFragment);
			}else{
				DownloadModel.getInstance().startAll();
			}
		}
	}

	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	public void show(View anchor) {
		preShow();

		// Cleared on each show; onDismiss forwards to the dismiss listener only while this stays
		// false.
		mDidAction = false;

		int xPos;

		int[] location = new int[2];

		anchor.getLocationOnScreen(location);

		// Anchor bounds in screen coordinates; only their center x is used, to choose the
		// automatic animation.
		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getWidth(), location[1] + anchor.getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mRootView.getMeasuredHeight();
		// 只在第一次获取的时候计算。
		if (this.rootWidth == 0) {
			rootWidth = mRootView.getMeasuredWidth();
		}

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		// automatically get X coord of popup (top left)
		xPos = (screenWidth - rootWidth) / 2;

		// onTop is passed as true, so only the PopUpMenu styles are picked from here.
		setAnimationStyle(screenWidth, anchorRect.centerX(), true);

		// Centered horizontally on the window rather than on the anchor, and offset downward by
		// the full screen height.
		mWindow.showAtLocation(anchor, Gravity.CENTER_HORIZONTAL, 0, screenHeight);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE
	 *            if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// Example with screenWidth 1080: the quarter is 270, so an anchor center of 270 grows
			// from the left, 500 from the center, and 810, which is not below 3 * 270, from the
			// right.
			if (requestedX <= screenWidth / 4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			} else if (requestedX > screenWidth / 4
					&& requestedX < 3 * (screenWidth / 4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}

	public void setOnDismissListener(
			com.talvetro.hiledou.widgets.quickaction.GameBoxMenu.OnDismissListener listener) {
		// Passes this object to the overload taking a PopupWindow.OnDismissListener, then stores
		// the caller's listener for onDismiss to forward to.
		setOnDismissListener(this);

		mDismissListener = listener;
	}

	@Override
	public void onDismiss() {
		// The caller's listener is called only when one was set and mDidAction is false.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	public interface OnDismissListener {
		public void onDismiss();
	}

	public interface CheckUpdateListener {
		void onCheckNewVersion();
	}

	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos,
				int actionId);
	}

}
