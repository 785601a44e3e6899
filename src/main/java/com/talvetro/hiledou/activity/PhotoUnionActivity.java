/*
 * Hosts a single PhotoUnionFragment below a header that has a back button and a title from a
 * string resource. On creation it looks the fragment up by tag. If the fragment manager already
 * holds one, for example after the activity is recreated, it is reattached rather than added a
 * second time.
 */
package com.talvetro.hiledou.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.fragment.PhotoUnionFragment;
import com.talvetro.hiledou.widgets.Header;

public class PhotoUnionActivity extends BaseActivity {
	public static final String ACTION_PUSH = "PICFALL";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment);
		
		Header header = (Header) findViewById(R.id.header);
		header.setTitle(R.string.photo_union);
		header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"PhotoUnionFragment");
		FragmentTransaction fragTrans = getSupportFragmentManager()
				.beginTransaction();
		if (fragment == null) {
			fragment = PhotoUnionFragment.newInstance();
			// This tag must match the one used in the lookup above, or every recreation would add
			// another fragment.
			fragTrans.add(R.id.frame_contain, fragment,
					"PhotoUnionFragment");
		} else {
			fragTrans.attach(fragment);
		}
		fragTrans.commit();
	}
}
