/*
 * Exercises the app's server endpoints one at a time from a debug screen and reports each outcome
 * as a line of text. Most test methods build a URL from the DGCInternal server base and send a
 * request through RequestExecutor, either blocking or with a Callback. They then parse the JSON
 * reply into the app's bean classes and pass a summary to showResult, which appends a TextView to
 * the supplied container. The list endpoints share parseGames, which performs a blocking OAuth GET
 * and counts the Game objects in the result array. The tests read the DGCInternal singleton, and
 * some also read the stored splash preferences or load data into the Sns singleton.
 */
package com.talvetro.hiledou.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvetro.hiledou.beans.AbstractGame;
import com.talvetro.hiledou.beans.AccountVerify;
import com.talvetro.hiledou.beans.Ad;
import com.talvetro.hiledou.beans.AuthBean;
import com.talvetro.hiledou.beans.Brick;
import com.talvetro.hiledou.beans.BrickGroup;
import com.talvetro.hiledou.beans.Category;
import com.talvetro.hiledou.beans.Comment;
import com.talvetro.hiledou.beans.CoverflowClip;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameLocal;
import com.talvetro.hiledou.beans.GamePKGS;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.beans.Plugin;
import com.talvetro.hiledou.beans.PluginPacket;
import com.talvetro.hiledou.beans.Sns;
import com.talvetro.hiledou.db.DataBase;
import com.talvetro.hiledou.http.RequestExecutor;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.models.LocalAppModel;
import com.talvetro.hiledou.utils.Callback;
import com.talvetro.hiledou.utils.SettingUtils;
import com.talvetro.hiledou.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * All members are static, so the class is used without instances. Each test takes the Context used
 * to build result views and the container that receives them.
 */
public class TestAPIManager {
	/**
	 * Log tag for every Log.i call here. Each logged message starts with the request URL, so log
	 * output can be matched to the lines shown on screen.
	 */
	private static final String TAG = "TestAPIManager";

