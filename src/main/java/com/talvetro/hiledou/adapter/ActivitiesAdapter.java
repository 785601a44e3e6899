/*
 * Binds a list of ActivitiesBean items to rows that show text, a game icon and a claim button. The
 * icon gets a badge when the game's download URL ends in ".lpk". Tapping a row opens the
 * activity's detail page in WebViewActivity. Tapping the button claims a card on a background
 * thread through ActivitiesModel.obtain and builds a JSON description of it. That card is put
 * first in a serialized list in the local cache, and a marker file named by the activity id is
 * written. setIsObtainView checks that marker on later binds to show the claimed state, and UI
 * updates are posted to the main handler.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.WebViewActivity;
import com.talvetro.hiledou.beans.ActivitiesBean;
import com.talvetro.hiledou.beans.ActivityCard;
import com.talvetro.hiledou.internal.DGCInternal;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.models.ActivitiesModel;
import com.talvetro.hiledou.utils.DateUtils;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ActivitiesAdapter extends BaseAdapter {
	/**
	 * Null until fillData is called, and getCount then reports 0. fillData keeps the caller's list
	 * itself and does not notify the list view.
	 */
	private List<ActivitiesBean> datalist = null;
	private LayoutInflater inflater = null;
	private Activity context;

	public ActivitiesAdapter(Activity _context) {
		context = _context;
		inflater = LayoutInflater.from(context);
	}

	public void fillData(List<ActivitiesBean> list) {
		datalist = list;
	}

	@Override
	public int getCount() {
		return datalist == null ? 0 : datalist.size();
	}

	@Override
	public Object getItem(int position) {
		return datalist == null ? null : datalist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		// Recycled rows reuse the Holder stored in the view's tag, so findViewById runs once per
		// inflated row.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.activities_item, null);
			holder = new Holder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// Each bind replaces the icon request, the button tag and both click listeners, so a
		// recycled row acts only for its new item.
		holder.setData(datalist.get(position));

		return convertView;
	}

	private class Holder {
		private TextView title;
		private TextView content;
		private TextView remark;
		private TextView start;
		private TextView left;
		private TextView btn;
		private ImageView icon;
		private View vip;

		private View itemView;

		public Holder(View v) {
			icon = (ImageView) v.findViewById(R.id.gameIcon);
			title = (TextView) v.findViewById(R.id.activityTitle);
			content = (TextView) v.findViewById(R.id.activityContent);
			remark = (TextView) v.findViewById(R.id.activityRemark);
			start = (TextView) v.findViewById(R.id.activityStart);
			left = (TextView) v.findViewById(R.id.activityLeft);
			btn = (TextView) v.findViewById(R.id.activityGet);
			vip = v.findViewById(R.id.vip_icon);
			itemView = v;
		}

		public void setData(final ActivitiesBean dataitem) {
			title.setText(dataitem.title);
			content.setText(dataitem.content);
			remark.setText(dataitem.remark);
			// start_time is in seconds and is scaled to milliseconds as a long, so values near
			// 1.5e9 do not overflow int arithmetic.
			start.setText("开始时间:" + DateUtils.getYYYY_MM_DD(dataitem.start_time * 1000L));
			left.setText("当前剩余:" + dataitem.card_left);
			Picasso.Instance()
					.load(dataitem.game.getIcon())
					.placeholder(R.drawable.game_default)
					.transform(new Transformation() {

						@Override
						public Bitmap transform(Bitmap source) {
							Bitmap result = source;
							// 是小包游戏 则需要加角标
							if (!StringUtil.isEmpty(dataitem.game.getIcon())
									&& dataitem.game.getDownloadUrl()
											.toLowerCase().endsWith(".lpk")) {
								// A badge is merged only when the icon URL is non-empty and the
								// download URL ends in ".lpk" in any case, e.g. "Game.LPK". The
								// source is recycled only when a new bitmap was returned,
								// following Picasso's rule for transformations.
								result = Utils.mergeBitmap(source,
										R.drawable.one_package_icon,
										icon.getWidth(), icon.getHeight(),
										context);
								if (result != source) {
									source.recycle();
								}
							}

							return result;

						}

						@Override
						public String key() {
							return "ActivitiesAdpter";
						}
					}).into(icon);
			setIsObtainView(dataitem, btn);
			// Only the exact string "0" hides the VIP mark; any other value, including null, shows
			// it.
			if ("0".equals(dataitem.type)) {
				vip.setVisibility(View.GONE);
			} else {
				vip.setVisibility(View.VISIBLE);
			}
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					HashMap<String, String> param = new HashMap<String, String>();
					param.put("act_id", dataitem.id);
					DSTrackAPI.getInstance().trackEvent("p3", param);
					String url = DGCInternal.getInstance().getHiledouServer()
							+ "activity/detail207?id=" + dataitem.id;
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("WEB_TYPE", "OTHER");
					intent.putExtra("url", URLDecoder.decode(url));
					context.startActivity(intent);
				}

			});
			// The button reads the activity id back from its tag when clicked, instead of from the
			// bound item.
			btn.setTag(dataitem.id);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String actid = v.getTag().toString();
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("act_id", actid);
					DSTrackAPI.getInstance().trackEvent("m3", param);
					// The claim call runs off the main thread, and every view change after it is
					// posted through the main handler.
					new Thread(new Runnable() {

						@Override
						public void run() {
							String cardNo = "";
							try {
								cardNo = ActivitiesModel.obtain(actid);
							} catch (Exception e) {
								DGCInternal.getInstance().makeToast("领取失败！");
								return;
							}
							// Each value is escaped before it goes into the hand-built JSON, so
							// quotes or backslashes in names and URLs keep the text parseable for
							// saveToCardBox.
							StringBuilder jsonCardListBuilder = new StringBuilder();
							jsonCardListBuilder.append("{\"cardNO\": \""
									+ escape(cardNo) + "\",");
							jsonCardListBuilder
									.append("\"activityId\": \"" + escape(actid) + "\",");
							jsonCardListBuilder
									.append("\"name\": \""
											+ escape(dataitem.game.getName()) + "\",");
							jsonCardListBuilder.append("\"type\": \""
									+ escape(dataitem.type) + "\",");
							jsonCardListBuilder.append("\"packageName\": \""
									+ escape(dataitem.game.getPackageName()) + "\",");
							jsonCardListBuilder.append("\"apkUrl\": \""
									+ escape(dataitem.game.getDownloadUrl()) + "\",");
							jsonCardListBuilder.append("\"game_icon_url\": \""
									+ escape(dataitem.game.getIcon()) + "\",");
							jsonCardListBuilder.append("\"icon_url\": \""
									+ escape(dataitem.icon_url) + "\",");
							jsonCardListBuilder.append("\"guide\": \""
									+ escape(dataitem.description) + "\" }");

							String cardJson = jsonCardListBuilder.toString();

							// saveToCardBox returns false only when the SD card is unavailable,
							// and then no marker file is written.
							if (saveToCardBox(cardJson)) {

								// Only the marker file's existence is checked later; the stored
								// "1" is never read in this class.
								setStorageToSDCard(actid, "1");

								DGCInternal.getInstance().getMainHandler()
										.post(new Runnable() {
											@Override
											public void run() {
												DGCInternal.getInstance()
														.makeToast(
																"恭喜~领取成功!请到存号箱中查看。");
												btn.setText("已领取");
												btn.setEnabled(false);
												btn.setTextColor(Color
														.parseColor("#999999"));
												btn.setBackgroundResource(R.drawable.obtained);
												// The reduced count is for display only:
												// dataitem.card_left is unchanged, so a later bind
												// shows the bean's value again.
												left.setText("当前剩余:"
														+ (dataitem.card_left - 1));
											}

										});
							} else {
								DGCInternal.getInstance().getMainHandler()
										.post(new Runnable() {
											@Override
											public void run() {
												DGCInternal.getInstance()
														.makeToast(
																"领取失败,请检查SDCARD状态.");
											}

										});
							}

						}
					}).start();

				}
			});
		}

		// Escapes a value for use inside a JSON string literal
		private String escape(Object value) {
			// String.valueOf turns a null value into the text "null", which is then stored as a
			// string.
			return JSONValue.escape(String.valueOf(value));
		}

		/**
		 * A marker file in the local cache named by the activity id means already claimed. A
		 * card_left of 0 overrides both states and shows the exhausted label even for a claimed
		 * item.
		 */
		private void setIsObtainView(final ActivitiesBean dataitem,
				TextView btn) {
			File f = new File(Utils.getLocalCache() + dataitem.id);
			boolean exists = f.exists();
			if (!exists) {
				btn.setText("领取");
				btn.setTextColor(Color.parseColor("#ffffffff"));
				btn.setBackgroundResource(R.drawable.btn_obtain_activity_selector);
				btn.setEnabled(true);
			} else {
				btn.setText("已领取");
				btn.setEnabled(false);
				btn.setTextColor(Color.parseColor("#999999"));
				btn.setBackgroundResource(R.drawable.obtained);
			}
			if (dataitem.card_left == 0) {
				btn.setEnabled(false);
				btn.setText("已领完");
				btn.setTextColor(Color.parseColor("#999999"));
				btn.setBackgroundResource(R.drawable.obtained);
			}
		}

		/**
		 * Parses the JSON back into an ActivityCard and merges it into the list serialized at
		 * "activity_card". Any existing card with the same package name and name is dropped, and
		 * the new card is put first. E.g. stored [A, B] plus a new card matching B gives [new, A].
		 */
		private boolean saveToCardBox(String cardJson) {
			boolean success = false;
			JSONObject cardObj = (JSONObject) JSONValue.parse(cardJson);
			ActivityCard activityCard = new ActivityCard(cardObj);
			List<ActivityCard> activityCardList = new ArrayList<ActivityCard>();
			if (Utils.isSDcardAvalible()) {
				ArrayList<ActivityCard> activityCardListTmp = (ArrayList<ActivityCard>) Utils
						.file2Object(Utils.getLocalCache() + "activity_card");
				if (activityCardListTmp != null
						&& activityCardListTmp.size() != 0) {
					activityCardList.addAll(activityCardListTmp);
				}
				// 检查是否有相同包名和名称的游戏
				for (ActivityCard cd : activityCardList) {
					// break after remove is required, because going on with the for-each loop
					// after a removal would throw ConcurrentModificationException.
					if(cd.getPackageName().equals(activityCard.getPackageName())&&cd.getName().equals(activityCard.getName())){
						activityCardList.remove(cd);
						break;
					}
				}
				activityCardList.add(0, activityCard);
				Utils.object2File(activityCardList, Utils.getLocalCache()
						+ "activity_card");
				success = true;
			}

			return success;
		}

		/**
		 * The write is posted to the main handler, so the marker file appears after this call
		 * returns, on the main thread.
		 */
		public void setStorageToSDCard(final String key, final String value) {
			DGCInternal.getInstance().getMainHandler().post(new Runnable() {

				@Override
				public void run() {
					Utils.object2File(value, Utils.getLocalCache() + key);
				}
			});
		}
	}

}
