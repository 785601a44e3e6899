/*
 * Runs a manual set of server API checks from one screen. onCreate wires the logout, start and
 * more buttons to this activity as their click listener, and onClick dispatches on the view id.
 * The start button runs the first batch through doTest, retitles the header, reveals the result
 * area and swaps itself for the more button. The more button hides itself and runs the second
 * batch through doTestOther. Every check is a static TestAPIManager call given this activity and
 * the shared resultContentView.
 */
package com.talvetro.hiledou.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.managers.TestAPIManager;
import com.talvetro.hiledou.provider.Tables;
import com.talvetro.hiledou.widgets.Header;

/**
 * Acts as its own click listener, so a single switch on the view id handles every wired button.
 */
public class TestAPIActivity extends Activity implements View.OnClickListener {
	
	private Header mHeaderBar;
	private Button mLogoutButton, mStart_button, mMoreButton, channelBtn;
	
	/**
	 * Shared container passed to every TestAPIManager check in both batches.
	 */
	private LinearLayout resultContentView;
	/**
	 * Made visible by the start button once the first batch has been issued.
	 */
	private LinearLayout mContent;
	protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_api_result);
        
        mHeaderBar = (Header)findViewById(R.id.title_bar);
        mHeaderBar.setTitle("API测试");
        
        mLogoutButton = (Button) findViewById(R.id.logout_button);
        mLogoutButton.setOnClickListener(this);
        
        resultContentView = (LinearLayout) findViewById(R.id.test_result);
        
        mContent = (LinearLayout) findViewById(R.id.ll_userinfo_setting);
        mMoreButton = (Button) findViewById(R.id.more_button);
        mMoreButton.setOnClickListener(this);
        
        mStart_button = (Button) findViewById(R.id.start_button);
        mStart_button.setOnClickListener(this);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		// Ids not listed here fall through to default and do nothing.
		switch(v.getId()) {
		// Start is hidden and more is shown after the first batch, so the normal flow is start,
		// then more, each tapped once per activity instance.
		case R.id.start_button:
			doTest();
			mHeaderBar.setTitle("测试结果");
			mContent.setVisibility(View.VISIBLE);
			mStart_button.setVisibility(View.GONE);
			mMoreButton.setVisibility(View.VISIBLE);
			break;
		case R.id.more_button:
			// Hiding the more button before running doTestOther keeps a second tap from launching
			// the second batch again.
			mMoreButton.setVisibility(View.GONE);
			doTestOther();
			break;
		case R.id.logout_button:
			finish();
			break;
		// Runs a query, an update and a delete on the channel table in that order. The update sets
		// channel_id to demo_channel on rows matching DGCInternal's current channel id, and the
		// delete then removes rows whose channel_id is demo_channel, which includes the rows just
		// updated. The query's cursor is not read.
		case R.id.channel_button:
			ContentValues values=new ContentValues();
			values.put("channel_id", "demo_channel");
			getContentResolver().query(Tables.ChannelTable.CONTENT_URI, new String[]{"channel_id"}, null, null, null);
			getContentResolver().update(Tables.ChannelTable.CONTENT_URI, values, "channel_id=?", new String[]{DGCInternal.getInstance().getChannelId()});
			getContentResolver().delete(Tables.ChannelTable.CONTENT_URI, "channel_id=?", new String[]{"demo_channel"});
			break;
		default:
			break;
		}
	}
	
	/**
	 * First batch, issued in this fixed order: version check, bricks, categories, comments,
	 * complaints and clips, then follow add, remove and check, then the game listing and profile
	 * calls.
	 */
	private void doTest() {
		TestAPIManager.testVersionCheck(this, resultContentView);
		TestAPIManager.testCoverflowsNetGame(this, resultContentView);
		TestAPIManager.testGetAllBricks(this, resultContentView);
		TestAPIManager.testGetAllCategories(this, resultContentView);
		TestAPIManager.testAddComment(this, resultContentView);
		TestAPIManager.testGetComments(this, resultContentView);
		TestAPIManager.testComplain(this, resultContentView);
		TestAPIManager.testGetAllClips(this, resultContentView);
		TestAPIManager.testFollowModelAdd(this, resultContentView);
		TestAPIManager.testFollowModelRemove(this, resultContentView);
		TestAPIManager.testFollowModelCheck(this, resultContentView);
		TestAPIManager.testVerifyAllAppPkgs(this, resultContentView);
		TestAPIManager.testGetHotGames(this, resultContentView);
		TestAPIManager.testgetNewGames(this, resultContentView);
		TestAPIManager.testGetCategoryGames(this, resultContentView);
		TestAPIManager.testGetCategoryGamesByType(this, resultContentView);
		TestAPIManager.testGetSearchKeyWords(this, resultContentView);
		TestAPIManager.testGetGame(this, resultContentView);
		TestAPIManager.testGetTaPlayedGames(this, resultContentView);
		TestAPIManager.testGetFollowGamesProfile(this, resultContentView);
	}
	
	/**
	 * Second batch: game sets, search, statistics, news, activity hall, SNS bind and unbind,
	 * splash, notifications, friends and account calls through password reset, all given the same
	 * container.
	 */
	private void doTestOther() {
		TestAPIManager.testGetGameSetGames(this, resultContentView);
		TestAPIManager.testSearchGames(this, resultContentView);
		TestAPIManager.testAddDownloadStatistics(this, resultContentView);
		TestAPIManager.testGetRelateGames(this, resultContentView);
		TestAPIManager.testGetNetGames(this, resultContentView);
		TestAPIManager.testGetSearchHotGamesList(this, resultContentView);
		TestAPIManager.testGetGuessWords(this, resultContentView);
		TestAPIManager.testGetAllGameSets(this, resultContentView);
		TestAPIManager.testGetGameSet(this, resultContentView);
		TestAPIManager.testGetNeedUpdateGames(this, resultContentView);
		TestAPIManager.testGameFilter(this, resultContentView);
		TestAPIManager.testNewsHome(this, resultContentView);
		TestAPIManager.testActivityHall(this, resultContentView);
		TestAPIManager.testMadeAllPacketList(this, resultContentView);
		TestAPIManager.testMadeFileList(this, resultContentView);
		TestAPIManager.testSystemsReport(this, resultContentView);
		TestAPIManager.testPostPackageNameCountData(this, resultContentView);
		TestAPIManager.testSnsBind(this, resultContentView);
		TestAPIManager.testSnsUBind(this, resultContentView);
		TestAPIManager.testSnsShow(this, resultContentView);
		TestAPIManager.testSnsAuthurl(this, resultContentView);
		TestAPIManager.testSetSplashBg(this, resultContentView);
		TestAPIManager.testRequestUserHome(this, resultContentView);
		TestAPIManager.testRegister(this, resultContentView);
		TestAPIManager.testShow(this, resultContentView);
		TestAPIManager.testRequestNotifications(this, resultContentView);
		TestAPIManager.testRequestNewNotificationsCount(this, resultContentView);
		TestAPIManager.testReleteNotifications(this, resultContentView);
		TestAPIManager.testRequestModifyInfo(this, resultContentView);
		TestAPIManager.testRequestRecommandFriends(this, resultContentView);
		TestAPIManager.testRequestFriends(this, resultContentView);
		TestAPIManager.testRequestAddAttention(this, resultContentView);
		TestAPIManager.testRequestDestoryFriend(this, resultContentView);
		TestAPIManager.testVerifyAccountExist(this, resultContentView);
		TestAPIManager.testSendVerify(this, resultContentView);
		TestAPIManager.testResetPassword(this, resultContentView);
	}
}
