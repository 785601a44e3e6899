/*
 * Opens a game list for a recommendation. The "action" extra is split on ':' into a request URL,
 * which is handed to a CommonGamesFragment, and a URL-decoded header title. A back key press on an
 * activity started with a "PUSHID" extra also reopens HomeActivity.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.fragment.CommonGamesFragment;
import com.talvetro.hiledou.widgets.GameInfoHeader;

import java.net.URLDecoder;

public class RecommendActivity extends BaseActivity {
    public boolean isLoading = false;
    /**
     * Set in onDestroy so that initialise never builds the fragment for a destroyed activity.
     */
    private boolean isDestory = false;
    public String model_name;
    public String request_url;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout parentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.gameset_games_header, null);
        setContentView(parentView);
        String action = getIntent().getStringExtra("action");
        // Only the first two pieces are used. For example, "list:Top%20Games" gives request_url
        // "list" and the title "Top Games"; any later pieces are ignored.
        String[] atrs = action.split(":");
        request_url = atrs[0];
        if(atrs.length >= 2){
            try {
                // If decoding fails, or the action has no colon, model_name stays null and the
                // header gets a null title.
                model_name = URLDecoder.decode(atrs[1],"UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initialise();

    }

    private void initialise() {
        if(!isDestory){
            GameInfoHeader header = (GameInfoHeader) findViewById(R.id.header);
            header.setLeftBtn(R.drawable.btn_back_dark,new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }

            });
            header.setTitle(model_name);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            CommonGamesFragment newFragment = CommonGamesFragment.newInstance("GAMECENTER_PAGE_GAMELIST");
            // The request URL is added to the argument bundle the fragment already carries, so the
            // page key given to newInstance is kept alongside it.
            Bundle bundle = newFragment.getArguments();
            bundle.putString("action", request_url);
            newFragment.setArguments(bundle);
            ft.add(R.id.container, newFragment, "recommend");
            ft.commit();
            // Forces the add to take effect now rather than on a later main-thread pass.
            getSupportFragmentManager().executePendingTransactions();
        }

    }


    @Override
    protected void onDestroy() {
        isDestory = true;
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void ReloadData() {

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Only a launch carrying a "PUSHID" extra reopens HomeActivity, using flags that reuse
            // an existing instance. The key event is still passed to the superclass afterwards.
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String pushID = bundle.getString("PUSHID");
                if (pushID != null) {
                    Intent intent = new Intent();
                    intent.setClass(this, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
