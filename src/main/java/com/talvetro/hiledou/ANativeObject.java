/*
 * Bridges JavaScript in a WebView to native actions. Subclasses supply storage reads, page
 * opening, game start and install, and the context. The concrete methods here store values, show
 * messages, start or stop downloads, record analytics events and keep a list of activity cards.
 * WebView calls these annotated methods on a background thread, so most bodies post a Runnable to
 * the main handler from DGCInternal and do their work there. JSON arguments are parsed with
 * json-simple before being passed on.
 */
package com.talvetro.hiledou;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.talvetro.hiledou.beans.ActivityCard;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.DownloadModel;
import com.talvetro.hiledou.utils.Console;
import com.talvetro.hiledou.utils.Utils;
import com.talvetro.lib.analysis.SkyNetAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * 监听WebView里的事件
 * 
 */
public abstract class ANativeObject
{



	/**
	 * 打开游戏首页
	 */
	@JavascriptInterface
	abstract public void startGame(String packageName);

	/**
	 * 安装游戏
	 */
	@JavascriptInterface
	abstract public void installGame(String str);

	/**
	 * 从Storage里拿值
	 */
	@JavascriptInterface
	abstract public void getStorage(String key);

	/**
	 * 把值放Storage里
	 */
	@JavascriptInterface
    public void setStorage(final String key, final String value)
	{

		DGCInternal.getInstance().getMainHandler().post(new Runnable()
		{
			public void run()
			{
				// The value is stored under the page-supplied key as is, overwriting any earlier
				// value.
				DGCInternal.getInstance().getEditor().putString(key, value).commit();
			}
		});
	}

	/**
	 * 消息显示
	 */
	@JavascriptInterface
  public void showMsg(final String msg)
	{
		DGCInternal.getInstance().getMainHandler().post(new Runnable()
		{
			public void run()
			{
				DGCInternal.getInstance().makeToast(msg);
			}
		});
	}

	/**
	 * 封装的用于直接打开一个新窗口，newurl
	 */
	@JavascriptInterface
  abstract public void open(String newurl);

	@JavascriptInterface
	abstract public Context getContext();

	/**
	 * 游戏下载
	 */
	@JavascriptInterface
	public void downloadGame(final String PackageName, final String iconUrl, final String apkurl,
			final String gameName)
	{
		// Builds a Game from the page's arguments with id "-1" and the apk URL also used as its
		// url list, then hands it to DownloadModel on the main thread.
		DGCInternal.getInstance().getMainHandler().post(new Runnable()
		{
			public void run()
			{
				Game game = new Game();
				game.setApk(apkurl);
				game.setPackageName(PackageName);
				game.setName(gameName);
				game.setId("-1");
				game.setIcon(iconUrl);
				game.setUrls(apkurl);

				DownloadModel.getInstance().start(game);

			}
		});
	}

	/**
	 * 取消下载
	 * 
	 * @param PackageName
	 */
	@JavascriptInterface
	public void cancleDownLoad(String PackageName)
	{
		// A null package name is ignored; otherwise the game is looked up by package and stopped.
		if (PackageName != null)
		{
			Game mgame = DownloadModel.getInstance().getGame(PackageName);
			DownloadModel.getInstance().stop(mgame);
		}
	}

	@JavascriptInterface
	abstract public void getStorageFromSDCard(String key);

	@JavascriptInterface
	public void setStorageToSDCard(final String key, final String value)
	{
		DGCInternal.getInstance().getMainHandler().post(new Runnable()
		{
			public void run()
			{
				String base = String.valueOf(Utils.getLocalCache());
				// The key is appended directly to the cache path, so it acts as a relative path.
				String target = base + key;
				// Writes only when the resolved target stays inside base; with base "/sd/cache/",
				// the key "../x" resolves to "/sd/x" and is dropped.
				if (isInsideDir(base, target))
				{
					Utils.object2File(value, target);
				}
			}
		});
	}

	private static boolean isInsideDir(String base, String target)
	{
		try
		{
			String basePath = new File(base).getCanonicalPath();
			String targetPath = new File(target).getCanonicalPath();
			// A trailing separator keeps a sibling such as "/a/cachex" from matching the base
			// "/a/cache".
			String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e)
		{
			// A path that cannot be resolved counts as outside, so nothing is written.
			return false;
		}
	}

