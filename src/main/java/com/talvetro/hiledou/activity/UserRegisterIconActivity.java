/*
 * Lets the user pick an avatar from the camera, from the gallery, or from one of up to three
 * linked social-account pictures, and shows it as an oval preview. On save, the chosen file path
 * is either returned to the calling screen or uploaded as the current player's new avatar. The
 * shared field avatarPath connects the parts: every picking path writes it, and the save handler
 * reads it. The current player is read in onCreate before the views are built, and whether it is
 * null decides which save branch runs.
 */
package com.talvetro.hiledou.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetro.hiledou.BaseActivity;
import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.crop.BitmapUtil;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.UserModel;
import com.talvetro.hiledou.utils.Avatar;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.Header;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.Random;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Works together with Avatar, which opens the camera or gallery and decodes the result, and with
 * UserModel, which performs the upload.
 */
public class UserRegisterIconActivity extends BaseActivity{

	private Header mHeaderBar;
	
	/**
	 * Preview target for every source; it always receives the oval version of the bitmap.
	 */
	private ImageView mIconImage;
	private View mCameraLayout;
	private View mLocalLayout;
	private Button mSave;
	private Avatar mAvatar;
	/**
	 * Null while registering; otherwise it is the player whose avatar is being changed.
	 */
	private Player mePlayer;
	private ImageView ivIconrenren;
	private ImageView ivIconsina;
	private ImageView ivIcontencent;
	
