/*
 * Shows a popup menu next to an anchor view, using the mContext, mRootView, mWindow,
 * mWindowManager and preShow members it inherits from PopupWindows. The (Context, int) constructor
 * inflates a layout with six entries and binds one shared click listener to all of them. Each
 * entry except check-update logs a tracking event and then opens an activity or runs an action
 * through the stored context; check-update calls the CheckUpdateListener instead. After any click,
 * a dismiss is posted to the main handler 80 ms later. show places and sizes the window against
 * the anchor and picks an animation, and onDismiss forwards to a registered
 * QuickAction.OnDismissListener.
 */
package com.talvetro.hiledou.widgets.quickaction;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.AboutActivity;
import com.talvetro.hiledou.activity.AppSettingActivity;
import com.talvetro.hiledou.activity.FeedBackActivity;
import com.talvetro.hiledou.activity.SplashActivity;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;

import java.util.HashMap;

/**
 * Popup menu with setting, shortcut, feedback, update check, about and exit entries.
 * 
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
	private
	View mAbout, checkUpdateTv, mExit, mSetting;
	public View mFeedBack, mShortCut;
	private boolean mDidAction;
	/**
	 * Holds the context given to the two-argument constructor, and activities are started from it.
	 * The quit entry casts it to BaseActivity, so it has to be one when that entry is clicked.
	 */
	public Context mCoverFragment;
	/**
	 * Zero means not yet measured, so only the first show stores the measured width and later
	 * shows reuse it.
	 */
	private int rootWidth=0;
	private CheckUpdateListener checkUpdateListener;
	
	/**
	 * This constructor inflates no layout; the entry views stay unset until setRootViewId is
	 * called.
	 */
	public QuickAction(Context context) {
		super(context);
	}
	/**
	 * Constructor with a custom root layout
	 * 
	 * @param context Context
	 * @param id Layout resource id
	 */
	public QuickAction(Context context, int id) {
		super(context);
		mCoverFragment = context;
		setRootViewId(id);
		mAnimStyle = ANIM_AUTO;
	}
	public void setCheckUpdateListener(CheckUpdateListener checkUpdateListener){
		this.checkUpdateListener = checkUpdateListener;
	}

	public static final int ANIM_GROW_FROM_LEFT 	= 1;
	public static final int ANIM_GROW_FROM_RIGHT 	= 2;

	/**
	 * Animate on center of anchor view
	 */
	public static final int ANIM_GROW_FROM_CENTER 	= 3;

	/**
	 * Animate with custom reflect animation
	 */
	public static final int ANIM_REFLECT 			= 4;
	public static final int ANIM_AUTO 				= 5;
	private int mAnimStyle;

	/**
	 * Listener for item click
	 *
	 */
	public interface OnActionItemClickListener {
		public abstract void onItemClick(QuickAction source, int pos, int actionId);
	}

	/**
	 * Listener for window dismiss
	 *
	 */
	public interface OnDismissListener {
		public abstract void onDismiss();
	}

	public interface CheckUpdateListener {
		public abstract void onCheckNewVersion();
	}
	
	/**
	 * Set root view.
	 * 
	 * @param id Layout resource id
	 */
	public void setRootViewId(int id) {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		// All six ids must exist in the inflated layout, since a listener is set on every lookup
		// result without a null check.
		View v = inflater.inflate(id, null);

		mAbout			= v.findViewById(R.id.about);
		checkUpdateTv 	= v.findViewById(R.id.check_update);
		mExit			= v.findViewById(R.id.quit);
		mFeedBack		= v.findViewById(R.id.feedback);
		mSetting		= v.findViewById(R.id.setting);
		mShortCut		= v.findViewById(R.id.shortcut);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		setContentView(v);
		
		//绑定事件 
		mAbout.setOnClickListener(onClickListener);
		checkUpdateTv.setOnClickListener(onClickListener);
		mExit.setOnClickListener(onClickListener);
		mSetting.setOnClickListener(onClickListener);
		mFeedBack.setOnClickListener(onClickListener);
		mShortCut.setOnClickListener(onClickListener);
		
	}
	public View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The entries are told apart by view id; an id that matches no case still reaches the
			// delayed dismiss at the end.
			switch (v.getId()) {
				case R.id.setting:
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("menu_type", "MENU_SETTINGS");
					// Every tracked entry sends the same event "25", and only the menu_type value
					// names which entry was chosen.
					DSTrackAPI.getInstance().trackEvent("25", param);
					
					intent.putExtra("TO_USER_SETTING", true);
					intent.setClass(mContext, AppSettingActivity.class);
					mCoverFragment.startActivity(intent);
					
					break;
				case R.id.shortcut:
					HashMap<String, String> param1 = new HashMap<String, String>();
					param1.put("menu_type", "MENU_SHORTCURT");
					DSTrackAPI.getInstance().trackEvent("25", param1);
					
					// Only devices whose model string starts with "MI" see the toast; addShortcut
					// runs on every device either way.
					if(android.os.Build.MODEL.startsWith("MI")){
						Toast.makeText(mContext, "此设备不支持！", Toast.LENGTH_SHORT).show();;
					}
					SplashActivity.addShortcut(mContext);
					
					break;
				case R.id.feedback:
					HashMap<String, String> param_feedfack = new HashMap<String, String>();
					param_feedfack.put("menu_type", "MENU_FEEBACK");
					DSTrackAPI.getInstance().trackEvent("25", param_feedfack);
					
					intent.setClass(mContext, FeedBackActivity.class);
					mCoverFragment.startActivity(intent);
					
					break;
				case R.id.check_update:
					// This entry logs no tracking event, and with no listener set a click here
					// only dismisses the popup.
					if(checkUpdateListener != null){
						checkUpdateListener.onCheckNewVersion();
					}
					break;
				case R.id.about:
					HashMap<String, String> param_about = new HashMap<String, String>();
					param_about.put("menu_type", "MENU_ABOUT");
					DSTrackAPI.getInstance().trackEvent("25", param_about);
					
					intent.setClass(mContext, AboutActivity.class);
					mCoverFragment.startActivity(intent);
					
					break;
				case R.id.quit:
					HashMap<String, String> param_exit = new HashMap<String, String>();
					param_exit.put("menu_type", "MENU_EXIT");
					DSTrackAPI.getInstance().trackEvent("25", param_exit);
					
					((BaseActivity)mCoverFragment).showExitDialog();
					
					break;
			}
			
			// Runs after the switch, so the dismiss is queued only once the chosen action has been
			// started.
			DGCInternal.getInstance().getMainHandler().postDelayed(new Runnable() {
				@Override
				public void run() {
					QuickAction.this.dismiss();
				}
			}, 80);
		}
	};

	/**
	 * Set animation style
	 * 
	 * @param mAnimStyle animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int mAnimStyle) {
		this.mAnimStyle = mAnimStyle;
	}

	/**
	 * Show popup mWindow
	 * 
	 * @param anchor {@link View} on where the popup should be displayed
	 */
	public void show (View anchor) {
		preShow();

		mDidAction 		= false;

		int[] location 	= new int[2];

		anchor.getLocationOnScreen(location);

		// Builds the anchor's screen rectangle; an anchor at (100, 200) of size 50x40 gives
		// Rect(100, 200, 150, 240).
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 	+ anchor .getHeight());

		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		int rootHeight	= mRootView.getMeasuredHeight();
		if (rootWidth == 0) {
			rootWidth	= mRootView.getMeasuredWidth();
		}
		int screenWidth	= mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight= mWindowManager.getDefaultDisplay().getHeight();

		int xPos, yPos;

		//automatically get X coord of popup (top left)
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
			xPos = (xPos < 0) ? 0 : xPos;
		} else {
			// An anchor wider than the popup centres the popup under it; an anchor at left 0 and
			// 600 wide with rootWidth 400 gives 300 - 200 = 100.
			if (anchor.getWidth() > rootWidth) {
				xPos = anchorRect.centerX() - (rootWidth / 2);
			} else {
				xPos = anchorRect.left;
			}
		}
		int dyTop		= anchorRect.top;
		int dyBottom	= screenHeight - anchorRect.bottom;
		// The popup goes on the side of the anchor with more room, and a tie places it below.
		boolean onTop	= (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// When the popup does not fit above, y is fixed at 15 and the root's layout height
			// shrinks to the space above minus the anchor height; with dyTop 300 and an anchor 40
			// tall, that is 260.
			if (rootHeight > dyTop) {
				yPos 			= 15;
				ViewGroup.LayoutParams l 	= mRootView.getLayoutParams();
				l.height		= dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// Below the anchor the popup starts at its bottom edge, and its height is capped to
			// the remaining space when it is too tall.
			yPos = anchorRect.bottom;

			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l 	= mRootView.getLayoutParams();
				l.height		= dyBottom;
			}
		}

		//animation for popup mWindow
		int offsetX, offsetY;
		
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		// These fixed offsets shift the window 15 px left and 15 px down from the computed
		// position.
		offsetX = -15;
		offsetY = 15;

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos + offsetX, yPos + offsetY);
	}

	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left screen
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
	 */
	private void setAnimationStyle (int screenWidth, int requestedX, boolean onTop) {
		// A style value that matches no case leaves the window's animation unchanged.
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// ANIM_AUTO chooses by the anchor's centre. On a screen 1080 wide the bounds are 270
			// and 810: a centre up to 270 grows from the left, 271 to 809 from the centre, and 810
			// or more from the right.
			if (requestedX <= screenWidth / 4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (requestedX > screenWidth / 4 && requestedX < screenWidth / 4 * 3) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}
	/**
	 * Set listener for window dismissed.
	 */
	public void setOnDismissListener(QuickAction.OnDismissListener listener) {
		// Passes this object, as a PopupWindow.OnDismissListener, to the other
		// setOnDismissListener overload, so that onDismiss below runs and forwards to the stored
		// listener.
		setOnDismissListener(this);
		mDismissListener = listener;
	}
	private OnDismissListener 			mDismissListener;
	@Override
	public void onDismiss() {
		// show resets mDidAction to false; the stored listener is called only while that flag is
		// false and a listener has been set.
		if (!mDidAction && mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}
}
