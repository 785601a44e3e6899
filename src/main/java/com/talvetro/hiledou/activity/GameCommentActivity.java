/*
 * Hosts one CommentFragment, tagged "COMMENT", for either a Game or a GameSet. The choice comes
 * from the string extra stored under the TAG key, either "GAME" or "GAMESET". onActivityResult and
 * onBackPressed find the fragment by that tag and pass work to its facePlugIn when it exists.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.fragment.CommentFragment;
import com.talvetro.hiledou.widgets.Header;

public class GameCommentActivity extends BaseActivity {
	public static final String TAG = "CommentActivity";
	private Game mGame;
	private GameSet mGameSet;
	private String from;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);

		
		Bundle bundle = getIntent().getExtras();
		// An extra with any other value, or none, leaves both mGame and mGameSet null, and the
		// fragment gets empty arguments.
		if(bundle != null){
			from = bundle.getString(TAG);
			if(from != null){
				if(from.equals("GAME")){
					mGame = (Game) bundle.getSerializable("GAME");
				}
				else if(from.equals("GAMESET")){
					mGameSet = (GameSet) bundle.getSerializable("GAMESET");
				}
			}
		}

		Header header = (Header) findViewById(R.id.header);
		header.setTitle("用户评论");
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// After recreation the fragment manager has already restored the tagged fragment. It is
		// detached and reattached rather than added again, and it keeps the arguments it had; the
		// new args bundle is only set on a freshly created fragment.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"COMMENT");
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		boolean isNew = fragment == null;
		if (isNew) {
			fragment = new CommentFragment();
		} else {
			ft.detach(fragment);
		}
		Bundle args = new Bundle();
		if(from != null){
			if(from.equals("GAME")){
				args.putString(TAG, "GAME");
				args.putSerializable("GAME", mGame);
			}else if(from.equals("GAMESET")){
				args.putString(TAG, "GAMESET");
				args.putSerializable("GAMESET", mGameSet);
			}
		}
		if (isNew) {
			fragment.setArguments(args);
			ft.add(R.id.frame_contain, fragment, "COMMENT");
		} else {
			ft.attach(fragment);
		}
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 8, the fragment's plug-in reloads its custom expressions. Other codes
		// are ignored, and super.onActivityResult is not called.
		switch (requestCode) {
		case 8:
			CommentFragment cf = (CommentFragment) getSupportFragmentManager()
					.findFragmentByTag("COMMENT");
			if ((cf != null) && (cf.facePlugIn != null)) {
				cf.facePlugIn.initCustomExpression();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		CommentFragment cf = (CommentFragment) getSupportFragmentManager()
				.findFragmentByTag("COMMENT");
		// The activity closes when back(false) returns true. With no fragment or no plug-in,
		// back closes the activity.
		if ((cf == null) || (cf.facePlugIn == null) || cf.facePlugIn.back(false)) {
			super.onBackPressed();
		}
	}
}
