/*
 * Models one game that is both a catalog entry and a download item. It is built from server JSON,
 * from a Parcel or from a cache entry, and it holds download and unzip progress that the download
 * layer writes in through setters or update(Game). List rows call setImage, setName, setProgress,
 * setFlag and switchState to draw the game and act on taps. Most of these read the state from
 * DownloadModel by package name, while delete, setProgress, isUnzipping and isInstall read the
 * local status field. A finished download is unzipped when its URL ends in .lpk and installed
 * otherwise, either by the system or, with root and the silent-install setting, by pm install on
 * one background thread.
 */
package com.talvetro.hiledou.beans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.mdroid.cache.CachedModel;
import android.support.mdroid.cache.ModelCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.lib.R;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.ApkUtil;
import com.talvetro.hiledou.utils.LinuxShell;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.hiledou.widgets.quickaction.DownloadTipsPopup;
import com.talvetro.lib.analysis.SkyNetAgent;
import com.mdroid.download.Helpers;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Game extends AbstractGame implements Parcelable{

	public static final String TAG = "GAME";
	public static final String TAGID = "GAMEID";
	private static final long serialVersionUID = -8682785981837349757L;
	/**
	 * Rebuilds instances through Game(Parcel), so that constructor must read fields in the same
	 * order writeToParcel writes them.
	 */
	public static final Creator<Game> CREATOR = new Creator<Game>() {
		public Game[] newArray(int size) {
			return new Game[size];
		}
		public Game createFromParcel(Parcel p) {
			return new Game(p);
		}
	};
	private String id;
	private String icon;
	private String name;
	private String description;
	private int commentCount;
	/**
	 * Parses one entry of the news_list array, reading every value as a string; service_time must
	 * hold digits or Long.parseLong throws, and the Game constructor then keeps only the entries
	 * parsed before it.
	 */
	public class KaifuInfo implements Serializable {
		private static final long serialVersionUID = -8961473441471566077L;
		public String id;
		public String game_id;
		public String activity_id;
		public long service_time;
		public String gift_text;
		public String remark;
		public KaifuInfo(JSONObject jobj) {
			id = (String) jobj.get("id");
			game_id = (String) jobj.get("game_id");
			activity_id = (String) jobj.get("activity_id");
			service_time = Long.parseLong((String) jobj.get("service_time"));
			gift_text = (String) jobj.get("gift_text");
			remark = (String) jobj.get("remark");
		}
	}
	private List<KaifuInfo> kaifuinfolist;
	public List<KaifuInfo> getKaifuinfolist() {
		return kaifuinfolist;
	}
	public void setKaifuinfolist(List<KaifuInfo> kaifuinfolist) {
		this.kaifuinfolist = kaifuinfolist;
	}
	public int getInforCount() {
		return inforCount;
	}
	/**
	 * Filled from news_total by the full JSON constructor only; other construction paths leave it
	 * at 0.
	 */
	private int inforCount = 0; 
	private String characteristic;
	public String getCharacteristic() {
		return characteristic;
	}
	public void setCharacteristic(String characteristic) {
		this.characteristic = characteristic;
	}
	private String promote_reason;
	
	public String getPromote_reason() {
		return promote_reason;
	}
	public void setPromote_reason(String promote_reason) {
		this.promote_reason = promote_reason;
	}
	private String play_way;
	
	public String getPlay_way() {
		return play_way;
	}
	public void setPlay_way(String play_way) {
		this.play_way = play_way;
	}
	private String guid;
	
	public String getGuid() {
		return guid;
	}
	public void setGuid(String guid) {
		this.guid = guid;
	}
	private String notice;
	
	public String getNotice() {
		return notice;
	}
	public void setNotice(String notice) {
		this.notice = notice;
	}
	private String comment;
	
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	private String keywords;
	
	public String getKeywords() {
		return keywords;
	}
	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}
	private String certificate;
	
	public String getCertificate() {
		return certificate;
	}
	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}
	public int getCommentCount() {
		return commentCount;
	}
	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	private Category category;
	private float rating;
	private String version;
	private String size;
	private String packageName;
	private int playerCount;
	/**
	 * Starts as an empty list so the JSON constructor can add to it directly, and a game without
	 * images still returns a list.
	 */
	private List<String> screenshots = new ArrayList<String>();
	private long releaseDate;
	private long versionCode;
	private String apk;
	/**
	 * 下载链接 用;分割
	 */
	private String dUrls;
	
	/**
	 * Download bookkeeping set by the download layer and carried across a Parcel; length and
	 * currentLength feed the percent, size and radian calculations below.
	 */
	private long downloadId = 0;
	private String fileName;
	private long length;
	private long currentLength;
	private long lastModify;
	private String mimeType;
	/**
	 * Numeric state read by delete, setProgress, isUnzipping and isInstall; 948 counts as
	 * unzipping and 953 as installing.
	 */
	private int status;
	
	/**
	 * Unzip counters for .lpk packages; none of the three is written to the Parcel.
	 */
	private long mUnzipTotalSize;
	
	private long mUnzipCurrentSize;
	
	private int mUnzipProgress;
	
	/**
	 * Kept only for setZipControl and getZipControl; neither update(Game) nor the Parcel copies
	 * it.
	 */
	private int mControl;
	
	private long speed;
	
	public void setSpeed(long speed) {
		this.speed = speed;
	}
	public long getSpeed() {
		return speed;
	}
	
	private String remark;
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	
	private String update_info;
	
	public String getUpdate_info() {
		return update_info;
	}
	public void setUpdate_info(String update_info) {
		this.update_info = update_info;
	}
	public Game() {		
		
	}
	
	/**
	 * Fields absent from the Parcel, such as description, rating, screenshots, the unzip counters
	 * and patch, keep their defaults.
	 */
	public Game(Parcel p) {
		id = p.readString();
		icon = p.readString();
		name = p.readString();
		apk = p.readString();
		
		dUrls = p.readString();
		packageName = p.readString();
		
		downloadId = p.readLong();
		fileName = p.readString();
		length = p.readLong();
		currentLength = p.readLong();
		lastModify = p.readLong();
		mimeType = p.readString();
		status = p.readInt();
		versionCode = p.readLong();
	}
	/**
	 * Builds a full game from a detail JSON object. The downloads array must be present, because
	 * its size is read outside any try block, and version_code must be a decimal string; either
	 * failure throws out of the constructor. Each optional section below sits in its own try, so a
	 * malformed one is skipped without losing the rest.
	 */
	@SuppressWarnings("unchecked")
	public Game(JSONObject jobj) {
		id = (String) jobj.get("id");
		name = (String) jobj.get("name");
		description = (String) jobj.get("description");
		apk = (String) jobj.get("download_url");
		
		// Joins mirror URLs with ';' and no trailing separator: ["a","b","c"] becomes "a;b;c", and
		// an empty array gives "", which getUrlList turns into null.
		JSONArray dArray = (JSONArray) jobj.get("downloads");
		int dSize = dArray.size();
		StringBuffer sb = new StringBuffer();
		for(int index = 0; index < dSize; index++){
			if(index < (dSize -1) ){
				sb.append((String)dArray.get(index)).append(";");
			}else{
				sb.append((String)dArray.get(index));
			}
		}
		dUrls = sb.toString();
		
		icon = (String) jobj.get("icon_url");
		packageName = (String) jobj.get("bundle_id");
		// rating stays 0 when the key is missing; a non-numeric string throws
		// NumberFormatException, which is not caught here.
		String ratingString = (String)jobj.get("rating");
		if (ratingString != null)
			rating = Float.parseFloat(ratingString);
		size = (String)jobj.get("size");
		version = (String) jobj.get("version");
		versionCode = Integer.parseInt((String) jobj.get("version_code"));
		
		try {
			// A missing category gets a placeholder named 其他 so getCategory returns an object; a
			// parse failure is printed and leaves category null.
			if (jobj.get("category") == null) {
				category = new Category();
				category.setName("其他");
			} else
				category = new Category((JSONObject) jobj.get("category"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(jobj.get("certificate") != null){
			certificate = String.valueOf(jobj.get("certificate"));
		}
		
		// tags stays null when the key is absent; a bad element stops the loop silently, keeping
		// the tags added before it.
		try {
			if (jobj.get("tags") != null) {
				JSONArray tagsArray = (JSONArray) jobj.get("tags");
				tags = new ArrayList<Tag>();
				for(int i = 0; i<tagsArray.size(); i++){
					JSONObject jsonObject = (JSONObject)tagsArray.get(i);
					Tag tag = new Tag();
					tag.tag = (String) jsonObject.get("tag");
					tag.type = (String) jsonObject.get("type");
					tags.add(tag);
				}
			}
		} catch (Exception e) {
		}

		// A missing images key makes size() throw inside the try, leaving screenshots empty; each
		// URL is trimmed.
		try {
			JSONArray jsonScreenshots = (JSONArray) jobj.get("images");
			for ( int i = 0; i < jsonScreenshots.size(); i++){
				screenshots.add(((String)jsonScreenshots.get(i)).trim());
			}			
		} catch (Exception e) {
		}
		try {
			play_way = (String) jobj.get("play_way");
			guid = (String) jobj.get("guid");
			notice = (String) jobj.get("notice");
			update_info = (String) jobj.get("update_info");
			comment = (String) jobj.get("comment");
			keywords= (String) jobj.get("keywords");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(jobj.get("characteristic") != null){
			characteristic = (String) jobj.get("characteristic");
		}
		if(jobj.get("promote_reason") != null){
			promote_reason = (String) jobj.get("promote_reason");
		}
		// news_total must be a string because of the cast, while commentCount goes through
		// String.valueOf and so accepts a JSON number or a string.
		if(jobj.get("news_total") != null){
			inforCount = Integer.parseInt((String) jobj.get("news_total"));
		}
		if(jobj.get("commentCount") != null){
			commentCount = Integer.parseInt(String.valueOf(jobj.get("commentCount")));
		}
		// kaifuinfolist is always given a list, empty when news_list is missing or its first entry
		// fails to parse.
		List<KaifuInfo> templist =  new ArrayList<KaifuInfo>();
		try {
			JSONArray jsoninfos = (JSONArray) jobj.get("news_list");
			for ( int i = 0; i < jsoninfos.size(); i++){
				KaifuInfo info = new KaifuInfo((JSONObject)jsoninfos.get(i));
				templist.add(info);
			}			
		} catch (Exception e) {
		}
		kaifuinfolist = templist;
		
		// Only the first element of patches becomes the Patch; a missing key only prints a line
		// when DGCInternal.ENVIRONMENT is 1, and a parse error leaves patch null.
		try {
			Object pObj = jobj.get("patches");
			if (pObj == null && DGCInternal.ENVIRONMENT == 1) 
				System.out.println("game no patch...");
			if (pObj != null) {
				JSONArray patchArray = (JSONArray) pObj;
				if (patchArray.size() > 0) 
					patch = new Patch((JSONObject)patchArray.get(0));
			}
		} catch (Exception e ){
			
		}
		
		remark = (String) jobj.get("remark");
	}
	
	/**
	 * Reads a smaller set of fields. version_code and release_date are cast straight to Long, so
	 * they must arrive as JSON integers, which json-simple yields as Long; a string there throws
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public Game(JSONObject jobj, boolean isProfile) {
		id = (String) jobj.get("id");
		name = (String) jobj.get("name");
		apk = (String) jobj.get("download_url");
		JSONArray dArray = (JSONArray) jobj.get("downloads");
		int dSize = dArray.size();
		StringBuffer sb = new StringBuffer();
		for(int index = 0; index < dSize; index++){
			if(index < (dSize -1) ){
				sb.append((String)dArray.get(index)).append(";");
			}else{
				sb.append((String)dArray.get(index));
			}
		}
		dUrls = sb.toString();
		icon = (String) jobj.get("icon_url");
		packageName = (String) jobj.get("bundle_id");
		versionCode = (Long)jobj.get("version_code");
		version = (String) jobj.get("version");
		releaseDate = (Long)jobj.get("release_date");
		update_info = (String) jobj.get("update_info");
		if(jobj.get("certificate") != null){
			certificate = String.valueOf(jobj.get("certificate"));
		}
		try {
			Object pObj = jobj.get("patches");
			if (pObj == null && DGCInternal.ENVIRONMENT == 1) 
				System.out.println("game no patch...");
			if (pObj != null) {
				JSONArray patchArray = (JSONArray) pObj;
				if (patchArray.size() > 0) 
					patch = new Patch((JSONObject)patchArray.get(0));
			}
		} catch (Exception e ){
			
		}
	}
	
	public Patch getPatch() {
		return patch;
	}
	public void setPatch(Patch patch) {
		this.patch = patch;
	}

	public List<Tag> tags;

	/**
	 * Gives "id:name" when both are set, for example "12:Chess", and otherwise the name alone.
	 */
	public String toString() {
		if(id != null && name != null){
			return new StringBuilder(id).append(":").append(name).toString();
		}else{
			return new StringBuilder(name).toString();
		}
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Prefers apk; when it is null or empty, falls back to the first ';'-separated entry of dUrls,
	 * then to "", so the result is never null.
	 */
	public String getDownloadUrl() {
		String result = "";
		if(!TextUtils.isEmpty(apk)){
			result = apk;
		}else{
			List<String> urlList = this.getUrlList();
			if(urlList != null && urlList.size() > 0){
				result = urlList.get(0);
			}	
			
		}
		return result;
	}

	public void setApk(String apk) {
		this.apk = apk;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public Long getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(Long releaseDate) {
		this.releaseDate = releaseDate;
	}

	public int getPlayerCount() {
		return playerCount;
	}

	public void setPlayerCount(int playerCount) {
		this.playerCount = playerCount;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getVersionName() {
		return version;
	}

	public void setVersionName(String version) {
		this.version = version;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public List<String> getScreenshots() {
		return screenshots;
	}

	public void setScreenshots(List<String> screenshots) {
		this.screenshots = screenshots;
	}

	public Float getRating() {
		return rating;
	}

	public void setRating(Float rating) {
		this.rating = rating;
	}

	public long getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	/**
	 * Loads the icon through Picasso with the game_default drawable as placeholder; for .lpk
	 * downloads with an icon URL, the transform draws the one_package_icon badge at the top-left
	 * corner.
	 */
	@Override
	public void setImage(final ImageView imageView) {
		Picasso.Instance()
				.load(getIcon())
				.placeholder(R.drawable.game_default)
				.transform(new Transformation() {
					@Override
					public Bitmap transform(Bitmap source) {
						Bitmap bitmap = null;
						if (!StringUtil.isEmpty(getIcon()) && getDownloadUrl().toLowerCase().endsWith(".lpk")) {
							bitmap = Utils.mergeBitmap(source,
									R.drawable.one_package_icon, 0, 0,
									imageView.getContext());
							// Picasso's Transformation contract requires recycling the source when
							// a different bitmap is returned; if mergeBitmap gave back the source
							// itself, recycling it would destroy the result.
							if (bitmap != source)
								source.recycle();
						} else
							bitmap = source;
						return bitmap;
					}
					@Override
					public String key() {
						return "Game";
					}

				}).into(imageView);
	}
	@Override
	@SuppressWarnings("deprecation")
	public void delete(Context context) {
		int tits_string = 0;
		if (status == 200 || status == 950
				|| status == 952 || status == 949) {
			tits_string = R.string.download_c_delete_tips;
		} else {
			tits_string = R.string.download_delete_tips;
		}
		final DownloadTipsPopup dialog = new DownloadTipsPopup(context);
		if (tits_string == R.string.download_delete_tips
				|| tits_string == R.string.download_c_delete_tips) {
			dialog.getNo().setText("取消");
			dialog.getYes().setText("确定");
		}
		dialog.setOnNoClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.setOnYesClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				DownloadModel.getInstance().delete(Game.this, true);
			}
		});
		dialog.getTips_content().setText(tits_string);
		dialog.showPopupWindow();
	}
	public long getLength() {
		return length;
	}
	public void setLength(long length) {
		this.length = length;
	}
	@Override
	public void setProgress(ProgressBar progressD, ProgressBar progressU) {
		if (status == 948) {
			progressU.setVisibility(View.VISIBLE);
			progressD.setVisibility(View.GONE);
			progressU.setProgress(getUnzipProgress());
		} else if (status == 200 || status == 952
				|| status == 950 || status == 949
				|| status == 953 
				|| status == 954) {
			progressD.setVisibility(View.GONE);
			progressU.setVisibility(View.GONE);
		} else {
			progressD.setVisibility(View.VISIBLE);
			progressU.setVisibility(View.GONE);
			progressD.setProgress(getPercentInt());
		}
	}
	
	@Override
	public void setName(TextView name) {
		int state = DownloadModel.getInstance().getState(getPackageName());
		switch (state) {
			case 190:
				name.setText(R.string.waiting);
				break;
			case 192:
				name.setText(new StringBuilder(String.valueOf(getPercentInt())).append("%").toString());
				break;
			case 948:
				name.setText(R.string.unziping);
				break;
			case 953:
				name.setText(R.string.installing);
				break;
			case 200:
			case 949:
			case 950:
			case 952:
			case 954:
				name.setText(getName());
				break;
			default:
				name.setText(R.string.continue_down);
				break;
		}
	}
	
	@Override
	public void setSubmit(ImageView submit, int type) {
		int state = DownloadModel.getInstance().getState(getPackageName());
		switch (state) {
			case 200:
			case 949:
			case 950:
			case 952:
			case 954:
				submit.setVisibility(View.GONE);
				break;
			default:
				submit.setVisibility(View.GONE);
				break;
		}
	}
	
	@Override
	public void setFlag(ImageView submit, int type) {
		int state = DownloadModel.getInstance().getState(getPackageName());
		switch (state) {
			case 190:
			case 192:
			case 948:
			case 953:
				submit.setVisibility(View.GONE);
				break;
			case 200:
			case 949:
			case 950:
			case 952:
			case 954:
				submit.setVisibility(View.VISIBLE);
				submit.setImageResource(R.drawable.no_install_icon);
				break;
			default:
				break;
		}
	}
	@Override
	public void switchState(Activity activity, BaseAdapter adapter) {
		int state = DownloadModel.getInstance().getState(getPackageName());
		
		switch (state) {
			case 190:
				DownloadModel.getInstance().stop(this);
				break;
			case 192:
				DSTrackAPI.getInstance().trackEvent("r1");
				DownloadModel.getInstance().stop(this);
				break;
			case 953:
				break;
			// No break: 200 records r3 and then falls through to the same unzip-or-install and
			// finished-download logging as 949 to 954.
			case 200:
				DSTrackAPI.getInstance().trackEvent("r3");
			case 949:
			case 950:
			case 952:
			case 954:
				excute(activity);
				Player player = DGCInternal.getInstance().getCurrentPlayer();
				HashMap<String, String> params = new HashMap<String, String>();
				// The uid is sent as "" when there is no current player, so the map never holds
				// null.
				params.put("USER_ID", player == null ? "" : player.uid);
				SkyNetAgent.logEvent("EVENT_COMMON_DOWNLOAD_FINISHED", params);
				break;
			case 948:
				break;
			default:
				DSTrackAPI.getInstance().trackEvent("r2");
				if(DGCInternal.getInstance().isNoWIFInotify()){
					Utils.showNOWIFInotifyDialog(activity, this, null);
				}else{
					DownloadModel.getInstance().start(this);
				}
				break;
		}
	}

	/**
	 * URLs ending in .lpk go to DownloadModel.unzip; anything else goes to install with the stored
	 * file name, which is "" when none was set, so install then reports a missing file.
	 */
	public void excute(Context activity) {
		if (isLpk()) {
			DownloadModel.getInstance().unzip(this);
		} else {
			install(activity, getFileName(), getName(), getPackageName(), getMimeType());
		}
	}

	public String getFileName() {
		return fileName == null ? "" : fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getCurrentLength() {
		return currentLength;
	}

	public void setCurrentLength(long currentLength) {
		this.currentLength = currentLength;
	}

	public long getLastModify() {
		return lastModify;
	}

	public void setLastModify(long lastModify) {
		this.lastModify = lastModify;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}


	/**
	 * Copies only download and unzip progress from the other instance; identity, catalog fields,
	 * speed and the zip control value stay as they are.
	 */
	public void update(Game game) {
		downloadId = game.getDownloadId();
		fileName = game.getFileName();
		length = game.getLength();
		currentLength = game.getCurrentLength();
		mimeType = game.getMimeType();
		lastModify = game.getLastModify();
		status = game.getStatus();
		
		mUnzipTotalSize = game.getUnzipTotalSize();
		mUnzipCurrentSize = game.getUnzipCurrentSize();
		mUnzipProgress = game.getUnzipProgress();
	}


	/**
	 * Returns "" when the length is unknown or the download is complete. Otherwise, for example,
	 * 50 of 200 bytes is 25, which getADProress turns into 35, giving "35%".
	 */
	public String getPercent() {
		String s = "";
		if (length > 0 && length != currentLength) {
			int progress = (int) (currentLength * 100 / length);
			progress = getADProress(progress);
			s = progress + "%";
		}
		return s;
	}
	
	/**
	 * Same remapping as getPercent, but gives 0 for an unknown length and 100 when complete, since
	 * getADProress(100) is 100.
	 */
	public int getPercentInt() {
		int ADProress = 0;
		if(length <= 0){
			ADProress = 0;
		}else{
			int progress = (int) (currentLength * 100 / length);
			ADProress = getADProress(progress);
		}
		return ADProress;
	}
	
	/**
	 * Scales the total by the remapped percent rather than using currentLength, so the size shown
	 * matches the percent shown: 50 of 200 bytes gives 35 * 200 / 100 = 70 before formatting.
	 */
	public String getADLength(){
		long aDLength = getPercentInt() * length / 100;
		return Utils.getFileSize(aDLength);
	}
	
	/**
	 * Turns bytes into 0–360 degrees and then remaps them; half the bytes, 180 degrees, shows as
	 * 108 + (180 - 72) = 216.
	 */
	public int getDownloadProgressByRadian(){
		int result = 0;
		if(length <= 0){
			result = 0;
		}else{
			int progress = (int) (currentLength * 360 / length);
			result = calcProgressAtRadian(progress);
		}
		return result;
	}
	/**
	 * Unzip progress is linear, with no remapping: 30 of 120 gives 90 degrees, and the result is 0
	 * while the total is unknown.
	 */
	public int getUnzipProgressByRadian(){
		if(mUnzipTotalSize <= 0){
			return 0;
		}else{
			int progress = (int) (mUnzipCurrentSize * 360 / mUnzipTotalSize);
			return progress;
		}
	}
	
	/**
	 * The same curve as getADProress, applied to degrees: up to 72 degrees grows by 3/2 to 108, 72
	 * to 216 grows one to one up to 252, and the rest grows by 3/4, so 360 still maps to 360.
	 */
	private int calcProgressAtRadian(int curProgress){
		int result = curProgress;
		if(curProgress <= 72){ // from 0~20%
			result = (curProgress * 3 / 2);
		}else if(curProgress <= 216){ //from 20 ~ 60%
			result = calcProgressAtRadian(72) + (curProgress - 72) * 1;
		}else{
			result = calcProgressAtRadian(216) + (curProgress - 216 ) * 3 / 4;
		}
		return result;
	}
	
	/**
	 * Remaps a 0–100 percent so early progress looks faster. Up to 20 it multiplies by 3/2 (10 →
	 * 15); from 20 to 60 it adds one point per point from 30 (40 → 50); above 60 it adds 3/4 per
	 * point from 70 (80 → 85). 100 stays 100, and integer division truncates, so 11 gives 16.
	 */
	public static int getADProress(int f) {
		int result = f;
		if (f <= 20) {
			result = (f * 3 / 2);
		} else if (f <= 60) {
			result = getADProress(20) + (f - 20) * 1;
		} else {
			result = getADProress(60) + (f - 60) * 3 / 4;
		}
		return result;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Must mirror Game(Parcel) field for field; adding a field means changing both places
	 * together.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(icon);
		dest.writeString(name);
		dest.writeString(apk);

		dest.writeString(dUrls);
		dest.writeString(packageName);

		dest.writeLong(downloadId);
		dest.writeString(fileName);
		dest.writeLong(length);
		dest.writeLong(currentLength);
		dest.writeLong(lastModify);
		dest.writeString(mimeType);
		dest.writeInt(status);
		dest.writeLong(versionCode);
	}

	public int getZipControl() {
		return mControl;
	}

	public void setZipControl(int control) {
		mControl = control;
	}

	public int getUnzipProgress() {
		return mUnzipProgress;
	}

	public void setUnzipProgress(int unzipProgress) {
		mUnzipProgress = unzipProgress;
	}

	/**
	 * Compares in lower case, so a .LPK suffix also counts.
	 */
	public boolean isLpk() {
		String url = getDownloadUrl();
		return url == null ? false : (url.toLowerCase().endsWith(".lpk") );
	}

	public long getUnzipCurrentSize() {
		return mUnzipCurrentSize;
	}

	public void setUnzipCurrentSize(long unzipCurrentSize) {
		mUnzipCurrentSize = unzipCurrentSize;
	}

	public long getUnzipTotalSize() {
		return mUnzipTotalSize;
	}

	public void setUnzipTotalSize(long unzipTotalSize) {
		mUnzipTotalSize = unzipTotalSize;
	}

	public List<Tag> getTags(){
		return tags;
	}

	@Override
	public String createKey(String param) {
		return "game_";
	}

	@Override
	public boolean reloadFromCachedModel(ModelCache modelCache, CachedModel model) {
		id = ((Game)model).id;
		name = ((Game)model).name;
		description = ((Game)model).description;
		apk = ((Game)model).apk;
		dUrls = ((Game)model).dUrls;
		icon = ((Game)model).icon;
		packageName = ((Game)model).packageName;
		category = ((Game)model).category;
		releaseDate = ((Game)model).releaseDate;
		playerCount = ((Game)model).playerCount;
		rating = ((Game)model).rating;
		size = ((Game)model).size;
		version = ((Game)model).version;
		versionCode = ((Game)model).versionCode;
		screenshots = ((Game)model).screenshots;
		return false;
	}
	
	@Override
	public void setMask(View mMask) {
		mMask.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean isUnzipping() {
		return getStatus() == 948;
	}
	
	@Override
	public boolean isInstall() {
		return getStatus() == 953;
	}
	
	/**
	 * Shows a toast asking the user to check that the game package exists when the file is
	 * missing. Silent install needs the silent-install setting, root from LinuxShell.isRoot and
	 * the APK MIME type; in every other case Helpers.openFile opens the file with the given type.
	 */
	public static void install(Context context, String file, String name, String packageName, String mimetype) {
		if (!new File(file).exists()) {
			Toast.makeText(context, "请检查游戏包是否存在.", Toast.LENGTH_LONG).show();
		} else {
			boolean slientInstall = DGCInternal.getInstance().isSilentInstall();
			if (slientInstall)
				slientInstall = LinuxShell.isRoot();
			if (slientInstall && "application/vnd.android.package-archive".equals(mimetype)) {
				silentInstall(file, name, packageName);
			} else
				Helpers.openFile(context, file, mimetype);
		}
	}
	
	/**
	 * Names threads Silent install #1, #2 and so on from an atomic counter.
	 */
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1); 
        public Thread newThread(Runnable r) { 
            return new Thread(r, "Silent install #" + mCount.getAndIncrement()); 
        } 
    };
    
    /**
     * One worker thread, so silent installs run one at a time in submission order.
     */
    private static final ExecutorService sExecutor = Executors.newFixedThreadPool(1, sThreadFactory);
    
	/**
	 * Marks the package as installing in DownloadModel on the calling thread, then runs pm install
	 * as root in the background. Only failure is reported back, through silentInstallFailed;
	 * success produces no callback from this method.
	 */
	public static void silentInstall(final String file, final String name, final String packageName) {
		
		DownloadModel.getInstance().silentInstalling(packageName, name);
		
		sExecutor.submit(new Runnable() {
			public void run() {
				
				boolean success = false;
				
				// Stays null when an exception occurs or the error stream is empty. The command
				// adds -s only when install-to-SD is on and external storage is mounted, and it
				// escapes each quote in the path, so /sdcard/a'b.apk becomes '/sdcard/a'\''b.apk'.
				String errMessage = null;
				
				// the path is single-quoted for the root shell
				String cmd = new StringBuilder(DOWARE_INSTALL)
					.append(DGCInternal.getInstance().isInstallToSdcard() && checkSDCard() ? " -s" : "")
					.append(" '").append(String.valueOf(file).replace("'", "'\\''")).append("'").toString();
				
				Process process = null;
				try {
					// Commands go to the su shell's stdin, ending with exit, so the shell
					// terminates and its output streams reach end-of-file, which lets the read
					// loops below finish.
					process = Runtime.getRuntime().exec("su");

					DataOutputStream os = new DataOutputStream(process.getOutputStream());

					os.writeBytes("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n");
					os.writeBytes(cmd + "\n");
					os.writeBytes("exit\n");
					os.flush();

					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					String temp;
					StringBuilder builder = new StringBuilder();
					while (reader != null && (temp = reader.readLine()) != null) {
						builder.append(temp).append("\n");
					}

					String message = builder.toString();
					// pm prints Success on standard output when the install worked; any other
					// output counts as failure.
					if (!TextUtils.isEmpty(message) && message.contains("Success"))
						success = true;
					
					if (!success) {
						// On failure, stderr is scanned for pm error codes. A storage shortage
						// names the SD card or internal storage depending on whether -s was used,
						// a certificate conflict with an installed package gets its own message,
						// and anything else gets a generic retry message.
						reader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						builder = new StringBuilder();
						while (reader != null && (temp = reader.readLine()) != null) {
							builder.append(temp).append("\n");
						}
						
						String err = builder.toString(); 
						if (!TextUtils.isEmpty(err)) {
							if (err.contains("INSTALL_FAILED_INSUFFICIENT_STORAGE")) {
								if (cmd.contains(" -s"))
									errMessage = "自动安装失败,SD卡不存在或空间不足,请重试.";
								else
									errMessage = "自动安装失败,内存空间不足,请重试.";
							} else if (err.contains("INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES"))
								errMessage = "自动安装失败,已经安装了存在签名冲突的同名数据包.";
							else
								errMessage = "自动安装失败,请重试.";
						}
					}
					
					os.flush();
				} catch (Exception e) {
					
				} finally {
					// Destroying the process in finally ends the root shell even when reading
					// threw.
					if (process != null)
						process.destroy();
				}
				
				if (!success)
					DownloadModel.getInstance().silentInstallFailed(packageName, name, errMessage, file);
			}
		});
	}
	
	/**
	 * -r reinstalls over an existing package and keeps its data.
	 */
	private static final String DOWARE_INSTALL = "pm install -r";
	
	/**
	 * True only when external storage is mounted read-write; otherwise the command omits -s and pm
	 * installs to internal storage.
	 */
	private static boolean checkSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	private Patch patch;
	
	private final boolean hasPatch(){
		return patch != null;
	}
	
	/**
	 * True when the patch starts from the installed version code, the installed version is older
	 * than this game's versionCode, a certificate was given, and the installed package's signature
	 * equals that certificate.
	 */
	private final boolean checkSignatureAndVersionCode(Context context){
		GameLocal installedGame = LocalAppModel.extractLocalInstalledGame(getPackageName());
		boolean result = false;
		if(patch.getStartVersionCode() == installedGame.getVersionCode()
				&& LocalAppModel.getVersionCode(installedGame.getPackageName()) < versionCode
				&& installedGame != null && certificate != null){
			String signature = ApkUtil.getSignature(context,installedGame.getPackageName());
			result = signature.equals(certificate);
		}
		return result;
	}
	
	public boolean canUpdateWithPatch(Context context){
		return false;
	}
	
	/**
	 * 获取下载链接
	 * @return
	 */
	public String getUrls(){
		return dUrls;
	}
	
	/**
	 * 设置下载链接
	 * @param url
	 */
	public void setUrls(String url){
		dUrls = url;
	}
	
	/**
	 * Builds a new list on every call, so "a;b" gives [a, b]; returns null rather than an empty
	 * list when dUrls is null or empty, and String.split drops trailing empty entries.
	 */
	public List<String> getUrlList(){
		if(dUrls != null){
			int size = dUrls.length();
			if(size > 0){
				List<String> list = new ArrayList<String>(size);
				String[] split = dUrls.split(";");
				size = split.length;
				for(int i = 0; i < size; i++){
					list.add(split[i]);
				}
				return list;
			}
		}
		return null;
	}
	
}
