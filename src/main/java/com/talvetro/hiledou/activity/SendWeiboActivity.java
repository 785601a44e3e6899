/*
 * Lets the user compose a short post of at most 140 characters and send it as a status, a message
 * to another player or a game comment. The "id" and "type" extras choose the template. sendWeibo
 * formats the text through string resources and logs an analytics event, then posts it with
 * WeiboModel. On success it returns result 1 and closes. The cached player is taken at creation
 * and refreshed when a returning activity reports result 1.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.WeiboModel;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.util.HashMap;

public class SendWeiboActivity extends BaseActivity {

    /**
     * Hard character limit enforced while typing by the text watcher below.
     */
    protected static final int MAX_LENGTH = 140;
    private Header mHeaderBar;
    private EditText mContent;
    private String id;
    private String type;
    private Button mSendButton;
    private String weiboType;
    private Player mPlayer;

    public static final String PLAYER = "PLAYER";
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String GAME = "GAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_weibo);
        mHeaderBar = (Header) findViewById(R.id.title_bar);
        mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mHeaderBar.setTitle(R.string.shuoshuo);
        mPlayer = DGCInternal.getInstance().getCurrentPlayer();
        // Read with the same keys as the TYPE and ID constants. type is matched against PLAYER and
        // GAME in sendWeibo.
        type = getIntent().getStringExtra("type");
        id = getIntent().getStringExtra("id");
        mContent = (EditText) findViewById(R.id.content);
        mContent.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text beyond the limit is deleted in place. For example, pasting 150 characters
                // keeps the first 140 and shows a toast, and the watcher's re-entry sees 140, so
                // nothing more is removed.
                if (s.length() > MAX_LENGTH) {
                    ((SpannableStringBuilder) s).delete(MAX_LENGTH, s.length());
                    Toast.makeText(SendWeiboActivity.this, R.string.error_content_too_long, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mSendButton = (Button) findViewById(R.id.btn_submit);
        mSendButton.setOnClickListener(mOnClickListener);
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if(isCanClick()){
                if(StringUtil.isEmpty(mContent.getText().toString())){
                    DGCInternal.getInstance().makeToast(R.string.error_empty_input);
                }else{
                    // The login check reads the live current player, but sendWeibo uses the cached
                    // mPlayer. If that is still null, nothing is sent and no message is shown.
                    if(DGCInternal.getInstance().getCurrentPlayer() == null){
                        showLoginDialog();
                    }else{
                        sendWeibo(id, type, mContent.getText().toString());
                    }
                }
            }
        }
    };

    private void sendWeibo(String id, String type, String content){
        if(mPlayer!= null){
            // Sending to another player's id uses message_content with the sender's uid, the
            // target id and the text. Sending to one's own id uses weibo_content with just the uid
            // and the text. GAME uses game_comment in both cases, so only the logged PLAY_FROM
            // differs, and any other type leaves the text unformatted.
            if(!id.equals(mPlayer.uid)){
                if (PLAYER.equals(type)) {
                    content = this.getString(R.string.message_content, mPlayer.uid, id, content);
                } else if (GAME.equals(type)) {
                    content = this.getString(R.string.game_comment, mPlayer.uid, id, content);
                }
                HashMap<String, String> paramMaps = new HashMap<String, String>();
                paramMaps.put("USER_ID", id);
                paramMaps.put("PLAY_FROM", "COMMENT_FROM_PERSONPAGE");
                SkyNetAgent.logEvent("EVENT_COMMON_COMMENT", paramMaps);
            }else{
                if (PLAYER.equals(type)) {
                    content = this.getString(R.string.weibo_content, mPlayer.uid, content);
                } else if (GAME.equals(type)) {
                    content = this.getString(R.string.game_comment, mPlayer.uid, id, content);
                }
                HashMap<String, String> paramMaps = new HashMap<String, String>();
                paramMaps.put("USER_ID", id);
                paramMaps.put("PLAY_FROM", "COMMENT_FROM_ME");
                SkyNetAgent.logEvent("EVENT_COMMON_COMMENT", paramMaps);
            }
            // A tracking event is recorded before the request starts, so it is counted even if
            // sending fails.
            DSTrackAPI.getInstance().trackEvent("f5");
            WeiboModel.requestSendWeibo(content, "0", "0", new com.talvetro.hiledou.utils.Callback(){
                @Override
                public void onSuccess(String result) {
                    DGCInternal.getInstance().makeToast(R.string.public_succuss);
                    // Result code 1 tells the caller a post was published. A failure only shows
                    // the server message and keeps the screen open for another try.
                    setResult(1);
                    finish();
                }

                @Override
                public void onFail(com.talvetro.hiledou.utils.Callback.ErrorMsg error) {
                    DGCInternal.getInstance().makeToast(error.msg);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any activity started from here that returns code 1 causes the cached player to be
        // re-read, so a sign-in made in between is picked up by sendWeibo.
        if(resultCode == 1){
            mPlayer = DGCInternal.getInstance().getCurrentPlayer();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


}
