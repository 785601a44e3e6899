/*
 * Tracks a breadcrumb stack of screen names for usage statistics and writes it to Console.poke as
 * a GameWorld->... path. Screens push their name on entry and pop on exit; push, pop and clear
 * each lock one private object and print the stack after changing it. trackEvent combines the
 * current path with an action chosen from the game's install and download state, plus a list
 * position that callers set and that pop resets. A shared instance comes from getInstance, though
 * the constructor is public too.
 */
package com.talvetro.hiledou.models;

import android.content.Context;

import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.utils.Console;

import java.util.ArrayList;

public class GameTraceEventModel {
	private final String EVENT_KEY = "GameEvent";
	/**
	 * List position reported with the next trackEvent; -1 means none, and pop and clearPosition
	 * restore it.
	 */
	private int position = -1;
	private static GameTraceEventModel instance;
	/**
	 * Lock that push, pop and clear hold while changing eventStack.
	 */
	private Object object = new Object();
	// 统计模块的辅助变量
	private ArrayList<String> eventStack = new ArrayList<String>();
	/**
	 * Action names picked by index in trackEvent: 0 when the game is not installed and has no
	 * download state, 1 for an update, 2 for running an installed game.
	 */
	private String[] actions = { "Download", "Update", "Run" };
	public static final String HOME = "Tab首页";
	public static final String ONLINE_GAME = "Tab网游";
	public static final String GAME = "Tab游戏";
	public static final String TALK_BAR = "Tab聊吧";
	public static final String GAME_BOX = "Tab我的游戏";
	public static final String SEARCH = "搜索游戏";
	public static final String CATEGORY = "分类页面";
	public static final String GAME_CATEGORY = "游戏分类";
	public static final String CATEGORY_NEW = "分类详情最新";
	public static final String CATEGORY_HOT = "分类详情热门";
	public static final String CARD_BOX = "存号箱页面";
	public static final String WIDGET = "游戏盒子快捷图标";
	public static final String GAME_DETAIL = "游戏详情页面";
	public static final String GAME_SET = "游戏合辑";
	public static final String GAME_HOT = "热门游戏";
	public static final String GAME_NEW = "最新游戏";
	public static final String SET = "合辑页面";
	public static final String ONLINEGAME_ACTIVITY = "网游活动";
	public static final String ONLINEGAME_CARDBOX = "存号箱";
	public static final String ONLINEGAME_HOT = "网游列表";
	public static final String ONLINEGAME_NEWS = "网游资讯";
	private final String PREFIX = "GameWorld";
	
	/**
	 * Creates the shared instance on the first call and returns the same one afterwards.
	 */
	public static GameTraceEventModel getInstance() {
		if (instance == null) {
			instance = new GameTraceEventModel();
		}
		return instance;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int newPosition) {
		this.position = newPosition;
	}

	public void clearPosition() {
		position = -1;
	}

	public void clear() {
		synchronized (object) {
			eventStack.clear();
			Console.poke("clearStack");
			printStack();
		}
	}
	public void pop() {
		synchronized (object) {
			// Removes the top only when the stack is not empty, but the position is reset to -1 in
			// either case.
			if (eventStack.size() - 1 >= 0) {
				Console.poke("pop");
				Console.poke(eventStack.get(eventStack.size() - 1));
				eventStack.remove(eventStack.size() - 1);
				printStack();
			}
			clearPosition();
		}
	}

	public void push(String name) {
		synchronized (object) {
			eventStack.add(name);
			Console.poke("push");
			Console.poke(name);
			printStack();
		}
	}

	/**
	 * Removes the entry at position if it lies inside the stack, then pushes name on top, so the
	 * name goes to the end rather than into that slot: [A, B, C] with push("D", 1) becomes [A, C,
	 * D]. A position at or past the size just appends; a negative one makes remove throw, which is
	 * printed and leaves the stack unchanged.
	 */
	public void push(String name, int position) {
		try {
			synchronized (object) {
				if(position<eventStack.size()){
					eventStack.remove(position);
				}
				// The nested push takes the same monitor again, which Java's reentrant locks
				// allow.
				push(name);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds the path, e.g. stack [Tab首页, 游戏详情页面] gives GameWorld->Tab首页->游戏详情页面, then picks the
	 * action: installed with a lower local versionCode than the game's (3 vs 5) is Update,
	 * installed otherwise is Run, not installed with download state -1 is Download, and any other
	 * state leaves it empty. Nothing is logged when the stack is empty, since the path then equals
	 * PREFIX.
	 */
	public void trackEvent(AbstractGame game) {
		Console.poke("tackEvent");
		StringBuffer sb = new StringBuffer(PREFIX);
		for (String stack : eventStack) {
			sb.append("->").append(stack);
		}
		int status = DownloadModel.getInstance().getState(game.getPackageName());
		String action = "";
		if (LocalAppModel.isGameInstalled(game.getPackageName())) {
			if (LocalAppModel.getVersionCode(game.getPackageName()) < game.getVersionCode()) {
				action = actions[1];
			} else {
				action = actions[2];
			}
		} else if (status == -1) {
			action = actions[0];
		}
		if (!PREFIX.equals(sb.toString())) {
			Console.poke(sb.toString());
			Console.poke(action);
			Console.poke(game.getPackageName());
			Console.poke(position);
		}
	}
	private void printStack(){
		StringBuffer sb = new StringBuffer(PREFIX);
		for (String stack : eventStack) {
			sb.append("->").append(stack);
		}
		Console.poke(sb.toString());
	}

	public GameTraceEventModel() {
	}
	private int gameInfoCount = 0;
	public void addGameInfo() {
		gameInfoCount++;
	}
	public int getGameInfoCount() {
		return gameInfoCount;
	}
	
	public void clearGameInfoCount(){
		gameInfoCount = 0;
	}

	public void trackPagePause(String activityName) {
		DGCInternal.getInstance()
				.getCurrentVersionType();
	}

	public void trackPageResume(String activityName) {
		DGCInternal.getInstance()
				.getCurrentVersionType();
	}

	public void init(Context context) {
		DGCInternal.getInstance().getCurrentVersionType();
	}

	public void trackResume(Context context) {
		DGCInternal.getInstance().getCurrentVersionType();
	}

	public void trackPause(Context context) {
		DGCInternal.getInstance().getCurrentVersionType();
	}

	public void trackEvent(String view, String event, String value, int num) {
		DGCInternal.getInstance().getCurrentVersionType();
	}
}
