/*
 * Hosts a single BangdanFragment in a frame under a header with a back button, and exposes
 * setTitle so the header text can be changed from outside.
 */
package com.talvetro.hiledou.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.fragment.BangdanFragment;
import com.talvetro.hiledou.widgets.Header;

public class BangdanActivity extends BaseActivity {
	private Header header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		header = (Header) findViewById(R.id.header);
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Looks the fragment up by tag so an instance restored with the activity is reused: it is
		// detached, added under the same tag and attached again, instead of a new instance being
		// created.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"BangdanFragment");
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (fragment == null) {
			fragment = BangdanFragment.getInstance();
		} else {
			ft.detach(fragment);
		}
		ft.add(R.id.frame_contain, fragment, "BangdanFragment");
		ft.attach(fragment);
		ft.commit();
	}
	/**
	 * Needs onCreate to have run first, because header is assigned there.
	 */
	public void setTitle(String title) {
		header.setTitle(title);
	}
}
