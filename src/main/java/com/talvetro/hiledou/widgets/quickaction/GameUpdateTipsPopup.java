/*
 * Shows a dialog that compares a local game's installed version with its available update, with
 * the release date and optional HTML update notes, and reports which button the user pressed. The
 * constructor that takes a GameLocal fills the views through init and then wires both buttons.
 * showPopupWindow stores the Callback that those buttons call, then shows the dialog. Cancel
 * dismisses and calls onFail with the message "cancel", and Update dismisses and calls onSuccess
 * with the game's package name. setCanDismiss(false) makes onKeyDown swallow the back key.
 */
package com.talvetro.hiledou.widgets.quickaction;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.DateUtils;
import com.squareup.picasso.Picasso;

public class GameUpdateTipsPopup extends Dialog {
	private View mUpdateLogView;
	private GameLocal game;
	
	private Button mCancel, mUpdate;
	private TextView mNewVer, mCurrentVer, mSignWarn, mUpdateDate; 
	private TextView update_log;
	private ImageView mGameIcon;
	private Context context;
	private Callback cb;
	
	/**
	 * onKeyDown reads this flag; it is true by default, so back closes the dialog unless
	 * setCanDismiss(false) has been called.
	 */
	private boolean backDismiss = true;
	
	@SuppressWarnings("unused")
	private static final String TAG = GameUpdateTipsPopup.class.getSimpleName();
	
	public GameUpdateTipsPopup(Context context, int theme) {
		super(context, theme);
	}
	
	/**
	 * init must run before the two listener setters, because they call methods on the buttons that
	 * init looks up.
	 */
	public GameUpdateTipsPopup(Context context, GameLocal game) {
		super(context, R.style.dialogStyle);
		this.game = game;
		this.context = context;
		
		init();
		
		setOnCancelClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
				Callback.ErrorMsg msg = new Callback.ErrorMsg();
				msg.msg = "cancel";
				// cb is the callback passed to showPopupWindow, so the buttons report to whoever
				// last showed the dialog.
				cb.onFail(msg);
			}
		});
		
		setOnUpdateListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                cb.onSuccess(game.getPackageName());
            }
        });
	}
	
	public void showPopupWindow(Callback cb) {
		this.cb = cb;
		
		// Touches outside the dialog do not close it; only the buttons, or back while backDismiss
		// is true, do.
		setCanceledOnTouchOutside(false);
		show();
	}
	
	private void init() {
		View v = LayoutInflater.from(context).inflate(R.layout.update_tips_pop, null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
	        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(params);
		
		mGameIcon = (ImageView)v.findViewById(R.id.gameIcon);
		mCurrentVer = (TextView)v.findViewById(R.id.currentVersion);
		mSignWarn = (TextView)v.findViewById(R.id.sign_warn);
		mNewVer = (TextView)v.findViewById(R.id.newVersion);
		mUpdateDate = (TextView)v.findViewById(R.id.updateDate);
		mUpdateLogView = v.findViewById(R.id.update_log_ly);
		update_log = (TextView)v.findViewById(R.id.update_log);
		
		// The placeholder drawable is shown until the icon for this package name has loaded.
		Picasso.Instance().loadApp(game.getPackageName()).placeholder(R.drawable.game_default).into(mGameIcon);
		mCurrentVer.setText(game.getVersionName());
		mNewVer.setText(game.getUpdateGame().getVersionName());
		// The release date is multiplied by 1000, so it is read as seconds and turned into
		// milliseconds before formatting; for example, 1500000000 becomes 1500000000000.
		mUpdateDate.setText(String.valueOf(DateUtils.getYYYY_MM_DD(game.getUpdateGame().getReleaseDate().longValue() * 1000L).toString()));
		// Null or empty update info hides the whole notes container; otherwise the text is
		// rendered as HTML.
		if (TextUtils.isEmpty(game.getUpdateGame().getUpdate_info())) {
			mUpdateLogView.setVisibility(View.GONE);
		} else {
			mUpdateLogView.setVisibility(View.VISIBLE);
			update_log.setText(Html.fromHtml(game.getUpdateGame().getUpdate_info()));
		}
		
		mCancel = (Button)v.findViewById(R.id.cancel);
		mUpdate = (Button)v.findViewById(R.id.update);
		
		setContentView(v);
	}
	
	public void setCanDismiss(boolean bool) {
		backDismiss = bool;
	}
	
	/**
     * Set listener on bottom Update button
     * 
     * @param listener OnClickListener
     */
	public void setOnUpdateListener(View.OnClickListener listener) {
		mUpdate.setOnClickListener(listener);
	}
	
	public void setOnCancelClickListener(View.OnClickListener listener) {
		mCancel.setOnClickListener(listener);
	}
	
	/**
	 * Expects a View visibility constant (VISIBLE, INVISIBLE or GONE); the null check skips the
	 * call when the layout has no sign_warn view.
	 */
	public void setSignWarnView(int isVisible) {
		if(mSignWarn != null){
			mSignWarn.setVisibility(isVisible);
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key so the dialog stays open; other keys, and back
		// while dismissible, go to Dialog's default handling.
		if (!backDismiss && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