	/**
	 * One listener serves the camera row, the gallery row and the save button, and dispatches on
	 * view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Returns early when the isCanClick gate from BaseActivity reports false.
			if(!isCanClick()){
				return;
			}
			switch(v.getId()){
				case R.id.camera_layout:
					// The camera and gallery rows both need the SD card; without it they show a
					// toast and do nothing else.
					if(!Utils.isSDcardAvalible()){
						DGCInternal.getInstance().makeToast("请插入SDCARD");
						break;
					}
					
					mAvatar.openCamera();
					break;
				case R.id.local_layout:
					if(!Utils.isSDcardAvalible()){
						DGCInternal.getInstance().makeToast("请插入SDCARD");
						break;
					}
					mAvatar.openPhoto();
					break;
				case R.id.save_button:
					// Save is refused until one of the picking paths has set avatarPath.
					if(StringUtil.isEmpty(avatarPath))
					{
						DGCInternal.getInstance().makeToast(R.string.error_empty_icon);
						break;
					}			
					DSTrackAPI.getInstance().trackEvent("f6");			
					
					//没有当前玩家（注册中）时把图片路径返回给调用方，否则上传修改头像
					if(mePlayer==null){
						Intent intent = new Intent();
						intent.putExtra("icon_path", avatarPath);
						// Result code 2 with the extra "icon_path" is the same shape the
						// upload-success branch returns, so the caller can handle both alike.
						setResult(2, intent);
						finish();
					}
					else{
						rquestUpdateAvatar();
					}
					break;
			}
		}
	};
	/**
	 * Empty means no picture has been chosen yet; each later pick overwrites it, so the last pick
	 * wins.
	 */
	private String avatarPath="";
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register_icon);
		mLoadingView = findViewById(R.id.loading_process);
		// Must be read before initialise and initData, because initData decides from it whether to
		// load the existing avatar.
		mePlayer=DGCInternal.getInstance().getCurrentPlayer();
		initialise();
		initData();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PAGE_ID", "GAMECENTER_PAGE_SETTING_AVATA");
		SkyNetAgent.logEvent("GAME_CENTER.ON_PAGE_VIEW", params);
	}

	private void initialise(){
		mHeaderBar = (Header)findViewById(R.id.title_bar);
		mHeaderBar.setTitle(R.string.icon_setting);
		mHeaderBar.setLeftBtn(R.drawable.btn_back_dark, new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mIconImage = (ImageView)findViewById(R.id.icon);
		mCameraLayout = findViewById(R.id.camera_layout);
		mLocalLayout = findViewById(R.id.local_layout);
		mSave = (Button)findViewById(R.id.save_button);
		
		mCameraLayout.setOnClickListener(mOnClickListener);
		mLocalLayout.setOnClickListener(mOnClickListener);
		mSave.setOnClickListener(mOnClickListener);
		// Avatar is asked for 250 by 250 output.
		mAvatar = new Avatar(this, 250, 250, true);
		
		createSNSView();
	}
	
	private void initData(){
		// During registration the layout's default image stays in place.
		if(mePlayer!=null){
			Utils.loadOvalBitmap(mIconImage, mePlayer.avatar_url,R.drawable.other_default_icon);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result is passed to mAvatar; this method checks neither requestCode nor
		// resultCode itself.
		if(mAvatar != null){
			mAvatar.onPhotoForResult(requestCode, data, new Avatar.OnAvatarCallBack() {
				@Override
				public void avatarData(Bitmap bmp, String imagePath) {
					Bitmap oval=Utils.ovalBitmap(bmp,mIconImage);
					mIconImage.setImageBitmap(oval);
					// If Avatar gives no path, the oval crop is written as a quality-100 JPEG into
					// the local cache. Its name is the cache path followed by a random int, so a
					// draw of 1834 gives cache + "1834", and the saved file holds the oval, not
					// the original.
					if(imagePath!=null){
						avatarPath=imagePath;
					}
					else{
						Random random=new Random();
						avatarPath = Utils.getLocalCache() +random.nextInt();
						BitmapUtil.saveBitmap(avatarPath,oval,100,Bitmap.CompressFormat.JPEG);
					}
				}
			});
		}
	}
	
	private void rquestUpdateAvatar(){
		// Repeats the save handler's checks, so a direct call with no player or no path does
		// nothing.
		if(mePlayer!=null&&!StringUtil.isEmpty(avatarPath)){
			ShowLoadingView();
			// Passes null as the first argument and the avatar path as the second.
			UserModel.requestModifyInfo(null ,avatarPath , new com.talvetro.hiledou.utils.Callback() {
				
				@Override
				public void onSuccess(String obj) {
					DissmissLoadingView();
					DGCInternal.getInstance().makeToast("修改成功");
					// The response's "result" object becomes the new current player, so later
					// reads of the current player see the updated avatar.
					JSONObject resultobj = (JSONObject)JSONValue.parse(obj);
					JSONObject jObject = (JSONObject)resultobj.get("result");
					Player player=new Player(jObject);
					DGCInternal.getInstance().setCurrentPlayer(player);
					Intent intent = new Intent();
					intent.putExtra("icon_path", avatarPath);
					setResult(2, intent);
					finish();
				}
				
				@Override
				public void onFail(com.talvetro.hiledou.utils.Callback.ErrorMsg obj) {
					// On failure the screen stays open and avatarPath is kept, so Save can be
					// pressed again.
					DissmissLoadingView();
					DGCInternal.getInstance().makeToast(obj.msg);
				}
			});
		}
	}
	
	/**
	 * The section is shown only when at least one of the three accounts is linked. Each separator
	 * appears only when both neighbours are present, so linking only the first and third accounts
	 * shows neither separator.
	 */
	private void createSNSView(){
		View rl=findViewById(R.id.rl_sns);
		LinearLayout llsns=(LinearLayout)findViewById(R.id.ll_sns);
		View rl_sina=findViewById(R.id.rl_sina);
		View rl_renren=findViewById(R.id.rl_renren);
		View rl_tencent=findViewById(R.id.rl_tencent);
		View sns_line1=findViewById(R.id.line_sns1);
		View sns_line2=findViewById(R.id.line_sns2);
		
		boolean hassina=Sns.getInstance().getSina()!=null;
		boolean hasrenren=Sns.getInstance().getRenren()!=null;
		boolean hastencent=Sns.getInstance().getTencent()!=null;
		
		if(hassina || hasrenren || hastencent){
			rl.setVisibility(View.VISIBLE);
			llsns.setVisibility(View.VISIBLE);
		}
		if (hassina) {
			rl_sina.setVisibility(View.VISIBLE);
			ivIconsina=(ImageView)findViewById(R.id.iv_sinaicon);
			Utils.loadOvalBitmap(ivIconsina, Sns.getInstance().getSina().avatar_url,R.drawable.other_default_icon);
			ivIconsina.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Tapping the account picture fetches it at full size; on success it is made
					// oval and saved the same way as in onActivityResult, while a failed fetch
					// leaves avatarPath unchanged.
					Picasso.Instance().load(Sns.getInstance().getSina().avatar_url)
									.placeholder(R.drawable.other_default_icon)
									.fetch(new Target() {
										
										@Override
										public void onSuccess(Bitmap t) {
											if(t!=null){
												Bitmap oval=Utils.ovalBitmap(t,mIconImage);
												mIconImage.setImageBitmap(oval);
												Random random=new Random();
												avatarPath = Utils.getLocalCache() +random.nextInt();
												BitmapUtil.saveBitmap(avatarPath,oval,100,Bitmap.CompressFormat.JPEG);
											}
										}
										
										@Override
										public void onProgress(int precent) {
											
										}
										
										@Override
										public void onError() {
											
										}
									});
				}
			});
		}
		
		// The first separator sits between the first and second rows.
		if(hassina && hasrenren){
			sns_line1.setVisibility(View.VISIBLE);
		}
		if(hasrenren){
			rl_renren.setVisibility(View.VISIBLE);
			ivIconrenren=(ImageView)findViewById(R.id.iv_renrenicon);
			Utils.loadOvalBitmap(ivIconrenren, Sns.getInstance().getRenren().avatar_url,R.drawable.other_default_icon);
			ivIconrenren.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same fetch-and-save flow as the first account, using this account's avatar
					// URL.
					Picasso.Instance().load(Sns.getInstance().getRenren().avatar_url)
					.placeholder(R.drawable.other_default_icon)
					.fetch(new Target() {
						
						@Override
						public void onSuccess(Bitmap t) {
							if(t!=null){
								Bitmap oval=Utils.ovalBitmap(t,mIconImage);
								mIconImage.setImageBitmap(oval);
								Random random=new Random();
								avatarPath = Utils.getLocalCache() +random.nextInt();
								BitmapUtil.saveBitmap(avatarPath,oval,100,Bitmap.CompressFormat.JPEG);
							}
						}
						
						@Override
						public void onProgress(int precent) {
							
						}
						
						@Override
						public void onError() {
							
						}
					});
				}
			});
		}
		
		// The second separator sits between the second and third rows.
		if(hasrenren && hastencent){
			sns_line2.setVisibility(View.VISIBLE);
		}
		if(hastencent){
			rl_tencent.setVisibility(View.VISIBLE);
			ivIcontencent=(ImageView)findViewById(R.id.iv_tencenticon);
			Utils.loadOvalBitmap(ivIcontencent, Sns.getInstance().getTencent().avatar_url,R.drawable.other_default_icon);
			ivIcontencent.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Same fetch-and-save flow again, so whichever picture finishes loading last
					// sets avatarPath.
					Picasso.Instance().load(Sns.getInstance().getTencent().avatar_url)
					.placeholder(R.drawable.other_default_icon)
					.fetch(new Target() {
						
						@Override
						public void onSuccess(Bitmap t) {
							if(t!=null){
								Bitmap oval=Utils.ovalBitmap(t,mIconImage);
								mIconImage.setImageBitmap(oval);
								Random random=new Random();
								avatarPath = Utils.getLocalCache() +random.nextInt();
								BitmapUtil.saveBitmap(avatarPath,oval,100,Bitmap.CompressFormat.JPEG);
							}
						}
						
						@Override
						public void onProgress(int precent) {
							
						}
						
						@Override
						public void onError() {
							
						}
					});
				}
			});
		}
	}
}