	/**
	 * Fetches version/check without OAuth and compares the server's version number with this
	 * package's installed versionCode, then shows whether an update exists. A parse or lookup
	 * failure inside onSuccess is shown as the exception text instead.
	 */
	public static void testVersionCheck(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "version/check";
		RequestExecutor.makeRequestInBackgroundGet(url, null,
				RequestExecutor.FLAG_DEFAULT, new Callback() {
					@Override
					public void onSuccess(String plain) {
						try {
							// The reply must be an object whose result member is itself an object.
							// A missing or differently typed result throws and is reported by the
							// catch below.
							JSONObject jObject = (JSONObject)((JSONObject) JSONValue.parse(plain.toString())).get("result");

							// version, is_force and download_url are required. A missing key makes
							// get return null and toString throw, which the catch reports.
							// release_note and title are optional and stay null when absent.
							int serverVersion = Integer.parseInt(jObject.get("version").toString());
							boolean isForce = Boolean.parseBoolean(jObject.get("is_force").toString());
							String downLoadUrl = jObject.get("download_url").toString();
							String release_note = null;
							String title = null;
							if (jObject.get("release_note") != null) {
								release_note = jObject.get("release_note").toString();
							}
							if (jObject.get("title") != null) {
								title = jObject.get("title").toString();
							}

							// The running package's versionCode is the local side of the
							// comparison. getPackageInfo can throw NameNotFoundException, which is
							// also handled by the catch below.
							PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
							int localVersion = pi.versionCode;


							Log.i(TAG, "url:" + url + "\n测试结果serverVersion：" + serverVersion + " localVersion: " + localVersion);
							// Only a strictly greater server version counts. Server 12 against
							// local 12 reports that no new version was found, and so does a server
							// version lower than the local one.
							if(serverVersion > localVersion) {
								showResult(context, view, url + "\n测试结果：有新版本");
							}else {
								showResult(context, view, url + "\n测试结果：没有发现新版本");
							}
						} catch (Exception e) {
							e.printStackTrace();
							showResult(context, view, url + "\n测试结果：" + e.toString());
						}
					}

					@Override
					public void onFail(ErrorMsg errorMsg) {
						Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
						showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
					}
				});
	}
	/**
	 * Loads the online-game coverflow list in the background and reports how many Ad entries the
	 * result array held.
	 */
	public static void testCoverflowsNetGame(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "coverflows/net_game";
		try {

			RequestExecutor.makeRequestInBackgroundGet(url, null, RequestExecutor.FLAG_DEFAULT, new Callback() {
				@Override
				public void onSuccess(String jsonBlock) {
					List<Ad> ads = new ArrayList<Ad>();
					JSONObject jObject = (JSONObject) JSONValue.parse(jsonBlock);
					// The result member must be an array of objects, and each element is passed to
					// the Ad constructor. An empty array gives a count of 0.
					JSONArray array = (JSONArray) jObject.get("result");
					for (Object object : array) {
						Ad ad = new Ad((JSONObject)object);
						ads.add(ad);
					}
					Log.i(TAG, "url:" + url + "\n测试结果：result " + jsonBlock);
					showResult(context, view, url + "\n测试结果：Coverflows size " + ads.size());
				}

				@Override
				public void onFail(ErrorMsg errorMsg) {
					Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
					showResult(context, view, url + "\n测试结果：" + (errorMsg == null? "网络连接错误,请重试!": errorMsg.msg));
				}
			});


		} catch(Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * POSTs to bricks with OAuth, groups the returned bricks into display rows and reports how
	 * many BrickGroup rows were formed.
	 */
	public static void testGetAllBricks(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "bricks";
		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {

			@Override
			public void onSuccess(String jsonBlock) {
				LinkedList<Brick> tmpBricks = new LinkedList<Brick>();
				List<BrickGroup> bgs = new ArrayList<BrickGroup>();
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(jsonBlock);
					JSONArray array = (JSONArray) jObject.get("result");

					// A wide brick fills a row on its own; single-column bricks are paired per row
					BrickGroup brickGroup = null;
					// index only marks the first brick, which opens the first group. isEndRow
					// records whether the current group is complete, so that the next brick must
					// start a new one.
					int index =0;
					boolean isEndRow = true;
					for (Object object : array) {
						boolean isFristOne =false;
						if (index== 0) {
							brickGroup = new BrickGroup();
							isFristOne = true;
						}
						Brick brick = new Brick((JSONObject) object);

						// A new group is started before a brick is added only when the previous
						// row is complete and this is not the first brick. The finished group is
						// stored in bgs at that point.
						if (isEndRow && !isFristOne) {
							bgs.add(brickGroup);

							brickGroup = new BrickGroup();
							brickGroup.bricks = new ArrayList<Brick>();
						}

						// A wide brick completes its row, while single-column bricks alternate
						// between opening and closing a row. For colspans 1,1,2,1, the first 1
						// opens a row, the second closes it, 2 forms a complete row on its own and
						// the last 1 opens a row. The result is three groups: [1,1], [2], [1].
						if (brick.getColspan() > 1) {
							isEndRow = true;
						}else if(isEndRow){
							isEndRow = false;
						}else {
							isEndRow = true;
						}

						// Each added brick overwrites the group's colspan, so a group ends up with
						// the colspan of the last brick placed in it.
						brickGroup.colspan = brick.getColspan();
						brickGroup.bricks.add(brick);

						index++;
					}
					// The last group is never stored inside the loop, so it is added here. With an
					// empty result array brickGroup stays null, nothing is added and the reported
					// size is 0.
					if (brickGroup != null && bgs != null) {
						bgs.add(brickGroup);
					}

					Log.i(TAG, "url:" + url + "\n测试结果：result " + jsonBlock);
					showResult(context, view, url + "\n测试结果：BrickGroup size " + bgs.size());
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});

	}

	/**
	 * Runs a blocking GET on category with fixed type, offset and limit query values and reports
	 * how many Category objects the result array produced. Any exception from the request or the
	 * parsing is shown as its text.
	 */
	public static void testGetAllCategories(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer() + "category?type=1&offset=1&limit=1";
		List<Category> categories = new LinkedList<Category>();
		try{
			// The call returns the body directly, so this method waits for the reply before it
			// builds its result line.
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);
			JSONObject jObject = (JSONObject) JSONValue.parse(raw);
			JSONArray array = (JSONArray) jObject.get("result");
			for (Object object : array) {
				Category category = new Category((JSONObject)object);
				categories.add(category);
			}
			Log.i(TAG, "url:" + url + "\n测试结果：result " + raw);
			showResult(context, view, url + "\n测试结果：categories size " + categories.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * POSTs a fixed comment for a fixed game id and player id with OAuth. Success and failure are
	 * shown only as fixed texts; the response body is logged but never parsed.
	 */
	public static void testAddComment(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "game_comments/add";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "278");
		params.put("player_id", "200017913");
		params.put("comment", "没有二好玩");
		try {
			RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
				@Override
				public void onSuccess(String plain) {
					Log.i(TAG, "url:" + url + "\n测试结果： " + plain);
					showResult(context, view, url + "\n测试结果：" + "评论成功");
				}

				@Override
				public void onFail(ErrorMsg error) {
					Log.i(TAG, "url:" + url + "\n测试结果： " + error.msg);
					showResult(context, view, url + "\n测试结果：" + "评论失败");
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Requests the first 20 comments of game 278 from offset 0 and counts the Comment objects
	 * built from the result array.
	 */
	public static void testGetComments(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "game_comments?" + "id=" + 278 + "&offset=" + 0
                + "&limit=" + 20;

		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String jsonBlock) {
				List<Comment> comments = new LinkedList<Comment>();
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(jsonBlock);
					JSONArray array = (JSONArray) jObject.get("result");
					// total sits beside result at the top level, not inside each comment. Every
					// Comment receives it as a string, and if the key is absent the concatenation
					// below stores the text null.
					Long totalCount = (Long) ((JSONObject) JSONValue.parse(jsonBlock)).get("total");

					for (Object object : array) {
						Comment comment = new Comment((JSONObject) object);
						comment.total= totalCount + "";
						comments.add(comment);
					}
					Log.i(TAG, "url:" + url + "\n测试结果：result " + jsonBlock);
					showResult(context, view, url + "\n测试结果：comments size " + comments.size());

				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});
	}

	/**
	 * POSTs a complaint about a fixed game and comment without OAuth, sending type 0 and the
	 * reason text as given. Only fixed success or failure texts are shown.
	 */
	public static void testComplain(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "systems/complaint";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id_complaint", "278");
		params.put("id_name", "神庙逃亡");
		params.put("comment_id", "1050");
		params.put("comment_content", "没有二好玩");
		params.put("reason", "垃圾广告,");
		params.put("player_id", "200017913");
		params.put("type", "0");

		try {
			RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_DEFAULT, new Callback() {
				@Override
				public void onSuccess(String plain) {
					Log.i(TAG, "url:" + url + "\n测试结果： " + plain);
					showResult(context, view, url + "\n测试结果：" + "举报成功，我们会在24小时内处理，感谢您的支持!");
				}

				@Override
				public void onFail(ErrorMsg error) {
					Log.i(TAG, "url:" + url + "\n测试结果： " + error.msg);
					showResult(context, view, url + "\n测试结果：" + "发送失败!");
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Blocking GET of coverflow. Each result element becomes a CoverflowClip, and the number built
	 * is shown.
	 */
	public static void testGetAllClips(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer() + "coverflow";
		List<CoverflowClip> clips = new ArrayList<CoverflowClip>();
		CoverflowClip clip = null;
		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);
			JSONObject jObject = (JSONObject) JSONValue.parse(raw);
			JSONArray array = (JSONArray) jObject.get("result");

			for (Object object : array) {
				clip = new CoverflowClip((JSONObject)object);
				clips.add(clip);
			}
			Log.i(TAG, "url:" + url + "\n测试结果：result " + raw);
			showResult(context, view, url + "\n测试结果：coverflowClip size " + clips.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * POSTs follows/add for game 278 with OAuth and shows add true only when the reply's
	 * error_code is 0.
	 */
	public static void testFollowModelAdd(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "follows/add/" + 278;
		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				boolean add= false;
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(plain);

					// json-simple parses integral JSON numbers as Long, hence the cast. A missing
					// error_code makes the unboxing throw, and a non-integral number fails the
					// cast; the catch reports both.
					long errorCode= (Long)jObject.get("error_code");

					if (errorCode==0) {
						add= true;
					}

					Log.i(TAG, "url:" + url + "\n测试结果：result " + plain);
					showResult(context, view, url + "\n测试结果：add " + String.valueOf(add));
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}

			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});
	}

	/**
	 * Same flow as the add test, against follows/remove. error_code 0 is shown as remove true, and
	 * any other code as false.
	 */
	public static void testFollowModelRemove(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "follows/remove/" + 278;
		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				boolean remove= false;
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(plain);

					long errorCode= (Long)jObject.get("error_code");

					if (errorCode==0) {
						remove= true;
					}
					Log.i(TAG, "url:" + url + "\n测试结果：result " + plain);
					showResult(context, view, url + "\n测试结果：remove " + String.valueOf(remove));
				}catch (Exception e) {
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});
	}

	/**
	 * Asks whether game 278 is followed. result is read through its text, so a number and a
	 * numeric string both parse. 1 shows true, any other integer shows false, and a non-numeric
	 * value throws NumberFormatException into the catch.
	 */
	public static void testFollowModelCheck(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "follows/check/" + 278;

		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				boolean isAdd = false;
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(plain);
					int result= Integer.parseInt(jObject.get("result").toString());
					if (result==1) {
						isAdd = true;
					}

					Log.i(TAG, "url:" + url + "\n测试结果：result " + jObject.toJSONString());
					showResult(context, view, url + "\n测试结果：check " + String.valueOf(isAdd));
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});
	}

	/**
	 * Sends the package names of local apps that are not yet verified to games/verify and shows
	 * the sizes of the three lists in the reply.
	 */
	public static void testVerifyAllAppPkgs(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "games/verify";
		List<GameLocal> unVerifyPkgs = LocalAppModel.getAllUnVerifyPkg();
		// With nothing to verify, the method returns before any request, so no result line is
		// added to the view.
		if (unVerifyPkgs == null || unVerifyPkgs.size() == 0) {
			return ;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		StringBuilder qstr = new StringBuilder();
		// Joins the names with commas and no trailing separator: packages a.b and c.d become
		// a.b,c.d.
		for (int i= 0; i<unVerifyPkgs.size(); i++) {
			qstr.append(unVerifyPkgs.get(i).getPackageName());
			if (i<unVerifyPkgs.size()-1) {
				qstr.append(",");
			}
		}
		params.put("query", qstr.toString());
		params.put("timestamp", "0");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject jObject = (JSONObject) ((JSONObject) JSONValue.parse(plain)).get("result");

					// GamePKGS splits the result object into games, no_games and black_list. A
					// null list would throw when the summary below calls size, and the catch would
					// show that exception.
					GamePKGS gamePKGS = new GamePKGS(jObject);
					Log.i(TAG, "url:" + url + "\n测试结果：result " + jObject);
					showResult(context, view, url + "\n测试结果：" + "games size " + gamePKGS.games.size() + " no_games size:" + gamePKGS.no_games.size() + " black_list size:" + gamePKGS.black_list.size());
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});
	}

	/**
	 * Blocking OAuth GET of the first 20 games sorted by player_count in descending order. The
	 * new-games test uses the same query sorted by release_date.
	 */
	public static void testGetHotGames(Context context, View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "game?order=desc&type=1&sort=player_count" + "&limit=" + 20
                + "&offset=" + 0;

		List<Game> games= new LinkedList<Game>();
		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);

			JSONObject jObject = (JSONObject) JSONValue.parse(raw);
			JSONArray array = (JSONArray) jObject.get("result");

			for ( Object object : array ) {
				Game game = new Game((JSONObject) object);
				games.add( game );
			}

			Log.i(TAG, "url:" + url + "\n测试结果：result " + raw);
			showResult(context, view, url + "\n测试结果：hot games size " + games.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Newest games first: the hot-list query sorted by release_date, descending, 20 games from
	 * offset 0.
	 */
	public static void testgetNewGames(Context context, View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "game?order=desc&type=1&sort=release_date"
		+ "&limit=" + 20
		+ "&offset=" + 0;

		List<Game> games= new LinkedList<Game>();

		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);

			JSONObject jObject = (JSONObject) JSONValue.parse(raw);
			JSONArray array = (JSONArray) jObject.get("result");

			for ( Object object : array ) {
				Game game = new Game((JSONObject) object);
				games.add( game );
			}

			Log.i(TAG, "url:" + url + "\n测试结果：result " + raw);
			showResult(context, view, url + "\n测试结果：new games size " + games.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Searches game by field category_id with a fixed value through parseGames, which sends this
	 * map as the request parameters.
	 */
	public static void testGetCategoryGames(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer() + "game" ;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("offset", "0");
		params.put("limit", "20");
		params.put("value", "10097");
		params.put("field", "category_id");
		parseGames(context, view, url, "testGetCategoryGames", params);
	}


	/**
	 * Puts the category query in the URL itself instead of a parameter map, adding order=desc,
	 * type=1 and a sort key. Changing tpye switches the sort field.
	 */
	public static void testGetCategoryGamesByType(Context context, View view) {
		String tpye= "release_date" ;

		String url = DGCInternal.getInstance().getHiledouServer() + "game?order=desc&field=category_id&limit=20&type=1&sort="+ tpye
		+ "&offset=" + 0 + "&value=" + 10097 ;

		List<Game> games = new LinkedList<Game>();

		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);

			JSONObject jObject = (JSONObject) JSONValue.parse(raw);
			JSONArray array = (JSONArray) jObject.get("result");

			for (Object object : array) {
				Game game = new Game((JSONObject) object);
				games.add( game );
			}

			Log.i(TAG, "url:" + url + "\n测试结果：result " + raw);
			showResult(context, view, url + "\n测试结果：category ByType games  size " + games.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url +"\n测试结果：" + e.toString());
		}
	}

	/**
	 * Fetches keywords/index with path values 0 and 10 and shows the keyword array found inside
	 * the result object.
	 */
	public static void testGetSearchKeyWords(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "keywords/index/" + 0 + "/" + 10;
		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(plain);

					JSONObject jsonRaw = (JSONObject) jObject.get("result");

					// result must be an object holding a keyword array. Otherwise the cast or the
					// toJSONString call throws, and the catch below reports it.
					JSONArray keyword = (JSONArray) jsonRaw.get("keyword");
					Log.i(TAG, "url:" + url + "\n测试结果：result " + jsonRaw.toJSONString());
					showResult(context, view, url + "\n测试结果：keyword " + keyword.toJSONString());
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});

	}

	/**
	 * Views game 278 with a trailing path segment of 0 and shows the name read by the one-argument
	 * Game constructor.
	 */
	public static void testGetGame(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "games/view/" + 278 + "/0";
		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(plain);

					JSONObject jsonRaw = (JSONObject) jObject.get("result");
					Game game = new Game(jsonRaw);
					Log.i(TAG, "url:" + url + "\n测试结果：result " + plain);
					showResult(context, view, url + "\n测试结果：game Name " + game.getName());
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});
	}

	/**
	 * Views game 988 with a trailing segment of 1 and parses the reply with the two-argument Game
	 * constructor. The id is then set to 278 before the name is shown.
	 */
	public static void testGetGameProfile(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "games/view/" + 988 + "/1";
		RequestExecutor.makeRequestInBackgroundPost(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject jObject = (JSONObject) JSONValue.parse(plain);

					JSONObject jsonRaw = (JSONObject) jObject.get("result");
					Game game = new Game(jsonRaw, true);
					game.setId("278");
					Log.i(TAG, "url:" + url + "\n测试结果：result " + plain);
					showResult(context, view, url + "\n测试结果：" + game.getName());
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
			}
		});
	}

	/**
	 * Lists the games played by the current player through parseGames. getCurrentPlayer must
	 * return a player here, because its uid is read before any request is made.
	 */
	public static void testGetTaPlayedGames(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer() + "game/played";
		HashMap<String, String> map= new HashMap<String, String>();
		map.put("player_id", DGCInternal.getInstance().getCurrentPlayer().uid);
		map.put("offset", "0");
		map.put("limit", "20");

		parseGames(context, view, url, "testGetTaPlayedGames", map);
	}


	/**
	 * Sends the follow-list URL, with its path segments as written, to parseGames without extra
	 * parameters.
	 */
	public static void testGetFollowGamesProfile(Context context, View view) {

		String url = DGCInternal.getInstance().getHiledouServer()
		+ "follows/index/" + 0 + "/" + 0 + "/" + 10 + "/" + 1;

		parseGames(context, view, url, "testGetFollowGamesProfile", null);

	}

	/**
	 * Loads the game set with id 17 the same way as the follow list: the remaining path segments
	 * go into the URL and parseGames counts the games.
	 */
	public static void testGetGameSetGames(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer()
		+ "Gamesets/getGames/" + 17 + "/"
		+ 0 + "/" + 20 + "/" + 1;

		parseGames(context, view, url, "testGetGameSetGames", null);
	}


	/**
	 * Name search: parseGames sends field=name, a fixed search value, offset 0 and limit 20 as GET
	 * parameters.
	 */
	public static void testSearchGames(Context context, View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "game";
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("field", "name");
		params.put("value", "水果");
		params.put("offset", "0");
		params.put("limit", "20");

		parseGames(context, view, url, "testSearchGames", params);
	}


	/**
	 * Records a download of game 291. The player_id query part is added only when a current player
	 * exists. With uid 5 the URL ends in ?id=291&player_id=5; without a player it ends in ?id=291.
	 */
	public static void testAddDownloadStatistics(final Context context, final View view) {
		Player player = DGCInternal.getInstance().getCurrentPlayer();
		String playerId = "";

		if (player != null) {
			playerId = "&player_id="+player.uid;
		}

		final String url = DGCInternal.getInstance().getHiledouServer() + "games/download?id=" + 291 + playerId;

		RequestExecutor.makeRequestInBackgroundGet(url, null, RequestExecutor.FLAG_DEFAULT, new Callback() {

			@Override
			public void onSuccess(String plain) {
				try {
					// Uses org.json here. getBoolean accepts a JSON boolean or the strings true
					// and false; any other value throws JSONException, which the catch reports.
					org.json.JSONObject jObject = new org.json.JSONObject(plain);
					boolean result = jObject.getBoolean("result");
					Log.i(TAG, "url:" + url + "\n测试结果：result " + plain);
					showResult(context, view, url + "\n测试结果：result " + result);

				}catch (org.json.JSONException e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				// The on-screen failure line shows a fixed text, and the server's message goes
				// only to the log.
				showResult(context, view, url + "\n测试结果：" + "addDownloadStatistics error!");

			}
		});
	}

	/**
	 * Related games for 278, 12 per page from offset 0, counted by parseGames.
	 */
	public static void testGetRelateGames(Context context, View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "games/relate?"
			+ "id=" +278+ "&limit=12&offset=0";

		parseGames(context, view, url, "testGetRelateGames", null);
	}

	/**
	 * Online games, 20 from offset 0, parsed into Game objects and counted by parseGames.
	 */
	public static void testGetNetGames(Context context, View view) {
		final String url = DGCInternal.getInstance().getHiledouServer()
			+ "games/net_game?limit=" + 20 + "&offset=" + 0;
		parseGames(context, view, url, "testGetNetGames", null);
	}
	
	/**
	 * Loads the hot search list, whose result object holds two arrays, net and local. They are
	 * stored in that order at index 0 and 1, so a successful run always reports size 2, however
	 * many games each array held.
	 */
	public static void testGetSearchHotGamesList(Context context, View view){
		String url = DGCInternal.getInstance().getHiledouServer() + "hot_list/games";
		List<List<Game>> gamesList= new ArrayList<List<Game>>();

		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);
			// Both arrays are read by parsing the raw body twice. If either is missing, its loop
			// throws and the catch reports it.
			JSONArray array_net = (JSONArray)((JSONObject)((JSONObject)JSONValue.parse(raw)).get("result")).get("net");
			JSONArray array_local = (JSONArray)((JSONObject)((JSONObject)JSONValue.parse(raw)).get("result")).get("local");

			List<Game> templist= new ArrayList<Game>();
			for(Object object : array_net){
				Game game= new Game((JSONObject)object);
				templist.add(game);
			}
			gamesList.add(templist);

			List<Game> templist2= new ArrayList<Game>();
			for(Object object : array_local){
				Game game= new Game((JSONObject)object);
				templist2.add(game);
			}
			gamesList.add(templist2);

			Log.i(TAG, "url:" + url + "\n测试结果：testGetSearchHotGamesList result " + raw);
			showResult(context, view, url + "\n测试结果：testGetSearchHotGamesList size " + gamesList.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Fetches guess words for a fixed word. Every result element is kept as its string form, and
	 * the size shown is the element count.
	 */
	public static void testGetGuessWords(Context context, View view) {
		List<String> list= new ArrayList<String>();

		String url = DGCInternal.getInstance().getHiledouServer()
		+ "games/guess_words?word=" + "水果";
		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_NEED_OAUTH);
			JSONArray array = (JSONArray)((JSONObject)JSONValue.parse(raw)).get("result");

			for(Object object : array){
				list.add(object.toString());
			}
			Log.i(TAG, "url:" + url + "\n测试结果：testGetGuessWords result " + raw);
			showResult(context, view, url + "\n测试结果：testGetGuessWords size " + list.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Blocking GET of gameset with type=1. Each element becomes a GameSet, and the count is shown.
	 */
	public static void testGetAllGameSets(Context context, View view) {
		List<GameSet> gamesets = new LinkedList<GameSet>();
		String url = DGCInternal.getInstance().getHiledouServer()
		+ "gameset?type=1";
		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);

			JSONArray array = (JSONArray)((JSONObject)JSONValue.parse(raw)).get("result");

			for(Object object : array){
				GameSet gameset= new GameSet((JSONObject)object);
				gamesets.add(gameset);
			}
			Log.i(TAG, "url:" + url + "\n测试结果：testGetAllGameSets result " + raw);
			showResult(context, view, url + "\n测试结果：testGetAllGameSets size " + gamesets.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Fetches game set 18 and shows its toString output, whose format is defined by GameSet.
	 */
	public static void testGetGameSet(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer()
		+ "gamesets/view/" + 18;

		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);

			JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(raw)).get("result");

			GameSet gameset= new GameSet((JSONObject)object);
			Log.i(TAG, "url:" + url + "\n测试结果：testGetAllGameSets result" +  raw );
			showResult(context, view, url + "\n测试结果：testGetAllGameSets " + gameset.toString());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}
	
	/**
	 * Sends the package name, version name and version code of each installed game to
	 * games/version_check. It then reports how many entries the reply lists as needing an update.
	 */
	public static void testGetNeedUpdateGames(Context context, View view)
	{
		final String url = DGCInternal.getInstance().getHiledouServer() + "games/version_check";

		List<GameLocal> games = LocalAppModel.getAllInstalledGamesCache(context);

		HashMap<String, String> params = new HashMap<String, String>();

		JSONArray array = new JSONArray();
		// Iterates the cached list while holding its monitor, so other code that also synchronizes
		// on this list cannot change it during the loop.
		synchronized (games) {
			for (AbstractGame game : games) {
				JSONObject obj = new JSONObject();
				obj.put("package_name", game.getPackageName());
				obj.put("version_name", game.getVersionName());
				obj.put("version_code", game.getVersionCode());
				array.add(obj);
			}
		}
		
		// The whole array travels as a single JSON string in the data field, not as separate form
		// fields.
		params.put("data", array.toJSONString());
		ArrayList<Game> gs = new ArrayList<Game>(); 

		try{
			String raw = RequestExecutor.makeSyncRequestPost(url, params, RequestExecutor.FLAG_DEFAULT);
			JSONObject jObject = (JSONObject) JSONValue.parse(raw);
			JSONArray result = (JSONArray) jObject.get("result");

			for(Object object :result) {
				// Each reply element is built with the two-argument Game constructor, and the
				// number of these is the count shown.
				Game g = new Game( (JSONObject)object, true );
				gs.add(g);
			}
			Log.i(TAG, "url:" + url + "\n测试结果：result " + raw);
			showResult(context, view, url + "\n测试结果：有" + gs.size() + "个游戏需要更新");
		}catch(Exception e ) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}

	}
	
	/**
	 * Posts the package names of installed games to game/filter with OAuth and shows the returned
	 * result array as JSON text.
	 */
	public static void testGameFilter(Context context, View view)
	{
		final String url = DGCInternal.getInstance().getHiledouServer() + "game/filter";

		List<GameLocal> games = LocalAppModel.getAllInstalledGamesCache(context);

		HashMap<String, String> params = new HashMap<String, String>();
		
		StringBuilder qstr = new StringBuilder();
		
		// The separator here is a semicolon, unlike the comma used for games/verify: a.b and c.d
		// become a.b;c.d. An empty cache sends an empty data value.
		for (int i= 0; i<games.size(); i++) {
			qstr.append(games.get(i).getPackageName());
			if (i<games.size()-1) {
				qstr.append(";");
			}
		}
		params.put("data", qstr.toString());

		try{
			String raw = RequestExecutor.makeSyncRequestPost(url, params, RequestExecutor.FLAG_NEED_OAUTH);
			JSONObject jObject = (JSONObject) JSONValue.parse(raw);
			JSONArray result = (JSONArray) jObject.get("result");
			Log.i(TAG, "url:" + url + "\n测试结果：result " + raw);
			showResult(context, view, url + "\n测试结果：result " + result.toJSONString());
		}catch(Exception e ) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}

	}
	
	/**
	 * Makes no request. The URL is only shown, so that Linkify in showResult turns it into a link
	 * the tester can tap.
	 */
	public static void testNewsHome(Context context, View view)
	{
		String url = DGCInternal.getInstance().getHiledouServer() + "news/home";
		showResult(context, view, url + "\n测试结果：" + "点击链接");
	}
	
	/**
	 * Same as the news test, for activity/hall: the line only offers the link.
	 */
	public static void testActivityHall(Context context, View view)
	{
		String url = DGCInternal.getInstance().getHiledouServer() + "activity/hall";
		showResult(context, view, url + "\n测试结果：" + "点击链接");
	}

	/**
	 * The packet list sits one level deeper than the other lists, in result.data. Each element
	 * becomes a PluginPacket, and the count is shown.
	 */
	public static void testMadeAllPacketList(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer() + "Packet/index/";
		List<PluginPacket> pluginPackets = new ArrayList<PluginPacket>();
		
		try{
			String raw = RequestExecutor.makeSyncRequestGet(url, null, RequestExecutor.FLAG_DEFAULT);
			
			JSONObject jObject = (JSONObject) ((JSONObject)JSONValue.parse(raw)).get("result"); 
			JSONArray array = (JSONArray) jObject.get("data");

			for (Object object : array) {
				PluginPacket pluginPacket = new PluginPacket((JSONObject)object);
				pluginPackets.add( pluginPacket );
			}
			Log.i(TAG, "url:" + url + "\n测试结果：pluginPackets object " + raw);
			showResult(context, view, url + "\n测试结果：pluginPackets size " + pluginPackets.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}
	
	/**
	 * Uses the same result.data layout as the packet list, requested in the background for file
	 * list id 1. Each element becomes a Plugin.
	 */
	public static void testMadeFileList(Context context, View view) {
		String url = DGCInternal.getInstance().getHiledouServer() + "Packet/file_list?id=" + 1;
		
		try{
			// The outer try only covers starting the request. A server error, or a body without
			// result or data, reaches onFail.
			RequestExecutor.makeRequestInBackgroundGet(true, url, null, RequestExecutor.FLAG_DEFAULT, new Callback() {
				
				@Override
				public void onSuccess(String plain) {
					JSONObject jObject = (JSONObject) ((JSONObject)JSONValue.parse(plain)).get("result");
					JSONArray array = (JSONArray) jObject.get("data");
					List<Plugin> items = new ArrayList<Plugin>();

					for (Object object : array) {
						Plugin pluginPacket = new Plugin((JSONObject)object);
						items.add( pluginPacket );
					}
					Log.i(TAG, "url:" + url + "\n测试结果：MadeFileList object " + plain);
					showResult(context, view, url + "\n测试结果：MadeFileList items size " + items.size());
				}
				
				@Override
				public void onFail(ErrorMsg errorMsg) {
					Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
					showResult(context, view, url + "\n测试结果：" + errorMsg.msg);
				}
			});

		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Posts a feedback report without OAuth and shows fixed success or failure texts. The body of
	 * a successful reply is not read.
	 */
	public static void testSystemsReport(final Context context, final View view) {
		final String url = DGCInternal.getInstance().getHiledouServer() + "systems/report";

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("content", "没有什么");
		params.put("email", "qa.tester@example.com");
		params.put("type", "0");
		params.put("player_id", "200017913");
		
		try{
			RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_DEFAULT, new Callback() {
				
				@Override
				public void onSuccess(String plain) {
					Log.i(TAG, "url:" + url + "\n测试结果：反馈成功,感谢您的建议!");
					showResult(context, view, url + "\n测试结果：反馈成功,感谢您的建议!");
				}
				
				@Override
				public void onFail(ErrorMsg errorMsg) {
					Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
					showResult(context, view, url + "\n测试结果：发送失败!");
				}
			});

		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}
	
	/**
	 * Uploads the per-package open counts stored in the local database to DataCollect/app_open. It
	 * then shows ok or the returned error_code.
	 */
	public static void testPostPackageNameCountData(Context context, View view)
	{
		String url = DGCInternal.getInstance().getHiledouServer() + "DataCollect/app_open";
		List<HashMap<String, String>> datas = DataBase.getInstance().getPackageNameCountTable().getAllData();

		// With no stored rows the method returns before any request, adding no line to the view.
		if (datas== null || datas.size() == 0) {
			return ;
		}

		HashMap<String, String> params = null;
		try{
			params= new HashMap<String, String>();
			JSONArray array = new JSONArray();

			// Each row's name and count become bundle_id and total: a row {name=a.b, count=3}
			// turns into {"bundle_id":"a.b","total":3}.
			for (HashMap<String, String> map : datas) {
				JSONObject obj = new JSONObject();
				obj.put("bundle_id", map.get("name"));
				obj.put("total", Integer.valueOf(map.get("count")));
				array.add(obj);
			}

			params.put("data", array.toJSONString());
		}catch (NumberFormatException e){
			e.printStackTrace();
		}
		
		try{
			String raw = RequestExecutor.makeSyncRequestPost(url, params, RequestExecutor.FLAG_DEFAULT);
			
			org.json.JSONObject jsonobj;
			jsonobj = new org.json.JSONObject(raw.toString());
			String result = jsonobj.getString("result");
			
			// Only the exact string ok counts as success. Any other result value leads to reading
			// error_code from a second parse of the body, which throws JSONException into the
			// catch if that key is missing.
			if ("ok".equals(result)) {
				Log.i(TAG, "url:" + url + "\n测试结果 object " + raw);
				showResult(context, view, url + "\n测试结果：" + result);
			}else {
				showResult(context, view, url + "\n测试结果：error code " + new org.json.JSONObject(raw.toString()).getString("error_code"));
			}
		}catch(Exception e){
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}
	}

	/**
	 * Binds a social account for a fixed uid with OAuth and shows the sns_name read by Sns.Sina.
	 */
	public static void testSnsBind(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "sns/bind";

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("uid", "200017913");
		params.put("t", "sina");
		params.put("username", "test.user@example.com");
		params.put("password", "PASSWORD_PLACEHOLDER");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					// result comes back either as an array or as an object. An empty array means
					// the bind failed and ends the callback. A non-empty array continues to the
					// object cast below, which throws, and the catch reports it.
					if (((JSONObject)JSONValue.parse(plain)).get("result") instanceof JSONArray) {
						JSONArray array = (JSONArray)((JSONObject)JSONValue.parse(plain)).get("result");
						if (array.size()==0) {
							showResult(context, view, url + "\n测试结果：" + "绑定失败");
							return ;
						}
					}
					JSONObject object = (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					Sns.Sina sns_sina = new Sns.Sina(object);
					Log.i(TAG, "url:" + url + "\n测试结果：绑定" + sns_sina.sns_name);
					showResult(context, view, url + "\n测试结果：绑定" + sns_sina.sns_name);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});
	}

	/**
	 * Unbinds the same account type for the same uid and shows the boolean result, read with
	 * org.json.
	 */
	public static void testSnsUBind(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "sns/unbind";

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("uid", "200017913");
		params.put("t", "sina");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {

				try {
					org.json.JSONObject jObject = new org.json.JSONObject(plain);
						boolean result = jObject.getBoolean("result");
					Log.i(TAG, "url:" + url + "\n测试结果：object " + plain);
					showResult(context, view, url + "\n测试结果：" + result);
				} catch (org.json.JSONException e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});
	}


	/**
	 * Reads the bound accounts of a fixed player and loads them into the shared Sns instance
	 * through InitSns. Running this test therefore changes what other code reading
	 * Sns.getInstance() sees.
	 */
	public static void testSnsShow(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "sns/show";

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("player_id", "200017913");

		RequestExecutor.makeRequestInBackgroundGet(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					// An array result returns at once, without calling InitSns and without adding
					// a line to the view.
					if (((JSONObject)JSONValue.parse(plain)).get("result") instanceof JSONArray) {
						return;
					}
					JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					Sns.getInstance().InitSns(object);
					Log.i(TAG, "url:" + url + "\n测试结果：object " + plain);
					showResult(context, view, url + "\n测试结果：" + plain);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});
	}

	/**
	 * Requests an authorization URL for a fixed type and redirect URI without OAuth and shows the
	 * url field parsed by AuthBean.
	 */
	public static void testSnsAuthurl(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "sns/auth_url";

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("t", "tencent");
		params.put("redirect_uri", "auth://tauth.qq.com");

		RequestExecutor.makeRequestInBackgroundGet(url, params, RequestExecutor.FLAG_DEFAULT, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					AuthBean auth = new AuthBean(object);
					Log.i(TAG, "url:" + url + "\n测试结果：object " + plain);
					showResult(context, view, url + "\n测试结果：auth.url " + auth.url);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg："+ errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});
	}
	
	/**
	 * Reads the value stored under timestamp in the splash preferences, defaulting to 0, and
	 * appends it to the systems/start path. The reply's state is shown.
	 */
	public static void testSetSplashBg(final Context context, final View view)
	{
		Context mContext = context;
		SettingUtils settingUtils = new SettingUtils(mContext, "splash", Context.MODE_PRIVATE);
		long frontTimeStamp = settingUtils.getLong("timestamp", 0L);

		String url = DGCInternal.getInstance().getHiledouServer() + "systems/start/" +  frontTimeStamp;

		RequestExecutor.makeRequestInBackgroundGet(url, null, RequestExecutor.FLAG_DEFAULT, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					// json-simple yields Long for integral numbers, which matches these casts. A
					// string in either field would throw ClassCastException into the catch.
					Long timestamp = (Long)object.get("timestamp");
					String image_url = (String)object.get("image_url");
					Long state = (Long)object.get("state");

					Log.i(TAG, "url:" + url + "\n测试结果：SetSplashBg object " + plain);
					showResult(context, view, url + "\n测试结果：SetSplashBg state " + state);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg msg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + msg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + msg.msg);
			}
		});
	}

	/**
	 * Fetches a fixed player's home data, requested with another fixed player_id, and shows the
	 * player's name.
	 */
	public static void testRequestUserHome(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "player/home";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "200011036");
		params.put("player_id", "200017913");

		RequestExecutor.makeRequestInBackgroundGet(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try {
					JSONObject jobj = (JSONObject)JSONValue.parse(plain);
					JSONObject jobj2 = (JSONObject)jobj.get("result");
					// Parsing the text of the player value gives a JSONObject whether the server
					// nests it as an object or as a JSON-encoded string. This works because
					// toString on a json-simple object produces its JSON text.
					JSONObject jobj3 = (JSONObject)JSONValue.parse(jobj2.get("player").toString());
					String playerName = (String) jobj3.get("name");
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestUserHome object: " + plain);
					showResult(context, view, url + "\n测试结果：testRequestUserHome playerName: " + playerName);
				} catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg msg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + msg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + msg.msg);
			}
		});
	}

	/**
	 * Registers a fixed account through a multipart POST with an empty file map, sending
	 * DGCInternal's channel id, and shows the raw reply.
	 */
	public static void testRegister(final Context context, final View view){

		String url = DGCInternal.getInstance().getHiledouServer() + "player/register";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("name", "tester");
		params.put("nick_name", "testnick");
		params.put("email", "tester@example.com");
		params.put("password", "PASSWORD_PLACEHOLDER");
		params.put("gender", "m");
		params.put("from_channel ", DGCInternal.getInstance().getChannelId());
		
		HashMap<String, String> fileParams = new HashMap<String, String>();
		
		RequestExecutor.makeMultipartRequestInBackgroundPost(url, params, fileParams, RequestExecutor.FLAG_DEFAULT, new Callback() {
			@Override
			public void onSuccess(String plain) {
				Log.i(TAG, "url:" + url + "\n测试结果：testRegister object " + plain);
				showResult(context, view, url + "\n测试结果：testRegister " + plain);
			}
			
			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url +"\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});	
	}


	/**
	 * Sends no parameters and shows the name field of the result object returned by player/show.
	 */
	public static void testShow(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "player/show";
		RequestExecutor.makeRequestInBackgroundGet(url, null, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					String playerName = (String) object.get("name");
					Log.i(TAG, "url:" + url + "\n测试结果：testShow object: " + plain);
					showResult(context, view, url + "\n测试结果：testShow playerName: " + playerName);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});
	}


	/**
	 * Requests the first 10 notifications of a fixed player and shows the total field of the
	 * result object.
	 */
	public static void testRequestNotifications(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "notifications";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("player_id", "200017913");
		params.put("limit", "10");
		params.put("offset", "0");

		RequestExecutor.makeRequestInBackgroundGet(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					// Concatenation turns a missing total into the text null instead of throwing.
					String totalCount = object.get("total") + "";
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestNotifications notification object: " + plain);
					showResult(context, view, url + "\n测试结果：testRequestNotifications notification total: " + totalCount);
				}catch(Exception e){
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}	
		});
	}

	/**
	 * Asks for the unread notification count since the same stored splash timestamp that
	 * testSetSplashBg sends, defaulting to 0.
	 */
	public static void testRequestNewNotificationsCount(final Context context, final View view){
		String url = DGCInternal.getInstance().getHiledouServer() + "notifications/unread";

		Context mContext = context;
		SettingUtils settingUtils = new SettingUtils( mContext, "splash", Context.MODE_PRIVATE);
		long frontTimeStamp = settingUtils.getLong("timestamp", 0);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("player_id", "200017913");
		params.put("timestamp", frontTimeStamp + "");
		
		RequestExecutor.makeRequestInBackgroundGet(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				org.json.JSONObject jobj;
				try{
					jobj = new org.json.JSONObject(plain);
					// getInt accepts a number or a numeric string. Any other value throws
					// JSONException, which is reported below.
					int unread = jobj.getInt("result");
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestNewNotificationsCount object: " + plain);
					showResult(context, view, url + "\n测试结果：testRequestNewNotificationsCount unread: " + unread);
				}catch(org.json.JSONException e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}
			
			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);	
			}
		});
	}

	/**
	 * Posts a delete for notification id 0 and shows the boolean result.
	 */
	public static void testReleteNotifications(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "notifications/delete";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("id", "0");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				org.json.JSONObject jobj;
				try{
					jobj = new org.json.JSONObject(plain);
					boolean delete = jobj.getBoolean("result");
					Log.i(TAG, "url:" + url + "\n测试结果：testReleteNotifications object " + plain);
					showResult(context, view, url + "\n测试结果：testReleteNotifications delete "+ delete);
				}catch(org.json.JSONException e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}	
		});
	}

	/**
	 * Updates nick_name through a multipart POST with no files and shows current_device_model from
	 * the returned profile.
	 */
	public static void testRequestModifyInfo(final Context context, final View view){		
		String url = DGCInternal.getInstance().getHiledouServer() + "player/update_profile";
		final HashMap<String, String> params= new HashMap<String, String>();
		HashMap<String, String> fileParams = new HashMap<String, String>();
		if (!StringUtil.isEmpty("tester")) {
			params.put("nick_name", "tester");
		}

		RequestExecutor.makeMultipartRequestInBackgroundPost(url, params, fileParams, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {

			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					String location = (String) object.get("current_device_model");
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestModifyInfo object: " +plain);
					showResult(context, view, url + "\n测试结果：testRequestModifyInfo current_device_model: " + location);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}
			
			@Override
			public void onFail(ErrorMsg errorMsg) {				
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);	
			}
		});
	}

	/**
	 * Fetches 8 recommended friends from offset 0 and counts the Player objects built from the
	 * result array.
	 */
	public static void testRequestRecommandFriends(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "friends/recommend";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("player_id", "200017913");
		params.put("limit", "8");
		params.put("offset", "0");

		RequestExecutor.makeRequestInBackgroundGet(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {

			@Override
			public void onSuccess(String plain) {
				try{
					JSONArray jObject = (JSONArray) ((JSONObject) JSONValue.parse(plain)).get("result");
					List<Player> friends = new ArrayList<Player>();

					for (Object object : jObject) {
						Player friend = new Player((JSONObject)object);
						friends.add( friend );
					}
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestRecommandFriends object " + plain);
					showResult(context, view, url + "\n测试结果：testRequestRecommandFriends size " + friends.size());
				}catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});

	}

	/**
	 * Uses the same player and paging as the recommendation test, but here result is an object.
	 * Only its total_num is shown, as the text null if missing.
	 */
	public static void testRequestFriends(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "player/friends";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("player_id", "200017913");
		params.put("limit", "8");
		params.put("offset", "0");

		RequestExecutor.makeRequestInBackgroundGet(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject jObject = (JSONObject) ((JSONObject) JSONValue.parse(plain)).get("result");
					String totalCount= jObject.get("total_num") +  "";
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestFriends object " + plain);
					showResult(context, view, url + "\n测试结果：testRequestFriends total_num " + totalCount);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});
	}

	/**
	 * Follows a fixed friend id, sending latitude and longitude as 0, and shows the uid from the
	 * returned object.
	 */
	public static void testRequestAddAttention(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "friendships/create";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("friend_id", "200017914");
		params.put("latitude", "0");
		params.put("longitude", "0");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {

			@Override
			public void onSuccess(String plain) {
				try{
					JSONObject object= (JSONObject)((JSONObject)JSONValue.parse(plain)).get("result");
					String uid = object.get("uid") + "";
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestAddAttention object" + plain);
					showResult(context, view, url + "\n测试结果：testRequestAddAttention uid" + uid);
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);	
			}
		});
	}

	/**
	 * Ends the friendship between the fixed player and friend and shows the boolean result. Unlike
	 * the other org.json callbacks, this one catches every Exception.
	 */
	public static void testRequestDestoryFriend(final Context context, final View view){
		final String url = DGCInternal.getInstance().getHiledouServer() + "friendships/destroy";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("player_id", "200017913");
		params.put("friend_id", "200017914");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_NEED_OAUTH, new Callback() {
			@Override
			public void onSuccess(String plain) {
				try {
					org.json.JSONObject jobj = new org.json.JSONObject(plain);
					boolean result = jobj.getBoolean("result");
					Log.i(TAG, "url:" + url + "\n测试结果：testRequestDestoryFriend object: " + plain);
					showResult(context, view, url + "\n测试结果：testRequestDestoryFriend result: " + result);
				} catch (Exception e) {
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：errorMsg " + errorMsg.msg);
			}
		});
	}

	/**
	 * Checks whether a fixed name and email already exist. The reply's result.verify object feeds
	 * AccountVerify, whose name and email flags decide which line is shown.
	 */
	public static void testVerifyAccountExist(final Context context, final View view)
	{
		String url = DGCInternal.getInstance().getHiledouServer() + "account/exists";
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("name", "sampleuser");
		params.put("email", "sampleuser@example.com");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_DEFAULT, new Callback() {
			
			@Override
			public void onSuccess(String plain) {
				JSONObject jObject = null;
				try{
					jObject= (JSONObject)((JSONObject)((JSONObject)JSONValue.parse(plain)).get("result")).get("verify");
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
				AccountVerify verify = new AccountVerify( jObject );

				if (!"sampleuser".equals("") && !"sampleuser@example.com".equals("")) {
					// Both flags must be true for the detailed line. If either is false, for
					// example name true and email false, only the fail line appears.
					if (!(verify.name && verify.email)) {
						Log.i(TAG, "url:" + url + "\n" + "测试结果：" + "testVerifyAccountExist fail");
						showResult(context, view, url + "\n" + "测试结果：" + "testVerifyAccountExist fail");
					}else {
						Log.i(TAG, "url:" + url + "\n" + "测试结果：" + plain);
						showResult(context, view, url + "\n" + "测试结果：" + "testVerifyAccountExist verify.name:"+ verify.name+"verify.email:" +verify.email);
					}
				}
			}
			
			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n" + "测试结果：testVerifyAccountExist " + errorMsg.msg);
			}
		});
	}

	/**
	 * Step 2 of password/reset by email, for a fixed channel value. step is put as an Integer,
	 * which is why the map holds Object values.
	 */
	public static void testSendVerify(final Context context, final View view)
	{
		String url = DGCInternal.getInstance().getHiledouServer() + "password/reset";
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("step", 2);
		params.put("type", "email");
		params.put("channel", "tester");

		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_DEFAULT, new Callback() {

			@Override
			public void onSuccess(String plain) {
				boolean isSuccess = false;
				try{
					// isSuccess stays false when result is missing or not a boolean. In that case
					// the exception line is shown first and then the failure line, so one reply
					// can add two lines.
					isSuccess =(Boolean) ((JSONObject)JSONValue.parse(plain)).get("result");
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
				if (isSuccess) {
					Log.i(TAG, "url:" + url + "\n测试结果：" + "testSendVerify " + "success");
					showResult(context, view, url + "\n测试结果：testSendVerify " + "success");
				}else {
					Log.i(TAG, "url:" + url + "\n测试结果：" + "testSendVerify 发送验证码失败,请稍后重试!");
					showResult(context, view, url + "\n测试结果：testSendVerify " + "发送验证码失败,请稍后重试!");
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：testSendVerify " + errorMsg.msg);
			}
		});
	}

	/**
	 * Step 4 of the same password/reset flow, adding the verification code and the new password.
	 * The reply is handled exactly as in testSendVerify.
	 */
	public static void testResetPassword(final Context context, final View view)
	{
		String url = DGCInternal.getInstance().getHiledouServer() + "password/reset";
		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("step", 4);
		params.put("type", "email");
		params.put("channel", "200017913");
		params.put("verify_code", "123456");
		params.put("password", "PASSWORD_PLACEHOLDER");



		RequestExecutor.makeRequestInBackgroundPost(url, params, RequestExecutor.FLAG_DEFAULT, new Callback() {

			@Override
			public void onSuccess(String plain) {
				boolean isSuccess = false;
				try{
					isSuccess =(Boolean) ((JSONObject)JSONValue.parse(plain)).get("result");
				}catch(Exception e){
					e.printStackTrace();
					showResult(context, view, url + "\n测试结果：" + e.toString());
				}
				if (isSuccess) {
					Log.i(TAG, "url:" + url + "\n测试结果：" + "testResetPassword success");
					showResult(context, view, url + "\n测试结果：testResetPassword " + "success");
				}else {
					Log.i(TAG, "url:" + url + "\n测试结果：" + "testResetPassword 修改失败,请稍后重试!");
					showResult(context, view, url + "\n测试结果：testResetPassword " + "修改失败,请稍后重试!");
				}
			}

			@Override
			public void onFail(ErrorMsg errorMsg) {
				Log.i(TAG, "url:" + url + "\n errorMsg：" + errorMsg.msg);
				showResult(context, view, url + "\n测试结果：testResetPassword " + errorMsg.msg);
			}
		});
	}

	/**
	 * Shared by the list tests: runs a blocking OAuth GET with the given parameters, builds a Game
	 * from each element of the result array and shows method together with the count. The list is
	 * returned even when parsing fails: empty if the request or top-level parse throws, or holding
	 * the games built so far if an element fails midway.
	 */
	public static List<Game> parseGames(Context context, View view, String url, String method,HashMap<String, String> params){
		List<Game> games = new LinkedList<Game>();
		try {
			String raw = RequestExecutor.makeSyncRequestGet(url, params, RequestExecutor.FLAG_NEED_OAUTH);
			// The result must be an array. An object or a missing key throws before any game is
			// added.
			JSONArray jarray = (JSONArray) ((JSONObject) JSONValue.parse(raw)).get("result");
			for (Object object : jarray) {
				Game game = new Game((JSONObject) object);
				games.add( game );
			}
			Log.i(TAG, "url:" + url + "\n测试结果：" + method +" size " + games.size());
			showResult(context, view, url + "\n测试结果：" + method +" size " + games.size());
		}catch (Exception e) {
			e.printStackTrace();
			showResult(context, view, url + "\n测试结果：" + e.toString());
		}

		return games;
	}

	/**
	 * Appends one gray TextView to view per call, so view must be a ViewGroup or the cast throws
	 * ClassCastException. Because it changes the view hierarchy, Android requires it to run on the
	 * thread that owns that hierarchy.
	 */
	private static void showResult(Context context, View view, String tips) {
		TextView tv = new TextView(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// setMargins takes pixels, so the 14 above and 15 below do not scale with screen density.
		// setTextSize(12) is in scaled pixels.
		lp.setMargins(0, 14, 0, 15);
		tv.setLayoutParams(lp);
		tv.setText(tips);
		tv.setTextSize(12);
		tv.setTextColor(Color.parseColor("#848284"));
		// Every result line begins with the request URL, so this makes the endpoint tappable in
		// each line.
		Linkify.addLinks(tv, Linkify.WEB_URLS);
		((ViewGroup) view).addView(tv);
	}
}
