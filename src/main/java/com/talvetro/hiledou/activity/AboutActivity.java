/*
 * Shows the About screen: a header with a back button, an HTML about text carrying the app
 * version, microblog links and a user-agreement link. The current version type decides the layout:
 * type 0 adds a share button and type 1 hides the microblog area. onCreate builds the views, then
 * stores the current player and logs a page view. The share button and the shared mOnClickListener
 * each log a click event with the player's uid, or an empty string when there is no player. Share
 * and microblog clicks do nothing when isCanClick returns false.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.helpers.ActionHelper;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

/**
 *关于页面
 */
public class AboutActivity extends BaseActivity {

    private Player mPlayer;
    private ImageView sina;
    private ImageView tencent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Runs before mPlayer is read. This is harmless because the listeners read mPlayer only
        // when a click happens.
        initialise();
        
        // Captured once at creation. The microblog clicks use this copy, while share reads the
        // current player again at click time.
        mPlayer = DGCInternal.getInstance().getCurrentPlayer();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("PAGE_ID", "GAMECENTER_PAGE_ABOUT");
        SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
    }
    
    public void initialise() {
        
        Header header = (Header) findViewById(R.id.header);
        header.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        header.setTitle(getString(R.string.about));
        // 版本类型 0 显示分享按钮
        if(DGCInternal.getInstance().getCurrentVersionType()==0){
            // Only version type 0 gets a share button. Other types show no right button.
            header.setRightBtn(R.drawable.btn_share, new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                	
                	// When BaseActivity's isCanClick returns false, nothing is shared and no event
                	// is logged.
                	if(!isCanClick()){
                		return;
                	}
                    // The title fills the share_title format with the ledou_center string. The
                    // content string is formatted without arguments, and null is passed as the
                    // last argument.
                    ActionHelper.share(
                            AboutActivity.this,
                            String.format(AboutActivity.this.getString(R.string.share_title),
                                    AboutActivity.this.getString(R.string.ledou_center)),
                            String.format(AboutActivity.this.getString(R.string.share_content)),
                            null);
                    // Shadows the field. It re-reads the player at click time, so the logged uid
                    // reflects any change since onCreate.
                    Player mPlayer = DGCInternal.getInstance().getCurrentPlayer();
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("USER_ID", mPlayer == null ? "" : mPlayer.uid);
                    params.put("SHARE_FROM", "SEARE_FROM_ABOUT");
                    SkyNetAgent.logEvent("EVENT_COMMON_SHARE", params);
                }
            });
        }

        // Replaces the literal token "versionname" in the text, so "Version versionname" with
        // version_name "2.1" becomes "Version 2.1". Html.fromHtml then renders any markup.
        String about = getString(R.string.about_content).replace("versionname",
                getString(R.string.version_name));
        ((TextView) findViewById(R.id.about_content)).setText(Html.fromHtml(about));

        sina = (ImageView) findViewById(R.id.sina_img);
        tencent = (ImageView) findViewById(R.id.tencent_img);

        // 版本类型 1 隐藏微博入口
        if(DGCInternal.getInstance().getCurrentVersionType()==1){
            // Type 1 hides both icons and their container. Their listeners are still attached
            // below, but a GONE view receives no clicks.
            sina.setVisibility(View.GONE);
            tencent.setVisibility(View.GONE);
            findViewById(R.id.weibo_layout).setVisibility(View.GONE);
        }
        
        sina.setOnClickListener(mOnClickListener);
        tencent.setOnClickListener(mOnClickListener);
        // Unlike share and the microblog icons, this link is not gated by isCanClick.
        findViewById(R.id.tv_agreement).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AboutActivity.this,AgreementActivity.class);
				startActivity(intent);
			}
		});
    }

    /**
     * A field initializer, so the listener exists from construction onward and is ready when
     * initialise attaches it.
     */
    public View.OnClickListener mOnClickListener = new View.OnClickListener() {

        
        @Override
        public void onClick(View v) {
        	if(!isCanClick()){
        		return;
        	}
            HashMap<String, String> params = new HashMap<String, String>();

            // Each case replaces this Intent. A click on any other view id starts nothing and logs
            // nothing.
            Intent intent = new Intent();
            switch (v.getId()) {
                case R.id.sina_img:
                    Uri uri = Uri.parse("http://weibo.example/studio");
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);

                    // Uses the player stored in onCreate, or an empty uid when there was none.
                    params.put("USER_ID", mPlayer == null ? "" : mPlayer.uid);
                    SkyNetAgent.logEvent("EVENT_HOMEPAGE_ABOUT_WEIBO_SINA", params);
                    break;
                case R.id.tencent_img:
                    Uri uri2 = Uri.parse("http://microblog.example/studio");
                    intent = new Intent(Intent.ACTION_VIEW, uri2);
                    startActivity(intent);

                    params.put("USER_ID", mPlayer == null ? "" : mPlayer.uid);
                    SkyNetAgent.logEvent("EVENT_HOMEPAGE_ABOUT_WEIBO_TENCENT",
                            params);
                    break;
            }
        }
    };
}
