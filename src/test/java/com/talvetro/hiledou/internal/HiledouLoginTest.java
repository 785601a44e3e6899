package com.talvetro.hiledou.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvetro.hiledou.Accounts;
import com.talvetro.hiledou.Screens;
import com.talvetro.hiledou.activity.HomeActivity;
import com.talvetro.hiledou.beans.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HiledouLoginTest {

	/** Home's start registers the device (login type 4): its player becomes the current one, with a token. */
	@Test
	public void homeSignsInTheDevicePlayerOnStart() throws Exception {
		Accounts.signOut();
		Robolectric.buildActivity(HomeActivity.class).setup();
		for (int i = 0; i < 100 && DGCInternal.getInstance().getCurrentPlayer() == null; i++) {
			Screens.idle(50);
		}
		Player me = DGCInternal.getInstance().getCurrentPlayer();
		assertNotNull(me);
		assertTrue(me.nick_name, me.nick_name.startsWith("游客"));
		assertEquals(0, Login.getLoginType());
		assertTrue(DGCInternal.getInstance().getAuthentication().getOauth_token().length() > 0);
	}
}
