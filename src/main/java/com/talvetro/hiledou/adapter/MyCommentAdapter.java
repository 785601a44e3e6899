/*
 * Shows the user's own comments as list rows with the game icon, game name, device model and a
 * formatted time. Each row shows either the comment text with faces rendered or, when the comment
 * matches the custom image pattern, a picture loaded from its URL. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag. setData refills every field each time, because a
 * reused row still holds the previous comment. The report button is hidden on every row.
 */
package com.talvetro.hiledou.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetro.hiledou.R;
import com.talvetro.hiledou.beans.Game;
import com.talvetro.hiledou.beans.MyComment;
import com.talvetro.hiledou.face.FacesParse;
import com.talvetro.hiledou.utils.DateUtils;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.regex.Matcher;

public class MyCommentAdapter extends MyBaseAdapter {

	private List<MyComment> mComments;

	public MyCommentAdapter(Activity activity, List<MyComment> comments,
			Game mGame) {
		this.mActivity = activity;
		this.mComments = comments;
	}

	/**
	 * Swaps in the list without notifying; the caller must call notifyDataSetChanged for the list
	 * to redraw.
	 */
	public void setList(List<MyComment> comments) {
		this.mComments = comments;
	}

	@Override
	public int getCount() {
		return mComments.size();
	}

	@Override
	public Object getItem(int position) {
		return mComments.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void clear() {

		if (mComments != null) {
			mComments.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * An index outside the list is ignored, but the list is still told to redraw.
	 */
	public void delete(int pos) {

		if (mComments != null && pos >= 0 && pos < mComments.size()) {
			mComments.remove(pos);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder = null;
		final MyComment comment = mComments.get(position);

		// Only a fresh row builds a holder; a recycled row reuses the one stored in its tag.
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(
					R.layout.comment_row, parent, false);
			viewHolder = new ViewHolder(convertView, comment);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.setData(comment);

		return convertView;
	}

	private Activity mActivity;

	public class ViewHolder {

		final TextView tvName;
		final TextView tvContent;
		final TextView tvModel;
		final TextView tvTime;
		final ImageView imageArticle, iv_content;
		final Button btn_report;

		public ViewHolder(View convertView, final MyComment comment) {

			imageArticle = (ImageView) convertView.findViewById(R.id.icon);
			tvName = (TextView) convertView.findViewById(R.id.tv_name);
			tvContent = (TextView) convertView.findViewById(R.id.tv_content);
			tvModel = (TextView) convertView.findViewById(R.id.tv_phonemodel);
			tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			iv_content = (ImageView) convertView.findViewById(R.id.iv_content);
			btn_report = (Button) convertView.findViewById(R.id.btn_report);
			btn_report.setVisibility(View.GONE);
		}

		public void setData(MyComment comment) {

			tvName.setText(comment.gameName);

			// An empty label is used when the model is missing, empty or contains the text null.
			if (comment.device_model == null || "".equals(comment.device_model)
					|| comment.device_model.contains("null"))
				tvModel.setText("");
			else
				tvModel.setText("来自 " + comment.device_model);

			// created must parse as a long; Long.parseLong throws NumberFormatException otherwise.
			tvTime.setText(DateUtils.formatUnitTime(Long
					.parseLong(comment.created)).toString());

			Picasso.Instance().load(comment.icon).placeholder(R.drawable.game_default)
					.into(imageArticle);

			Matcher cusMatcher = FacesParse.mCusPattern.matcher(comment.comment);
			// A match shows only the image from the pattern's first group, and no match shows only
			// the text. Each branch sets both views' visibility because a recycled row may hold
			// either state.
			if (cusMatcher.find()) {
				this.tvContent.setVisibility(View.GONE);
				this.iv_content.setVisibility(View.VISIBLE);
				String url = cusMatcher.group(1);
				Picasso.Instance().load(url).placeholder(R.drawable.game_default)
						.into(iv_content);
			} else {
				this.tvContent.setVisibility(View.VISIBLE);
				this.iv_content.setVisibility(View.GONE);
				tvContent.setText(FacesParse.showContent(mActivity,
						comment.comment));
			}

		}
	}
}