	@JavascriptInterface
	public void action(String jsonObject)
	{
		// Unlike most bridge methods, this runs on the calling thread rather than being posted.
		Hiledou.getInstance_2().doAction(getContext(), jsonObject, false);
	}

	@JavascriptInterface
	public void logEvent(final String jsonObject)
	{
		DGCInternal.getInstance().getMainHandler().post(new Runnable()
		{
			@SuppressWarnings("unchecked")
			public void run()
			{
				Player me = DGCInternal.getInstance().getCurrentPlayer();

				HashMap<String, String> params = new HashMap<String, String>();// 新建参数表
				JSONObject jobj = (JSONObject) JSONValue.parse(jsonObject);

				String eventId = (String) (jobj.get("eventId"));
				JSONObject paramObj = (JSONObject) (jobj.get("params"));

				Set<String> keySet = paramObj.keySet();
				for (Object k : keySet)
				{
					// Every value is turned into text, so numbers and nested objects arrive as
					// strings.
					params.put(k.toString(), paramObj.get(k).toString());
				}

				// USER_ID is added after the page's params, so it overrides any param of the same
				// name; it is empty when there is no current player.
				params.put("USER_ID", me == null ? "" : me.uid);

				SkyNetAgent.logEvent(eventId, params);
				Console.poke(jsonObject);
			}
		});
	}

	@JavascriptInterface
	public void trackEvent(final String jsonObject)
	{
		DGCInternal.getInstance().getMainHandler().post(new Runnable()
		{
			@SuppressWarnings("unchecked")
			public void run()
			{
				Player me = DGCInternal.getInstance().getCurrentPlayer();

				HashMap<String, String> params = new HashMap<String, String>();// 新建参数表
				JSONObject jobj = (JSONObject) JSONValue.parse(jsonObject);
				String eventId = (String) (jobj.get("eventId"));
				// A two-letter "gc" or "ln" prefix is removed, so "gcOpen" becomes "Open"; unlike
				// logEvent, no USER_ID is added.
				if (eventId.startsWith("gc") || eventId.startsWith("ln"))
				{
					eventId = eventId.substring(2);
				}
				JSONObject paramObj = (JSONObject) (jobj.get("params"));

				Set<String> keySet = paramObj.keySet();
				for (Object k : keySet)
				{
					params.put(k.toString(), paramObj.get(k).toString());
				}

				DSTrackAPI.getInstance().trackEvent(eventId, params);
				Console.poke(jsonObject);
			}
		});
	}

	@JavascriptInterface
	public void fetchCardNum(String gameJson){
		saveToCardBox(gameJson);
	}

	/**
	 * 保存活动卡片到本地卡箱，同名卡片移到最前
	 */
	@JavascriptInterface
	public void saveToCardBox(String gameJson)
	{
		// Runs on the calling thread and saves nothing when no SD card is available.
		JSONObject jsonObject = (JSONObject) JSONValue.parse(gameJson);
		ActivityCard card = new ActivityCard(jsonObject);
		ArrayList<ActivityCard> cards = new ArrayList<ActivityCard>();
		if (Utils.isSDcardAvalible())
		{
			@SuppressWarnings("unchecked")
			ArrayList<ActivityCard> tmp = (ArrayList<ActivityCard>) Utils.file2Object(Utils
					.getLocalCache() + "activity_card");
			if (null != tmp && tmp.size() != 0)
			{
				cards.addAll(tmp);

			}

			Iterator<ActivityCard> it = cards.iterator();
			while(it.hasNext()){
				ActivityCard cd = it.next();
				// Cards match on package name and name together. The first match is removed and
				// the loop stops at once, since the list has just changed under the iterator.
				if (cd.getPackageName().equals(card.getPackageName())
						&& cd.getName().equals(card.getName())){
					cards.remove(cd);
					break;
				}
			}
			// The new card goes to index 0 and replaces any earlier match, so the saved list runs
			// newest first.
			cards.add(0, card);
			Utils.object2File(cards, Utils.getLocalCache() + "activity_card");
		}
	}
}
