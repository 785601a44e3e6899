package com.talvetro.hiledou.helpers.action;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.talvetro.hiledou.internal.DGCInternal;

public abstract class Action extends LibAction
{
	public static final String URL = "http";

	/**
	 * category://categoryId:categoryName
	 */
	public static final String CATEGORY = "category";

	/**
	 * game://subidx
	 */
	public static final String GAME = "game";

	/**
	 * dailyrecommends://encodedUrl
	 */
	public static final String DAILY_RECOMMAND = "dailyrecommends";
	public static final String GAME_INFO = "gameinfo";
	public static final String MESSAGE = "msg";
	public final static String GAMESET = "gameset";
	public static final String GAME_DOWNLOAD = "download";

	/**
	 * talkbar://[bsid]
	 */
	public static final String LIAOBA = "talkbar";

	public static final String LOTTERY_GAME = "prizegame";

	public static final String GAMELIST = "gamelist";
	public final static String HOME = "home";

	public final static String PHOTO_UNION = "usercenter";
	public final static String NET_GAMES = "netgames";
	/**
	 * activities://subidx[:encodedUrl]
	 */
	public final static String ACTIVITIES = "activities";
	public final static String BBS = "bbs";
	public final static String USERCENTER = "uc";
	public final static String GAME_BOX = "gamebox";
	public static final String NEWS = "news";
	
	/**
	 * web view
	 */
	public final static String WEBVIEW = "webview";
	public final static String BANGDANLIST = "orderlist";
	
	public Context mContext;
	public String mAction;
	public String mParams = null;
	public boolean bPush;

	public Action(Context context, String action, boolean push)
	{
		String[] paar = action.split("://");
		mContext = context;
		mAction = action;
		bPush = push;
		if (paar.length > 1)
			mParams = paar[1];
	}

	/**
	 * Leaves every field unset; FacePluginAction's Fragment constructor uses it and fills the
	 * fields itself.
	 */
	public Action()
	{
	}

	/**
	 * Every scheme except face_plugin casts localObject to Context; face_plugin also accepts a
	 * Fragment. A null action or an unknown scheme returns null, and the toast is shown only for
	 * non-push calls, so pushed unknown actions fail silently.
	 */
	public static Action getAction(Object localObject, String action, boolean push)
	{
		Action act = null;
		if (action != null)
		{
			String[] paar = action.split("://");
			// With no "://" in the string, paar[0] is the whole string, so a bare scheme such as
			// "home" still matches.
			if (paar[0].equals(GAMESET))
			
			{
				act = new GameSetAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(GAME_INFO))
			{
				act = new GameInforAction((Context) localObject, action, push);
			}

			else if (paar[0].equals(DAILY_RECOMMAND))
			{
				act = new DailyRecommandAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(GAME_DOWNLOAD))
			{
				act = new GameDownLoadAction((Context) localObject, action, push);
			}

			else if (paar[0].equals(CATEGORY))
			{
				act = new CategoryAction((Context) localObject, action, push);
			}

			else if (paar[0].equals(LIAOBA))
			{
				act = new LiaoBaAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(URL))
			{
				act = new UrlAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(HOME))
			{
				act = new HomeAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(GAME))
			{
				act = new GameAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(GAME_BOX))
			{
				act = new GameBoxAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(ACTIVITIES))
			{
				act = new ActivitiesAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(BBS))
			{
				act = new BbsAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(MESSAGE))
			{
				act = new MessageAction((Context) localObject, action, push);
			}
			else if (paar[0].equals("login"))
			{
				act = new LoginAction((Context) localObject, action, push);
			}
			else if (paar[0].equals("face_plugin"))
			{
				if (localObject instanceof Context)
				{
					act = new FacePluginAction((Context) localObject, action, push);
				}
				else if (localObject instanceof Fragment)
				{
					act = new FacePluginAction((Fragment) localObject, action, push);
				}
			}
			else if (paar[0].equals(GAMELIST))
			{
				act = new RecommendAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(NET_GAMES))
			{
				act = new NetGameAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(WEBVIEW))
			{
				act = new WebviewAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(PHOTO_UNION))
			{
				act = new PhotoUnionAction((Context) localObject, action, push);
			}
			else if (paar[0].equals(BANGDANLIST))
			{
				act = new BangdanAction((Context) localObject, action, push);
			}
			else if (!push)
			{
				DGCInternal.getInstance().makeToast("操作无响应，请更新至最新版本");
			}

		}

		return act;
	}

	public static String getThemeInforAction(String bsid)
	{
		return LIAOBA + "://" + bsid;
	}
	
	
	/**
	 * A null intent from paraseAction means nothing is started.
	 */
	public void doAction()
	{
		Intent intent = paraseAction();
		if (intent != null)
		{
			if(bPush) {
				// NEW_TASK lets a non-activity context start the activity; CLEAR_TOP with
				// SINGLE_TOP reuses an existing instance. The PUSHID extra marks the launch as
				// coming from a push.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("PUSHID", "PUSHID");
			}
			
			
			mContext.startActivity(intent);
		}

	}

	public abstract boolean checkAction();

	public abstract Intent paraseAction();
}
