/*
 * Binds comment rows for a game or a game set. Each row shows the author's name, device model,
 * relative time and oval avatar, then either an inline image or the text, and the first reply if
 * one exists. Each ViewHolder keeps the Comment it last showed. Its report button and its
 * asynchronous avatar load read that field, so recycled rows act on their current comment. setList
 * only swaps the list reference.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.activity.ComplaintActivity;
import com.talvetro.hiledou.activity.UserActivity;
import com.talvetro.hiledou.beans.Comment;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.GameSet;
import com.talvetro.hiledou.beans.Player;
import com.talvetro.hiledou.face.FacesParse;
import com.talvetro.hiledou.internal.DSTrackAPI;
import com.talvetro.hiledou.utils.DateUtils;
import com.talvetro.hiledou.utils.StringUtil;
import com.talvetro.hiledou.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;

public class CommentAdapter extends MyBaseAdapter {
	private List<Comment> mComments;
	private Activity mActivity;
	private Game mGame;
	private GameSet mGameSet;

	public CommentAdapter(Activity activity, List<Comment> comments, Game game) {
		mActivity = activity;
		mComments = comments;
		mGame = game;
	}

	/**
	 * With this constructor mGame stays null. The report click then tracks an empty game_id and
	 * leaves id_complaint and id_name out of the intent.
	 */
	public CommentAdapter(Activity activity, List<Comment> comments, GameSet gs) {
		mActivity = activity;
		mComments = comments;
		mGameSet = gs;
	}

	public void setList(List<Comment> coms) {
		mComments = coms;
	}
	
	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Comment comment = mComments.get(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(
					R.layout.comment_row, parent, false);
			// The constructor does not keep the comment passed to it. The holder's comment field
			// is only set by setData, which runs right after.
			viewHolder = new ViewHolder(convertView, comment);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.setData(comment);
		return convertView;
	}

	public class ViewHolder {
		final ImageView imageArticle;
		final TextView tvName;
		final TextView tvModel;
		final TextView tvContent;
		final TextView tvTime;
		final ImageView iv_content;
		final View btn_report;
		final RelativeLayout ll_kf_reply;
		final TextView tv_kf_reply;
		final TextView reply_time;
		Comment comment;

		/**
		 * The report listener is set once per inflated row. It reads the holder's comment field at
		 * click time, so it always reports the comment last bound by setData.
		 */
		public ViewHolder(View convertView, Comment first) {
			imageArticle = (ImageView) convertView.findViewById(R.id.icon);
			tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			tvModel = (TextView) convertView.findViewById(R.id.tv_phonemodel);
			tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			iv_content = (ImageView) convertView.findViewById(R.id.iv_content);
			btn_report = convertView.findViewById(R.id.btn_report);
			ll_kf_reply = (RelativeLayout) convertView
					.findViewById(R.id.ll_kf_reply);
			tv_kf_reply = (TextView) convertView.findViewById(R.id.tv_kf_reply);
			reply_time = (TextView) convertView.findViewById(R.id.reply_time);
			btn_report.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HashMap<String, String> param = new HashMap<String, String>();
					param.put("game_id", mGame == null ? "" : mGame.getId());
					// Records event "m6" with the game id, or an empty string when no Game was
					// given, before opening the complaint screen.
					DSTrackAPI.getInstance().trackEvent("m6", param);
					Intent intent = new Intent(mActivity,
							ComplaintActivity.class);
					intent.putExtra("comment_id", comment.id);
					intent.putExtra("comment_content", comment.comment);
					if (mGame != null) {
						intent.putExtra("id_complaint", mGame.getId());
						intent.putExtra("id_name", mGame.getName());
					}
					intent.putExtra("from", true);
					mActivity.startActivity(intent);
				}
			});

		}

		public void setData(final Comment comment) {
			this.comment = comment;
			// A null or empty nickname shows a fixed guest label instead.
			if (comment.nickname != null && !"".equals(comment.nickname)) {
				tvName.setText(comment.nickname);

			} else {
				tvName.setText("游客");
			}
			// A model string containing "null" anywhere counts as missing, as does a null or empty
			// one, and the label is cleared.
			if (comment.device_model != null && !"".equals(comment.device_model)
					&& !comment.device_model.contains("null")) {
				tvModel.setText("来自 " + comment.device_model);
			} else {
				tvModel.setText("");
			}
			// The created field must be a numeric string. Long.parseLong throws
			// NumberFormatException for null or non-numeric text, and the same applies to the
			// reply time below.
			tvTime.setText(DateUtils.formatUnitTime(
					Long.parseLong(comment.created)).toString());
			if(StringUtil.isEmpty(comment.avatar))
			{
					Bitmap bitmap = Utils.ovalBitmap(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.default_comment_icon), imageArticle);
						imageArticle.setImageBitmap(bitmap);
			}
			else
			{
				// The default oval avatar is set before the fetch starts. A recycled row therefore
				// never keeps the previous author's picture while the new one loads.
				imageArticle.setImageBitmap(Utils.ovalBitmap(BitmapFactory.decodeResource(mActivity.getResources(),R.drawable.default_comment_icon), imageArticle));
				Picasso.Instance().load(comment.avatar)
				.placeholder(R.drawable.default_comment_icon)
				.fetch(new Target() {
							@Override
							public void onError() {

							}

							@Override
							public void onSuccess(Bitmap source) {
								Bitmap bitmap = Utils.ovalBitmap(source, imageArticle);
								// The holder's current comment is compared by identity with the
								// comment this load began for. If the row was rebound while the
								// image downloaded, the late bitmap is dropped.
								if (bitmap!=null && ViewHolder.this.comment == comment) {
									imageArticle.setImageBitmap(bitmap);
								}
							}

							@Override
							public void onProgress(int progress) {

							}
				});				
			}

			// Only the first match is used, and its group 1 is loaded as an image URL. When a
			// match exists the text view is hidden, so any other words in the comment are not
			// shown.
			Matcher cusMatcher = FacesParse.mCusPattern
					.matcher(comment.comment);
			boolean hasFace = cusMatcher.find();
			if (hasFace) {
				tvContent.setVisibility(View.GONE);
				iv_content.setVisibility(View.VISIBLE);
				String url = cusMatcher.group(1);
				Picasso.Instance().load(url).placeholder(R.drawable.game_default)
						.into(iv_content);
			} else {
				tvContent.setVisibility(View.VISIBLE);
				iv_content.setVisibility(View.GONE);
				tvContent.setText(FacesParse.showContent(mActivity,
						comment.comment));
			}

			// A null or "0" playerId means there is no profile to open. The listener is cleared in
			// that case so a recycled row cannot open the previous author.
			if (comment.playerId != null && !"0".equals(comment.playerId)) {
				imageArticle.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(mActivity,
								UserActivity.class);
						Player game = new Player();
						game.uid = comment.playerId;
						intent.putExtra("player", game);
						mActivity.startActivity(intent);
					}
				});
			} else {
				imageArticle.setOnClickListener(null);
			}

			// The reply block is hidden first so rows without replies don't keep an earlier row's
			// reply. Only the first reply is shown, with its text parsed as HTML.
			ll_kf_reply.setVisibility(View.GONE);
			if (comment.replys != null && comment.replys.size() != 0) {
				ll_kf_reply.setVisibility(View.VISIBLE);
				reply_time.setText(DateUtils.formatUnitTime(
						Long.parseLong(comment.replys.get(0).created))
						.toString());
				tv_kf_reply.setText(Html.fromHtml(comment.replys.get(0).comment));
			}
		}
	}
}
