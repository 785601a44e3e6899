/*
 * Static entry points that hand action strings to the LibApplication singleton to run or validate
 * them. A share helper builds an ACTION_SEND chooser. The constants name the scheme part that
 * comes before "://" in action strings.
 */
package com.talvetro.hiledou.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talvetro.hiledou.LibApplication;
import com.talvetro.hiledou.lib.R;

import java.io.File;

/**
 *	协议　：／／。。。
 */
public class ActionHelper {
	public static final String URL = "http";
	public static final String CATEGORY = "category";

	public static final String GAME = "game";

	public static final String DAILY_RECOMMAND = "dailyrecommends";
	public static final String GAME_INFO = "gameinfo";
	public static final String MESSAGE = "msg";
	public final static String GAMESET = "gameset";
	public static final String GAME_DOWNLOAD = "download";

	public static final String LIAOBA = "talkbar";

	public static final String GAMELIST = "gamelist";
	public final static String HOME = "home";

	public final static String ACTIVITIES = "activities";
	public final static String BBS = "bbs";
	public final static String USERCENTER = "uc";
	public final static String GAME_BOX = "gamebox";
	public static final String NEWS = "news";
	/**
	 * The two-argument form always runs the action as a non-push call.
	 */
	public static void doAction(Context context, String act) {
		doAction(context, act, false);
	}

	public static void doAction(Context context, String act, boolean push) {
		LibApplication.getInstance().doAction(context, act, push);
	}
	
	public static boolean checkAction(String act) {
		return LibApplication.getInstance().checkAction(act);
	}

	public static void share(Context context, String subject, String msg, File file){
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		// Sends as an image stream only when the file exists; a null or missing file falls back to
		// plain text. Subject and text are attached in both cases.
		if(file != null && file.exists()){
			sharingIntent.setType("image/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}else{
			sharingIntent.setType("text/plain");
		}
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
		context.startActivity(Intent.createChooser(sharingIntent, context
				.getString(R.string.share)));
	}
}
